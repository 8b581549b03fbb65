/*
 * Writes two kinds of lines to the host's runtime log. The environment line is built once on a
 * daemon thread by comparing what the guest's and the host's package managers report. Flow lines
 * are written each time a guest activity is created, derived from that activity's class name and
 * intent data. install() starts the probe thread before it registers the callbacks, so the
 * environment line can land after early flow lines. Every path catches Throwable and logs only the
 * error's class name.
 */
package ru.fenranix.clonemanager.space;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import ru.fenranix.clonemanager.SpaceDiagnostics;

/**
 * Read-only evidence for AuthFlowEvidence: what the guest and the host see of the external
 * sign-in environment ("auth env" line), and the sign-in steps the guest's activities receive
 * ("auth flow" lines). It changes nothing and spoofs nothing; URIs are logged only through
 * AuthFlowEvidence.safeUri.
 */
public final class GuestAuthEnvironmentProbe {
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String SBOL_PACKAGE = "ru.sberbankmobile";
    private static final String SBER_ID_HOST = "id.sber.ru";

    private GuestAuthEnvironmentProbe() {
    }

    /**
     * Returns without logging when either context is null; userId and packageName are only copied
     * into the log text.
     */
    public static void install(Application guest, Context host, int userId, String packageName) {
        if (guest == null || host == null) {
            return;
        }
        // The package queries run off the calling thread. The thread is a daemon, so it never
        // keeps the process alive.
        Thread probe = new Thread(() -> recordEnvironment(guest, host, userId, packageName), "auth-env-probe");
        probe.setDaemon(true);
        probe.start();
        try {
            guest.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    recordFlow(host, userId, packageName, activity);
                }

                @Override public void onActivityStarted(Activity activity) { }
                @Override public void onActivityResumed(Activity activity) { }
                @Override public void onActivityPaused(Activity activity) { }
                @Override public void onActivityStopped(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
                @Override public void onActivityDestroyed(Activity activity) { }
            });
        } catch (Throwable error) {
            // A failed registration leaves the environment probe running; only the flow lines are
            // lost.
            SpaceDiagnostics.append(host, AuthFlowEvidence.FLOW + "watch failed " + error.getClass().getSimpleName());
        }
    }

    private static void recordEnvironment(Application guest, Context host, int userId, String packageName) {
        try {
            PackageManager guestPm = guest.getPackageManager();
            PackageManager hostPm = host.getPackageManager();
            // A VIEW intent for an https URL on SBER_ID_HOST stands for the page a sign-in would
            // open. The compared value is the package that resolves it, not just whether one
            // exists.
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + SBER_ID_HOST + "/"));
            // externalBinderCoherent is true when the guest ApplicationInfo's uid equals the uid
            // this process runs as. match() uses equals, so two different resolving packages count
            // as a mismatch even when both sides can open the URL.
            SpaceDiagnostics.append(host, AuthFlowEvidence.ENV + "package=" + packageName + " user=" + userId
                    + " externalBinderCoherent=" + (guest.getApplicationInfo().uid == Process.myUid())
                    + " gmsVisibility=" + match(visible(guestPm, GMS_PACKAGE), visible(hostPm, GMS_PACKAGE))
                    + " browserVisibility=" + match(resolved(guestPm, browser), resolved(hostPm, browser))
                    + " sbolVisibility=" + match(visible(guestPm, SBOL_PACKAGE), visible(hostPm, SBOL_PACKAGE)));
        } catch (Throwable error) {
            SpaceDiagnostics.append(host, AuthFlowEvidence.ENV + "probe failed " + error.getClass().getSimpleName());
        }
    }

    private static void recordFlow(Context host, int userId, String packageName, Activity activity) {
        try {
            Intent intent = activity.getIntent();
            Uri data = intent == null ? null : intent.getData();
            String where = " package=" + packageName + " user=" + userId + " activity=" + activity.getClass().getName();
            // Any activity whose class name contains "WebView" is logged, whether or not it has
            // intent data.
            if (activity.getClass().getName().contains("WebView")) {
                SpaceDiagnostics.append(host, AuthFlowEvidence.FLOW + "webview" + where);
            }
            if (data == null) {
                return;
            }
            String uri = data.toString();
            // getHost() can be null; equalsIgnoreCase(null) is false, so URIs without a host are
            // not logged here.
            if (SBER_ID_HOST.equalsIgnoreCase(data.getHost())) {
                SpaceDiagnostics.append(host, AuthFlowEvidence.FLOW + "sid-web uri=" + AuthFlowEvidence.safeUri(uri) + where);
            }
            // A redirect target found by AuthFlowEvidence.redirectUri wins over the callback line.
            // A non-http scheme without one is logged as a callback, while an http or https URI
            // without one logs nothing beyond the sid-web line.
            String redirect = AuthFlowEvidence.redirectUri(uri);
            if (redirect != null) {
                SpaceDiagnostics.append(host, AuthFlowEvidence.FLOW + "redirect target="
                        + AuthFlowEvidence.safeUri(redirect) + where);
            } else if (data.getScheme() != null && !data.getScheme().startsWith("http")) {
                SpaceDiagnostics.append(host, AuthFlowEvidence.FLOW + "callback uri=" + AuthFlowEvidence.safeUri(uri) + where);
            }
        } catch (Throwable error) {
            SpaceDiagnostics.append(host, AuthFlowEvidence.FLOW + "read failed " + error.getClass().getSimpleName());
        }
    }

    /**
     * Any Throwable, not only a missing package, counts as not visible.
     */
    private static boolean visible(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (Throwable missing) {
            return false;
        }
    }

    private static String resolved(PackageManager pm, Intent intent) {
        ResolveInfo info = pm.resolveActivity(intent, 0);
        return info == null || info.activityInfo == null ? "none" : info.activityInfo.packageName;
    }

    private static String match(Object guest, Object host) {
        return guest.equals(host) ? "match" : "mismatch";
    }
}

/*
 * Sends clone install and removal requests into a managed work profile by starting an activity
 * with a custom action that must cross the profile boundary. The obstacle methods check three
 * things in order: that a managed work profile exists, that it is not in quiet mode or locked, and
 * that both transfer actions resolve to the system's cross-profile resolver. They return 0 when
 * every check passes, or otherwise a string resource id. setCloned runs the same check before it
 * builds and starts the request. lastFailure holds the latest reason, and diagnostics() reports
 * it.
 */
package ru.fenranix.clonemanager.backend;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import ru.fenranix.clonemanager.R;
import ru.fenranix.clonemanager.model.CloneProfile;
import ru.fenranix.clonemanager.work.ApkExportProvider;

public final class WorkProfileBackend implements CloneBackend {
    /**
     * UNKNOWN means UserManager was missing or one of its queries threw; obstacle treats it the
     * same as BLOCKED.
     */
    private enum ProfileAvailability { READY, BLOCKED, UNKNOWN }

    private static final String TAG = "WorkProfileBackend";
    /**
     * matches() needs the whole name to fit, so a value such as "a;b" or "x y" is refused before
     * it reaches the intent extra.
     */
    private static final String PACKAGE_NAME = "[A-Za-z0-9._]+";
    private final Context context;
    /**
     * Holds the most recent failure text and is cleared only after a successful startActivity, so
     * diagnostics can show a reason left by an earlier call.
     */
    private String lastFailure;

    public WorkProfileBackend(Context context) {
        // Keeping the application context means the backend does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public String name() {
        return "Universal Android";
    }

    @Override
    public boolean isReady() {
        // Each call discovers profiles again and resolves both actions, and a failing check
        // overwrites lastFailure.
        return obstacle(profiles()) == 0;
    }

    // Returns 0 when the first managed work profile can receive transfers, otherwise the message id
    // that explains why not.
    private int obstacle(List<CloneProfile> profiles) {
        // Only the first MANAGED_WORK profile is checked; a later one is ignored even when the
        // first is blocked.
        for (CloneProfile profile : profiles) {
            if (profile.kind == CloneProfile.Kind.MANAGED_WORK) return obstacle(profile);
        }
        note("no work profile to deliver into");
        return R.string.error_universal_profile_missing;
    }

    private int obstacle(CloneProfile profile) {
        // Repeats the kind check so canModify and other direct callers can pass null or a non-work
        // profile.
        if (profile == null || profile.kind != CloneProfile.Kind.MANAGED_WORK) {
            note("no work profile to deliver into");
            return R.string.error_universal_profile_missing;
        }
        // Availability is checked before resolution, and the first failure returns at once, so
        // lastFailure describes that failure only.
        ProfileAvailability availability = profileAvailability(profile);
        if (availability != ProfileAvailability.READY) {
            note(availability == ProfileAvailability.BLOCKED
                    ? "work profile user=" + profile.userId + " is paused or locked"
                    : "work profile user=" + profile.userId + " availability is unknown");
            return R.string.error_universal_profile_locked;
        }
        // Both actions must cross into the profile; if INSTALL fails, its id is returned without
        // checking UNINSTALL.
        int install = resolverObstacle(profile, "ru.fenranix.clonemanager.action.INSTALL_CLONE");
        if (install != 0) return install;
        return resolverObstacle(profile, "ru.fenranix.clonemanager.action.UNINSTALL_CLONE");
    }

    public boolean canModify(CloneProfile profile) {
        return profile != null && profile.kind == CloneProfile.Kind.MANAGED_WORK && obstacle(profile) == 0;
    }

    public boolean isPausedOrLocked(CloneProfile profile) {
        if (profile == null || profile.kind != CloneProfile.Kind.MANAGED_WORK) return false;
        // UNKNOWN also counts as paused or locked here.
        return profileAvailability(profile) != ProfileAvailability.READY;
    }

    private int resolverObstacle(CloneProfile profile, String action) {
        ComponentName component;
        try {
            // The check resolves the same intent that setCloned starts, so it sees the component
            // startActivity would pick.
            component = request(action).resolveActivity(context.getPackageManager());
        } catch (Throwable error) {
            note("could not resolve " + action + " for work profile user=" + profile.userId + ": " + error.getClass().getSimpleName());
            return R.string.error_universal_profile_closed;
        }
        if (component == null) {
            note("a work profile exists, but nothing in it answers the transfer: " + action
                    + " (user=" + profile.userId + ")");
            return R.string.error_universal_profile_closed;
        }
        String packageName = component.getPackageName();
        // The system resolver component means the action crosses into the profile.
        if ("android".equals(packageName)) return 0;
        if (context.getPackageName().equals(packageName)) {
            // Resolving to this package means the action was matched locally instead of crossing
            // into the work profile.
            note("transfer action resolved locally instead of across the work profile: " + component.flattenToShortString());
            return R.string.error_universal_profile_closed;
        }
        // Any package other than "android" or this app means another app has registered the
        // action.
        note("something else claims the transfer action: " + component.flattenToShortString());
        return R.string.error_transfer_claimed;
    }

    private ProfileAvailability profileAvailability(CloneProfile profile) {
        // isQuietModeEnabled and isUserUnlocked need API 24, so older systems are assumed ready.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return ProfileAvailability.READY;
        UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (manager == null) return ProfileAvailability.UNKNOWN;
        boolean unknown = false;
        // The two queries are tried separately so one can still report BLOCKED when the other
        // throws. For example, if quiet mode throws but the user is locked, the result is BLOCKED,
        // not UNKNOWN.
        try {
            if (manager.isQuietModeEnabled(profile.handle)) return ProfileAvailability.BLOCKED;
        } catch (Throwable ignored) {
            unknown = true;
        }
        try {
            if (!manager.isUserUnlocked(profile.handle)) return ProfileAvailability.BLOCKED;
        } catch (Throwable ignored) {
            unknown = true;
        }
        // READY is returned only when both queries succeeded and neither one blocked.
        return unknown ? ProfileAvailability.UNKNOWN : ProfileAvailability.READY;
    }

    private List<CloneProfile> profiles() {
        try {
            // An empty list makes obstacle report the profile as missing.
            return CloneProfile.discover(context);
        } catch (Throwable error) {
            note("profiles unreadable: " + error.getClass().getSimpleName());
            return Collections.emptyList();
        }
    }

    private Intent request(String action) {
        Intent intent = new Intent(action);
        // Starting an activity from an application context needs FLAG_ACTIVITY_NEW_TASK; the same
        // flag is set for resolution checks.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public BackendResult setCloned(String packageName, boolean cloned) {
        int obstacle = obstacle(profiles());
        if (obstacle != 0) {
            // obstacle records its reason through note, which does not log, so it is logged here.
            Log.w(TAG, lastFailure);
            return BackendResult.error(context.getString(obstacle));
        }
        // The name is checked after the profile, so an unusable profile is reported ahead of a bad
        // name.
        if (packageName == null || !packageName.matches(PACKAGE_NAME)) {
            // describe keeps the logged value short and on one line.
            remember("refused a package name that is not one: " + describe(packageName));
            return BackendResult.error(context.getString(R.string.error_invalid_package));
        }
        try {
            String action = cloned ? "ru.fenranix.clonemanager.action.INSTALL_CLONE"
                    : "ru.fenranix.clonemanager.action.UNINSTALL_CLONE";
            Intent request = request(action);
            // The package is named with a plain string extra, not with intent data.
            request.putExtra("package_name", packageName);
            if (cloned) {
                ClipData clip = null;
                // The first URI creates the ClipData and each later one is added as an item; if no
                // URI comes back, clip stays null and the request carries no ClipData.
                for (Uri apk : ApkExportProvider.uris(context, packageName)) {
                    if (clip == null) {
                        clip = ClipData.newRawUri("APK", apk);
                    } else {
                        clip.addItem(new ClipData.Item(apk));
                    }
                }
                request.setClipData(clip);
                // Grants read access to the URIs in the ClipData so the receiving activity can
                // open the exported APKs.
                request.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            context.startActivity(request);
            lastFailure = null;
            return BackendResult.ok(context.getString(cloned
                    ? R.string.message_system_install_opened
                    : R.string.message_system_removal_opened));
        } catch (PackageManager.NameNotFoundException error) {
            remember("no APK on this phone for " + packageName);
            return BackendResult.error(context.getString(R.string.error_apk_not_found));
        } catch (Throwable error) {
            remember("android refused the transfer: " + error.getClass().getSimpleName() + " (" + (cloned ? "install" : "removal") + ")");
            return BackendResult.error(context.getString(R.string.error_profile_transfer_blocked, error.getClass().getSimpleName()));
        }
    }

    @Override
    public String diagnostics() {
        StringBuilder out = new StringBuilder();
        List<CloneProfile> profiles;
        try {
            // Discovery is called directly, not through profiles(), so an error shows its own
            // class and does not become lastFailure.
            profiles = CloneProfile.discover(context);
        } catch (Throwable error) {
            out.append("ready=unknown\n");
            out.append("profiles=unreadable: ").append(error.getClass().getSimpleName()).append('\n');
            if (lastFailure != null) out.append("last failure: ").append(lastFailure).append('\n');
            return out.toString();
        }
        // Running obstacle here can replace lastFailure, so when the check fails, the last-failure
        // line printed below shows this check's reason.
        out.append("ready=").append(obstacle(profiles) == 0).append('\n');
        out.append("profiles=").append(profiles.size()).append('\n');
        for (CloneProfile profile : profiles) {
            out.append("profile: user=").append(profile.userId)
                    .append(" kind=").append(profile.kind.name())
                    .append(" name=").append(profile.displayName)
                    .append('\n');
        }
        if (lastFailure != null) out.append("last failure: ").append(lastFailure).append('\n');
        return out.toString();
    }

    /**
     * remember records the failure and logs it; note below only records it.
     */
    private void remember(String failure) {
        lastFailure = failure;
        Log.w(TAG, failure);
    }

    private void note(String failure) {
        lastFailure = failure;
    }

    private static String describe(String value) {
        if (value == null) return "none";
        if (value.isEmpty()) return "empty";
        StringBuilder out = new StringBuilder();
        // Keeps at most 48 characters and turns control characters and DEL into '?'. For example,
        // a 60-character value prints its first 48 characters followed by "... (60)".
        for (int position = 0; position < value.length() && position < 48; position++) {
            char item = value.charAt(position);
            out.append(item < 0x20 || item == 0x7f ? '?' : item);
        }
        if (value.length() > 48) out.append("... (").append(value.length()).append(")");
        return out.toString();
    }
}

/*
 * On API 36 and later, this logs how location permission looks for a guest package from several
 * sources. The sources are the guest context, app ops, the platform preflight check reached by
 * reflection, the host context and the per-user record kept by FCore; the state of the location
 * providers is logged too. schedule runs record on a daemon thread. record writes one line for
 * fine location, one for coarse, then a sources line after LocationMasterProbe.recordGuest. Each
 * probe turns its failure into "error:<SimpleName>" text, and append swallows logging failures, so
 * nothing escapes to the caller.
 */
package ru.fenranix.clonemanager.space;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;

import com.zenvolix.lib.FCore;
import com.zenvolix.lib.common.FPermission;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.fenranix.clonemanager.SpaceDiagnostics;

public final class GuestLocationPermissionProbe {
    private static final int ANDROID_16_API = 36;
    private static final String MARKER = "location permission api36";
    private static final String SOURCES_MARKER = "location sources api36";
    /**
     * Caps how many provider names go into the sources line.
     */
    private static final int MAX_RECORDED_PROVIDERS = 16;

    private GuestLocationPermissionProbe() {
    }

    /**
     * Returns as soon as the thread is started; nothing waits for the probe to finish. If thread
     * creation fails, that is logged instead.
     */
    public static void schedule(
            Context guestContext,
            Context diagnosticsContext,
            int userId,
            String packageName
    ) {
        if (Build.VERSION.SDK_INT < ANDROID_16_API) {
            return;
        }
        try {
            Thread probe = new Thread(
                    () -> record(guestContext, diagnosticsContext, userId, packageName),
                    "clone-location-permission-probe"
            );
            // A daemon thread does not keep the process alive if the probe is still running.
            probe.setDaemon(true);
            probe.start();
        } catch (Throwable throwable) {
            append(diagnosticsContext,
                    MARKER + " schedule=error:" + errorName(throwable));
        }
    }

    public static void record(
            Context guestContext,
            Context diagnosticsContext,
            int userId,
            String packageName
    ) {
        try {
            // The version is checked again here because record is public and can be called
            // directly, without going through schedule.
            if (Build.VERSION.SDK_INT < ANDROID_16_API) {
                return;
            }
            recordPermission(guestContext, diagnosticsContext, userId, packageName,
                    "fine", Manifest.permission.ACCESS_FINE_LOCATION);
            recordPermission(guestContext, diagnosticsContext, userId, packageName,
                    "coarse", Manifest.permission.ACCESS_COARSE_LOCATION);
            recordSources(guestContext, diagnosticsContext, userId, packageName);
        } catch (Throwable throwable) {
            append(diagnosticsContext,
                    "location permission api36 probe=error:" + errorName(throwable));
        }
    }

    private static void recordSources(
            Context guestContext,
            Context diagnosticsContext,
            int userId,
            String packageName
    ) {
        // This call runs before the null check below, so it also receives a null guest context.
        LocationMasterProbe.recordGuest(
                guestContext, diagnosticsContext, userId, packageName);
        if (guestContext == null) {
            append(diagnosticsContext, SOURCES_MARKER + " service=no-context");
            return;
        }
        try {
            LocationManager manager = guestContext.getSystemService(LocationManager.class);
            if (manager == null) {
                append(diagnosticsContext, SOURCES_MARKER + " service=missing");
                return;
            }
            // Each field comes from a helper that returns text even on failure, so one failing
            // query does not drop the whole line.
            append(diagnosticsContext, SOURCES_MARKER
                    + " enabled=" + safeLocationEnabled(manager)
                    + " providers=" + providerNames(manager)
                    + " gps=" + providerEnabled(manager, LocationManager.GPS_PROVIDER)
                    + " network=" + providerEnabled(manager, LocationManager.NETWORK_PROVIDER)
                    + " passive=" + providerEnabled(manager, LocationManager.PASSIVE_PROVIDER));
        } catch (Throwable throwable) {
            append(diagnosticsContext, SOURCES_MARKER
                    + " probe=error:" + errorName(throwable));
        }
    }

    private static String safeLocationEnabled(LocationManager manager) {
        try {
            return Boolean.toString(manager.isLocationEnabled());
        } catch (Throwable throwable) {
            return "error:" + errorName(throwable);
        }
    }

    private static String providerEnabled(LocationManager manager, String provider) {
        try {
            return Boolean.toString(manager.isProviderEnabled(provider));
        } catch (Throwable throwable) {
            return "error:" + errorName(throwable);
        }
    }

    /**
     * Null entries are skipped, at most MAX_RECORDED_PROVIDERS cleaned names are kept, and the
     * kept names are sorted and joined with commas. For example, 20 providers give 16 names
     * followed by ",...". An empty list gives "empty" and a null list gives "null".
     */
    private static String providerNames(LocationManager manager) {
        try {
            List<String> providers = manager.getAllProviders();
            if (providers == null) {
                return "null";
            }
            List<String> safe = new ArrayList<>();
            for (String provider : providers) {
                // The loop uses continue rather than break, so it still walks the rest of the list
                // but adds nothing past the cap.
                if (provider == null || safe.size() >= MAX_RECORDED_PROVIDERS) {
                    continue;
                }
                safe.add(safeProviderName(provider));
            }
            // Sorting happens after the cap is applied, so the kept names are the first ones
            // returned, not the alphabetically first.
            Collections.sort(safe);
            StringBuilder result = new StringBuilder();
            for (String provider : safe) {
                if (result.length() > 0) {
                    result.append(',');
                }
                result.append(provider);
            }
            // ",..." is added whenever the returned list has more entries than were kept.
            if (providers.size() > safe.size()) {
                result.append(",...");
            }
            return result.length() == 0 ? "empty" : result.toString();
        } catch (Throwable throwable) {
            return "error:" + errorName(throwable);
        }
    }

    /**
     * Keeps at most 64 characters and replaces anything other than letters, digits, '.', '_' and
     * '-' with '_'. For example, "my gps!" becomes "my_gps_", and an empty name becomes "unnamed".
     */
    private static String safeProviderName(String provider) {
        StringBuilder result = new StringBuilder(Math.min(provider.length(), 64));
        for (int index = 0; index < provider.length() && index < 64; index++) {
            char value = provider.charAt(index);
            if (Character.isLetterOrDigit(value)
                    || value == '.' || value == '_' || value == '-') {
                result.append(value);
            } else {
                result.append('_');
            }
        }
        return result.length() == 0 ? "unnamed" : result.toString();
    }

    /**
     * The guest package is resolved from the guest context, with packageName as the fallback. The
     * policy lookup still uses the packageName argument as given.
     */
    private static void recordPermission(
            Context guestContext,
            Context diagnosticsContext,
            int userId,
            String packageName,
            String kind,
            String permission
    ) {
        try {
            String guestPackage = packageName(guestContext, packageName);
            append(diagnosticsContext,
                    MARKER + " kind=" + kind
                            + " permission=" + permission
                            + " guest=" + contextPermission(guestContext, permission)
                            + " appops=" + appOpsPermission(
                            guestContext, permission, guestPackage)
                            + " preflight=" + platformPreflight(
                            guestContext, permission)
                            + " host=" + contextPermission(diagnosticsContext, permission)
                            + " policy=" + policyPermission(
                            userId, packageName, permission)
                            + " uid=" + runtimeUid()
                            + " package=" + guestPackage);
        } catch (Throwable throwable) {
            // If building the full line throws, a shorter line that still names the kind and
            // permission is logged instead.
            append(diagnosticsContext,
                    MARKER + " kind=" + kind
                            + " permission=" + permission
                            + " probe=error:" + errorName(throwable));
        }
    }

    /**
     * Returns the raw checkSelfPermission integer, where 0 means granted and -1 means denied.
     */
    private static String contextPermission(Context context, String permission) {
        if (context == null) {
            return "no-context";
        }
        try {
            return Integer.toString(context.checkSelfPermission(permission));
        } catch (Throwable throwable) {
            return "error:" + errorName(throwable);
        }
    }

    private static String appOpsPermission(
            Context context,
            String permission,
            String guestPackage
    ) {
        if (context == null) {
            return "no-context";
        }
        try {
            // permissionToOp returns null for a permission that has no matching app op, which is
            // reported as "no-op".
            String op = AppOpsManager.permissionToOp(permission);
            if (op == null) {
                return "no-op";
            }
            AppOpsManager manager = context.getSystemService(AppOpsManager.class);
            if (manager == null) {
                return "no-service";
            }
            // Checks the op for this process's own uid together with the resolved guest package
            // name.
            int mode = manager.checkOpNoThrow(op, Process.myUid(), guestPackage);
            return Integer.toString(mode);
        } catch (Throwable throwable) {
            return "error:" + errorName(throwable);
        }
    }

    /**
     * The method is looked up by name through reflection. A missing class or method, or an
     * exception raised inside it, is reported as error text. A result that is not an Integer gives
     * "unexpected-result".
     */
    private static String platformPreflight(Context context, String permission) {
        if (context == null) {
            return "no-context";
        }
        try {
            Class<?> checkerClass = Class.forName("android.content.PermissionChecker");
            Method preflight = checkerClass.getMethod(
                    "checkSelfPermissionForPreflight",
                    Context.class,
                    String.class
            );
            Object result = preflight.invoke(null, context, permission);
            return result instanceof Integer ? result.toString() : "unexpected-result";
        } catch (Throwable throwable) {
            return "error:" + errorName(throwable);
        }
    }

    /**
     * Returns "-2" when FCore has no permission record for this user and package, and "null" when
     * the record has no entry for this permission.
     */
    private static String policyPermission(int userId, String packageName, String permission) {
        try {
            FPermission data = FCore.get().getPermission(userId, packageName);
            if (data == null) {
                return "-2";
            }
            Integer value = data.getPermission(permission);
            return value == null ? "null" : value.toString();
        } catch (Throwable throwable) {
            return "error:" + errorName(throwable);
        }
    }

    private static String packageName(Context context, String fallback) {
        try {
            String packageName = context == null ? null : context.getPackageName();
            if (packageName != null && !packageName.isEmpty()) {
                return packageName;
            }
        } catch (Throwable ignored) {
        }
        // A null or empty fallback becomes "unknown".
        return fallback == null || fallback.isEmpty() ? "unknown" : fallback;
    }

    private static String runtimeUid() {
        try {
            return Integer.toString(Process.myUid());
        } catch (Throwable throwable) {
            return "error:" + errorName(throwable);
        }
    }

    /**
     * Unwraps InvocationTargetException, so an exception thrown inside the reflective preflight
     * call shows its own class name, such as "SecurityException", instead of the wrapper's.
     */
    private static String errorName(Throwable throwable) {
        Throwable cause = throwable;
        if (throwable instanceof InvocationTargetException
                && ((InvocationTargetException) throwable).getCause() != null) {
            cause = ((InvocationTargetException) throwable).getCause();
        }
        return cause == null ? "unknown" : cause.getClass().getSimpleName();
    }

    /**
     * Swallows logging failures so that a diagnostics problem never interrupts the probe.
     */
    private static void append(Context context, String message) {
        try {
            SpaceDiagnostics.append(context, message);
        } catch (Throwable ignored) {
        }
    }
}

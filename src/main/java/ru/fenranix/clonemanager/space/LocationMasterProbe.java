/*
 * On Android 16, records isLocationEnabled() as read through a given context and appends it, with
 * the clone user and a sanitized package name, to diagnostics. recordHost reads and records
 * through the same context, while recordGuest reads through the guest context and records through
 * diag. The MARKER text is the same as in LocationMasterCompat.
 */
package ru.fenranix.clonemanager.space;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import ru.fenranix.clonemanager.SpaceDiagnostics;

/**
 * Records LocationManager.isLocationEnabled() as seen through the host
 * context and through a guest context on Android 16, together with the
 * active clone user and package.
 */
public final class LocationMasterProbe {
    private static final String MARKER = "location master api36";
    private static final int ANDROID_16_API = 36;

    private LocationMasterProbe() {
    }

    public static void recordHost(Context base, int cloneUserId, String clonePackage) {
        record("host", base, base, cloneUserId, clonePackage);
    }

    public static void recordGuest(Context guest, Context diag, int cloneUserId,
                                   String clonePackage) {
        record("guest", guest, diag, cloneUserId, clonePackage);
    }

    private static void record(String stage, Context reader, Context diag,
                               int cloneUserId, String clonePackage) {
        if (Build.VERSION.SDK_INT < ANDROID_16_API) {
            return;
        }
        // Ends up as "true" or "false", or "no-context", "no-service" or "error:" plus the
        // exception's simple name; each case still produces a line.
        String state;
        try {
            if (reader == null) {
                state = "no-context";
            } else {
                LocationManager manager = reader.getSystemService(LocationManager.class);
                state = manager == null
                    ? "no-service"
                    : Boolean.toString(manager.isLocationEnabled());
            }
        } catch (Throwable failed) {
            state = "error:" + failed.getClass().getSimpleName();
        }
        // Append failures are swallowed, so a probe never throws to its caller.
        try {
            SpaceDiagnostics.append(diag, MARKER
                + " stage=" + stage
                + " enabled=" + state
                + " cloneUser=" + cloneUserId
                + " package=" + safePackage(clonePackage));
        } catch (Throwable ignored) {
        }
    }

    private static String safePackage(String value) {
        if (value == null || value.isEmpty()) {
            return "unknown";
        }
        // Keeps letters, digits, '.', '_' and '-', turns every other character into '_', and stops
        // after 128 characters; for example, "com.example app" becomes "com.example_app".
        StringBuilder out = new StringBuilder(Math.min(128, value.length()));
        for (int index = 0; index < value.length() && index < 128; index++) {
            char current = value.charAt(index);
            out.append(Character.isLetterOrDigit(current) || current == '.'
                    || current == '_' || current == '-'
                ? current
                : '_');
        }
        return out.length() == 0 ? "unknown" : out.toString();
    }
}

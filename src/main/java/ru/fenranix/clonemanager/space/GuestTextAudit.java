/*
 * On Android 16 and newer, runs the native text audit on two libraries at a named stage, appends
 * each non-empty summary to diagnostics, and logs the total time taken. A failure on one library
 * is recorded with its stack trace and does not stop the other.
 */
package ru.fenranix.clonemanager.space;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import ru.fenranix.clonemanager.SpaceCoreNativeCompat;
import ru.fenranix.clonemanager.SpaceDiagnostics;

public final class GuestTextAudit {
    private static final String TAG = "CloneManager.TextAudit";
    private static final int ANDROID_16_API = 36;

    private GuestTextAudit() {
    }

    public static void run(Context diagnostics, String stage) {
        // A null diagnostics context or an API level below 36 skips the audit, and nothing is
        // logged.
        if (diagnostics == null || Build.VERSION.SDK_INT < ANDROID_16_API) {
            return;
        }
        long started = System.currentTimeMillis();
        // The flag is true only for the libc path; it is passed straight to the native audit.
        report(diagnostics, stage, "bionic/libc.so", true);
        report(diagnostics, stage, "libfcore.so", false);
        Log.i(TAG, "text audit at " + stage + " took "
            + (System.currentTimeMillis() - started) + "ms");
    }

    private static void report(Context diagnostics, String stage,
                               String library, boolean bionic) {
        try {
            String summary = SpaceCoreNativeCompat.auditText(library, bionic);
            // A null or empty summary appends nothing, so only audits with findings or failures
            // leave a diagnostics line.
            if (summary == null || summary.isEmpty()) {
                return;
            }
            SpaceDiagnostics.append(diagnostics,
                "text audit (" + stage + ") " + summary);
        } catch (Throwable error) {
            SpaceDiagnostics.append(diagnostics,
                "text audit (" + stage + ") failed for " + library + " "
                    + Log.getStackTraceString(error));
        }
    }
}

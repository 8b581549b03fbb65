/*
 * On API 36 and later, arm asks the native layer to install a syscall repair for the bionic libc
 * library. report later fetches the repair status and the hook records. Non-empty results are
 * written to the diagnostics log, prefixed with the caller's stage label. Both methods do nothing
 * when the context is null.
 */
package ru.fenranix.clonemanager.space;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import ru.fenranix.clonemanager.SpaceCoreNativeCompat;
import ru.fenranix.clonemanager.SpaceDiagnostics;

public final class GuestSyscallRepair {

    private static final String TAG = "CloneManager.SyscallRepair";
    private static final int ANDROID_16_API = 36;
    /**
     * The library path passed to the native installer.
     */
    private static final String LIBRARY = "bionic/libc.so";

    private GuestSyscallRepair() {
    }

    public static void arm(Context context, String stage) {
        if (context == null || Build.VERSION.SDK_INT < ANDROID_16_API) {
            return;
        }
        try {
            String result = SpaceCoreNativeCompat.installSyscallRepair(LIBRARY);
            // A null or empty result from the installer means nothing is logged.
            if (result != null && !result.isEmpty()) {
                SpaceDiagnostics.append(context, "(" + stage + ") " + result);
            }
        } catch (Throwable throwable) {
            // Any Throwable from the native call, including a native method that cannot be linked,
            // is logged with its full stack trace instead of being thrown.
            SpaceDiagnostics.append(context,
                    "(" + stage + ") syscall repair not armed: "
                            + Log.getStackTraceString(throwable));
        }
    }

    public static void report(Context context, String stage) {
        if (context == null || Build.VERSION.SDK_INT < ANDROID_16_API) {
            return;
        }
        try {
            // The status and the hook records are logged as separate entries. If the status call
            // throws, the records are not fetched.
            String status = SpaceCoreNativeCompat.syscallRepairStatus();
            if (status != null && !status.isEmpty()) {
                SpaceDiagnostics.append(context, "(" + stage + ") " + status);
            }
            String records = SpaceCoreNativeCompat.hookRecords();
            if (records != null && !records.isEmpty()) {
                SpaceDiagnostics.append(context,
                        "hook records (" + stage + ")\n" + records);
            }
        } catch (Throwable throwable) {
            SpaceDiagnostics.append(context,
                    "syscall repair report (" + stage + ") failed " + Log.getStackTraceString(throwable));
        }
    }
}

package ru.fenranix.clonemanager;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records an uncaught Java exception of a guest process: a failure signal in the host's files,
 * which the launch watcher reads, and a "guest crash" line with the stack in the runtime log,
 * which CrashCause and the report presenter read. Then the previous handler runs, so the
 * platform still ends the process.
 */
public final class GuestCrashRecorder {
    private static final String TAG = "CloneManager.Crash";
    private static final AtomicBoolean INSTALLED = new AtomicBoolean();

    private GuestCrashRecorder() {
    }

    /** Installs the handler once per process; never throws. */
    public static void install(Context host, String packageName, String processName, int userId) {
        try {
            if (host == null || !INSTALLED.compareAndSet(false, true)) {
                return;
            }
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                try {
                    LaunchFailureSignal.record(host, packageName, processName, userId,
                            LaunchFailureSignal.KIND_JAVA_FATAL);
                    SpaceDiagnostics.append(host, "guest crash package=" + packageName
                            + " process=" + processName + " user=" + userId
                            + " uncaught thread=" + thread.getName().replace(' ', '_') + ' '
                            + Log.getStackTraceString(error));
                } catch (Throwable recordError) {
                    Log.w(TAG, "guest crash not recorded", recordError);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            });
        } catch (Throwable error) {
            Log.w(TAG, "guest crash recorder not installed", error);
        }
    }
}

/*
 * Wraps the native spacecore_compat library, which the class loads eagerly on API 36 and later
 * while it initializes. The Android 16+ entry points return null when that eager load did not
 * happen, and they turn native failures into descriptive text instead of throwing. The UID helpers
 * use `libraryOnDemand` instead, which makes one lazy load attempt on any API level and caches the
 * result. `installForInitialization` and `restoreAfterInitialization` work as a pair: the boolean
 * from the first is passed to the second, so restore runs only after a successful install.
 */
package ru.fenranix.clonemanager;

import android.os.Build;
import android.util.Log;

public final class SpaceCoreNativeCompat {
    public static final int UID_UNAVAILABLE = -1;

    private static final String TAG = "CloneManager.JNI";
    private static final int ANDROID_16_API = 36;
    /**
     * This flag is true only when the load in the static initializer succeeded, so it stays false
     * below API 36 even if the library is present.
     */
    private static final boolean LIBRARY_AVAILABLE;
    /**
     * The load failure is kept so `installForInitialization` can attach it as the cause of its
     * exception.
     */
    private static final Throwable LOAD_ERROR;
    /**
     * These two flags are read and written only inside the synchronized `libraryOnDemand`, and
     * they cache the result of its single lazy attempt.
     */
    private static boolean demandAttempted;
    private static boolean demandAvailable;

    static {
        boolean loaded = false;
        Throwable error = null;
        if (Build.VERSION.SDK_INT >= ANDROID_16_API) {
            try {
                System.loadLibrary("spacecore_compat");
                loaded = true;
            } catch (Throwable throwable) {
                error = throwable;
                Log.e(TAG, "Unable to load SpaceCore compatibility library", error);
            }
        }
        LIBRARY_AVAILABLE = loaded;
        LOAD_ERROR = error;
    }

    private SpaceCoreNativeCompat() {
    }

    /**
     * If the eager load succeeded, this returns true at once. Otherwise it tries `loadLibrary`
     * only once and caches the outcome, so a failed load is not retried and logged again on every
     * UID call.
     */
    private static synchronized boolean libraryOnDemand() {
        if (LIBRARY_AVAILABLE) {
            return true;
        }
        if (demandAttempted) {
            return demandAvailable;
        }
        demandAttempted = true;
        try {
            System.loadLibrary("spacecore_compat");
            demandAvailable = true;
        } catch (Throwable throwable) {
            Log.e(TAG, "Unable to load SpaceCore compatibility library on demand", throwable);
            demandAvailable = false;
        }
        return demandAvailable;
    }

    static boolean installForInitialization() {
        // Below API 36 nothing is installed, and returning false makes
        // `restoreAfterInitialization` skip its work.
        if (Build.VERSION.SDK_INT < ANDROID_16_API) {
            return false;
        }
        // On API 36 and later the library is required, so a failed load is an error instead of a
        // silent false.
        if (!LIBRARY_AVAILABLE) {
            throw new IllegalStateException(
                    "SpaceCore compatibility library is unavailable on Android 16+",
                    LOAD_ERROR);
        }
        if (!nativeInstall(Build.VERSION.SDK_INT)) {
            throw new IllegalStateException("Unable to install temporary SpaceCore RegisterNatives compatibility hook");
        }
        return true;
    }

    static void restoreAfterInitialization(boolean installed) {
        if (!installed) {
            return;
        }
        // The native restore returns the number of obsolete methods it skipped, and that number is
        // only logged.
        int skipped = nativeRestore();
        Log.i(TAG, "SpaceCore JNI compatibility completed; skipped obsolete methods=" + skipped);
    }

    public static String binderUidGuardStatus() {
        // Null means the feature does not apply on this device, which sets it apart from the
        // failure text returned below.
        if (Build.VERSION.SDK_INT < ANDROID_16_API || !LIBRARY_AVAILABLE) {
            return null;
        }
        try {
            return nativeBinderUidGuardStatus();
        } catch (Throwable throwable) {
            // Any Throwable is caught, including an UnsatisfiedLinkError for a missing native
            // symbol, and is reported as text in the status string.
            return "binder uid api36 guard state=status-unavailable reason=" + throwable;
        }
    }

    public static String auditText(String path, boolean force) {
        if (Build.VERSION.SDK_INT < ANDROID_16_API || !LIBRARY_AVAILABLE) {
            return null;
        }
        try {
            return nativeAuditText(path, force);
        } catch (Throwable throwable) {
            return "audit failed " + throwable;
        }
    }

    public static String installSyscallRepair(String mode) {
        if (Build.VERSION.SDK_INT < ANDROID_16_API || !LIBRARY_AVAILABLE) {
            return null;
        }
        try {
            return nativeInstallSyscallRepair(mode);
        } catch (Throwable throwable) {
            return "syscall repair not armed: " + throwable;
        }
    }

    public static String syscallRepairStatus() {
        if (Build.VERSION.SDK_INT < ANDROID_16_API || !LIBRARY_AVAILABLE) {
            return null;
        }
        try {
            return nativeSyscallRepairStatus();
        } catch (Throwable throwable) {
            return "syscall repair status unavailable: " + throwable;
        }
    }

    public static String hookRecords() {
        if (Build.VERSION.SDK_INT < ANDROID_16_API || !LIBRARY_AVAILABLE) {
            return null;
        }
        try {
            return nativeHookRecords();
        } catch (Throwable throwable) {
            return "hook records unavailable: " + throwable;
        }
    }

    /**
     * -1 (UID_UNAVAILABLE) is returned both when the library cannot be loaded and when the native
     * call throws.
     */
    public static int realUid() {
        if (!libraryOnDemand()) {
            return UID_UNAVAILABLE;
        }
        try {
            return nativeRealUid();
        } catch (Throwable ignored) {
            return UID_UNAVAILABLE;
        }
    }

    public static int effectiveUid() {
        if (!libraryOnDemand()) {
            return UID_UNAVAILABLE;
        }
        try {
            return nativeEffectiveUid();
        } catch (Throwable ignored) {
            return UID_UNAVAILABLE;
        }
    }

    /**
     * Unlike the UID readers, this method reports that it is unavailable as text rather than as a
     * sentinel number.
     */
    public static String alignEffectiveUid() {
        if (!libraryOnDemand()) {
            return "align=unavailable reason=compatibility library not loaded";
        }
        try {
            return nativeAlignEffectiveUid();
        } catch (Throwable throwable) {
            return "align=unavailable reason=" + throwable;
        }
    }

    /**
     * Each wrapper checks the load state before calling these native methods, because calling them
     * before the library is loaded would throw UnsatisfiedLinkError.
     */
    private static native boolean nativeInstall(int apiLevel);
    private static native String nativeBinderUidGuardStatus();
    private static native String nativeAuditText(String path, boolean force);
    private static native String nativeInstallSyscallRepair(String mode);
    private static native String nativeSyscallRepairStatus();
    private static native String nativeHookRecords();
    private static native int nativeRestore();
    private static native int nativeRealUid();
    private static native int nativeEffectiveUid();
    private static native String nativeAlignEffectiveUid();
}

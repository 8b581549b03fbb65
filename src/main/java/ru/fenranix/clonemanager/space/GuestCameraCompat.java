/*
 * On API 36 and later, this makes a single attempt from the host process to get the CameraManager,
 * register an empty availability callback with it, and keep both objects in static fields. The
 * outcome goes into lastState and the diagnostics log. The attempted flag is set under LOCK before
 * any work starts, so only the first qualifying call does anything, even when that call fails.
 * describe() reads the same shared fields under the same lock.
 */
package ru.fenranix.clonemanager.space;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Process;

import java.util.concurrent.Executor;

import ru.fenranix.clonemanager.SpaceDiagnostics;

public final class GuestCameraCompat {
    /**
     * On any API level below this, primeHostIdentity returns at once without touching any state.
     */
    private static final int FIRST_AFFECTED_API = 36;
    private static final Object LOCK = new Object();
    /**
     * Runs each callback on the thread that delivers it, with no handoff to another thread.
     */
    private static final Executor DIRECT_EXECUTOR = Runnable::run;

    /**
     * Set once and never cleared, so an attempt that failed is not retried.
     */
    private static boolean attempted;
    /**
     * True only after the callback registration and the camera list query have both succeeded.
     */
    private static boolean primed;
    private static CameraManager retainedManager;
    private static CameraManager.AvailabilityCallback retainedCallback;
    private static String lastState = "not-attempted";

    private GuestCameraCompat() {
    }

    public static void primeHostIdentity(Context hostContext) {
        if (hostContext == null || Build.VERSION.SDK_INT < FIRST_AFFECTED_API) {
            return;
        }

        synchronized (LOCK) {
            // The check and the set happen in one locked block, so when two threads race, only one
            // of them goes on to register.
            if (primed || attempted) {
                return;
            }
            attempted = true;
        }

        Context appContext = hostContext.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        Context context = appContext != null ? appContext : hostContext;
        try {
            Object serviceObject = context.getSystemService(Context.CAMERA_SERVICE);
            if (!(serviceObject instanceof CameraManager)) {
                lastState = "unavailable service=" + (serviceObject == null
                        ? "null"
                        : serviceObject.getClass().getName());
                SpaceDiagnostics.append(context, "camera api36 identity bridge " + lastState);
                return;
            }

            CameraManager manager = (CameraManager) serviceObject;
            CameraManager.AvailabilityCallback callback =
                    new CameraManager.AvailabilityCallback() {
                    };

            // Register a no-op callback from the host process; the manager and
            // callback are retained afterwards so the registration stays alive.
            manager.registerAvailabilityCallback(DIRECT_EXECUTOR, callback);
            // The id list is used only for the camera count in the log line, where a null list
            // shows as "?".
            String[] cameraIds = manager.getCameraIdList();

            synchronized (LOCK) {
                retainedManager = manager;
                retainedCallback = callback;
                primed = true;
                String count = cameraIds == null ? "?" : Integer.toString(cameraIds.length);
                lastState = "primed host=" + context.getPackageName()
                        + " uid=" + Process.myUid()
                        + " cameras=" + count;
            }
            SpaceDiagnostics.append(context, "camera api36 identity bridge " + lastState);
        } catch (Throwable throwable) {
            // Any Throwable from the service lookup, the registration or the id query lands here.
            // The retained references are cleared and primed stays false, while attempted stays
            // true.
            synchronized (LOCK) {
                retainedManager = null;
                retainedCallback = null;
                lastState = "failed host=" + context.getPackageName()
                        + " uid=" + Process.myUid()
                        + " error=" + throwable.getClass().getName()
                        + ": " + throwable.getMessage();
            }
            SpaceDiagnostics.append(context, "camera api36 identity bridge " + lastState);
        }
    }

    /**
     * The retained flag is true only when both the manager and the callback references are set.
     */
    public static String describe() {
        synchronized (LOCK) {
            return "camera api36 identity bridge state=" + lastState
                    + " attempted=" + attempted
                    + " primed=" + primed
                    + " retained=" + (retainedManager != null && retainedCallback != null);
        }
    }
}

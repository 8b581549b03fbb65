/*
 * On Android 16, uses reflection to read LocationManager's static location-enabled cache, the
 * manager it holds and that manager's binder, and compares the binder with what ServiceManager
 * currently returns for "location". The result is appended as one diagnostic line.
 * scheduleCacheState runs this at most once per process on a daemon thread, and clears its flag
 * only if the thread cannot start. recordCacheState can also be called directly, but it records
 * only inside an engine client process. Each failure is caught and reported by exception class
 * name.
 */
package ru.fenranix.clonemanager.space;

import android.content.Context;
import android.os.Build;

import com.zenvolix.lib.FCore;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.fenranix.clonemanager.SpaceDiagnostics;

/** Android 16 probe of LocationManager's location-enabled cache. */
public final class LocationMasterCompat {
    private static final String MARKER = "location master api36";
    private static final int ANDROID_16_API = 36;
    /**
     * Set by the first successful schedule and reset only when starting the thread fails, so a
     * later call can retry.
     */
    private static final AtomicBoolean CACHE_PROBE_SCHEDULED = new AtomicBoolean();

    private LocationMasterCompat() {
    }

    public static void scheduleCacheState(final Context diag, final String point) {
        if (Build.VERSION.SDK_INT < ANDROID_16_API || diag == null) {
            return;
        }
        // Only the first caller schedules a probe; later calls return even if they pass a
        // different point.
        if (!CACHE_PROBE_SCHEDULED.compareAndSet(false, true)) {
            return;
        }
        // The application context is preferred; if it is null or throws, the passed context is
        // used for both the probe and the error report.
        Context app = diag;
        try {
            Context candidate = diag.getApplicationContext();
            if (candidate != null) {
                app = candidate;
            }
        } catch (Throwable ignored) {
        }

        try {
            final Context probeContext = app;
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    recordCacheState(probeContext, point);
                }
            }, "clone-manager-location-cache-probe");
            worker.setDaemon(true);
            worker.start();
        } catch (Throwable error) {
            CACHE_PROBE_SCHEDULED.set(false);
            // Uses the async append, since this path runs on the caller's thread rather than on
            // the worker.
            SpaceDiagnostics.appendAsync(app, MARKER
                + " stage=cache point=" + safeToken(point)
                + " error=" + errorName(error));
        }
    }

    public static void recordCacheState(Context diag, String point) {
        if (Build.VERSION.SDK_INT < ANDROID_16_API) {
            return;
        }
        try {
            // Outside an engine client process, the method returns without writing any line.
            if (!FCore.isClient()) {
                return;
            }
            Class<?> managerClass = Class.forName("android.location.LocationManager");
            // A missing cache, manager or binder yields null at that step, and presence() then
            // reports "null" instead of throwing.
            Object cache = readStatic(managerClass, "sLocationEnabledCache");
            Object manager = cache == null ? null : readField(cache, "mManager");
            Object cachedBinder = manager == null ? null : invokeNoArgs(manager, "asBinder");
            Object currentBinder = currentLocationBinder();
            // "unavailable" if either binder is null; otherwise true when both are the same object
            // or equal.
            String same = cachedBinder == null || currentBinder == null
                ? "unavailable"
                : Boolean.toString(cachedBinder == currentBinder || cachedBinder.equals(currentBinder));
            append(diag, MARKER
                + " stage=cache point=" + safeToken(point)
                + " cache=" + presence(cache)
                + " manager=" + presence(manager)
                + " service=" + presence(currentBinder)
                + " same=" + same);
        } catch (Throwable error) {
            // Any reflective failure, including a hidden field that is absent, becomes one line
            // naming the unwrapped exception class.
            append(diag, MARKER + " stage=cache point=" + safeToken(point)
                + " error=" + errorName(error));
        }
    }

    private static Object currentLocationBinder() throws ReflectiveOperationException {
        Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        Method getService = serviceManager.getDeclaredMethod("getService", String.class);
        getService.setAccessible(true);
        // A null receiver works because getService is static; the argument is the service name.
        return getService.invoke(null, "location");
    }

    private static Object invokeNoArgs(Object target, String name) throws ReflectiveOperationException {
        // getMethod finds public methods only, including inherited ones, looked up on the runtime
        // class.
        Method method = target.getClass().getMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    private static Object readStatic(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = findField(owner, name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Object readField(Object target, String name) throws ReflectiveOperationException {
        Field field = findField(target.getClass(), name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * The owner is searched first, then each superclass, and the first declared match wins; if
     * none matches, NoSuchFieldException carries the field name.
     */
    private static Field findField(Class<?> owner, String name) throws NoSuchFieldException {
        Class<?> current = owner;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static String presence(Object value) {
        return value == null ? "null" : "present";
    }

    private static String safeToken(String value) {
        if (value == null || value.isEmpty()) {
            return "unknown";
        }
        // Keeps letters, digits and '-', turns every other character into '_', and stops after 64
        // characters; for example, "onCreate:main" becomes "onCreate_main".
        StringBuilder out = new StringBuilder(Math.min(64, value.length()));
        for (int i = 0; i < value.length() && i < 64; i++) {
            char current = value.charAt(i);
            out.append(Character.isLetterOrDigit(current) || current == '-'
                ? current
                : '_');
        }
        return out.length() == 0 ? "unknown" : out.toString();
    }

    private static String errorName(Throwable error) {
        Throwable cause = error;
        // Reflective calls wrap the real failure, so one level is unwrapped to report its class
        // instead of InvocationTargetException.
        if (cause instanceof InvocationTargetException
                && ((InvocationTargetException) cause).getCause() != null) {
            cause = ((InvocationTargetException) cause).getCause();
        }
        return cause == null ? "unknown" : cause.getClass().getSimpleName();
    }

    /**
     * Any failure in appending is swallowed, so recording never throws to the caller.
     */
    private static void append(Context diag, String message) {
        try {
            SpaceDiagnostics.append(diag, message);
        } catch (Throwable ignored) {
        }
    }
}

/*
 * Builds text snapshots of internal SpaceCore state by reflection and appends them to
 * SpaceDiagnostics, either on demand, from a sampler thread, or from a chained uncaught-exception
 * handler. Classes are looked up by name (i5, n5, w0, b6, d6), and objects are found by scanning
 * declared fields for an exact field type rather than a field name. Failures are caught inside the
 * probes and reported as text or null instead of propagating. The sampler and the crash probe are
 * each started at most once while the class is loaded, guarded by their AtomicBoolean flags.
 */
package ru.fenranix.clonemanager.space;

import android.content.Context;
import android.util.Log;

import com.zenvolix.lib.common.AppConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.fenranix.clonemanager.SpaceDiagnostics;

/** Diagnostic-only reflection into obfuscated SpaceCore fields. */
public final class SpaceCoreProbe {
    /**
     * Passed as the flags argument of getPackageInfo; the value matches
     * PackageManager.GET_PROVIDERS.
     */
    private static final int GET_PROVIDERS = 8;

    private SpaceCoreProbe() {
    }

    /** Immediate on-demand snapshot. */
    public static void dump(Context context, String stage) {
        // Two independent probes: each catches its own failure, so one failing still lets the
        // other line be written.
        SpaceDiagnostics.append(context, "w0 state [" + stage + "] "
                + describe());
        SpaceDiagnostics.append(context, "pm state [" + stage + "] "
                + describePackageManager());
    }

    /**
     * One daemon thread re-probes the FCore package manager at the given
     * offsets.
     *
     * Delays are absolute offsets from the start, not cumulative.
     */
    public static void scheduleSamples(Context context, final int... delaysMillis) {
        // Only the first call starts a thread; later calls are ignored, along with their delays.
        if (!SAMPLER_STARTED.compareAndSet(false, true)) return;
        // The thread holds the application context rather than the caller's context.
        final Context applicationContext = context.getApplicationContext();
        Thread sampler = new Thread(() -> {
            // With delays 1000 and 3000, samples are due about 1s and 3s after this point, not at
            // 1s and 4s. A delay that has already passed runs immediately.
            long t0 = System.currentTimeMillis();
            for (int delay : delaysMillis) {
                long due = t0 + delay;
                try {
                    long remaining = due - System.currentTimeMillis();
                    if (remaining > 0) Thread.sleep(remaining);
                    SpaceDiagnostics.append(applicationContext,
                            "pm sample [+" + delay + "ms] "
                                    + describePackageManager());
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and ends the thread, skipping the remaining
                    // samples.
                    Thread.currentThread().interrupt();
                    return;
                } catch (Throwable failure) {
                    // Sampling failures are ignored.
                }
            }
        }, "spacecore-pm-probe");
        // As a daemon thread, it does not keep the JVM alive.
        sampler.setDaemon(true);
        sampler.start();
    }
    private static final AtomicBoolean SAMPLER_STARTED =
            new AtomicBoolean();

    /** Reads the package-manager client from a static n5 field of i5. */
    public static String describePackageManager() {
        // Declared outside the try so the outer catch can return whatever was gathered before a
        // failure.
        StringBuilder result = new StringBuilder();
        try {
            Class<?> wrapperType = Class.forName("i5");
            Class<?> clientType = Class.forName("n5");
            Object selected = null;
            int selectedIndex = -1;
            // Counts every matching field, including null ones, so an n5#index label always refers
            // to the same field position.
            int clientIndex = 0;
            for (Field field : wrapperType.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())
                        || field.getType() != clientType) {
                    continue;
                }
                field.setAccessible(true);
                Object candidate = field.get(null);
                if (candidate != null) {
                    result.append(" n5#").append(clientIndex).append('=')
                            .append(shortName(
                                    candidate.getClass().getName()));
                    boolean wrapped = wrapperType.isInstance(candidate);
                    // Takes the first non-null client, but a later one that is itself an i5
                    // instance replaces a selection that is not. For example, a plain n5#0 and an
                    // i5 n5#1 give n5#1.
                    if (selected == null
                            || (wrapped && !wrapperType.isInstance(selected))) {
                        selected = candidate;
                        selectedIndex = clientIndex;
                    }
                }
                clientIndex++;
            }
            if (selected == null) {
                return "pm=null (client bootstrap has not created it yet)";
            }
            // Inserted at the front so the selected client precedes the per-field list built in
            // the loop.
            result.insert(0, "pm=" + shortName(selected.getClass().getName())
                    + "(n5#" + selectedIndex + ")");
            if (wrapperType.isInstance(selected)) {
                for (Field field : wrapperType.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    Object value = field.get(selected);
                    if (value instanceof AtomicBoolean) {
                        result.append(" started=").append(
                                ((AtomicBoolean) value).get());
                    } else if (value instanceof Map<?, ?>) {
                        Map<?, ?> entries = (Map<?, ?>) value;
                        // Maps whose first key is not a String are skipped. Empty maps are still
                        // reported, as size:0.
                        if (!entries.isEmpty()
                                && !(entries.keySet().iterator().next()
                                instanceof String)) {
                            continue;
                        }
                        result.append(' ').append(field.getName())
                                .append("=size:").append(entries.size());
                        if (!entries.isEmpty()) {
                            result.append(entries.keySet());
                        }
                    }
                }
            }
            // The package and user for the following queries come from w0's AppConfig; without one
            // the probe stops here.
            AppConfig config = clientConfig();
            if (config == null) return result.append(" config=null").toString();
            result.append(" query{pkg=").append(config.packageName)
                    .append(",user=").append(config.userId).append('}');
            Object userService = staticInterface("b6", "d6");
            if (userService == null) {
                result.append(" userService=null");
            } else {
                result.append(" userService=")
                        .append(shortName(userService.getClass().getName()));
                try {
                    // Looks for a method on d6 itself named a, returning boolean and taking one
                    // int; it is then invoked on the b6 field's value with the configured user id.
                    Method lookup = findMethod(
                            Class.forName("d6"), "a", boolean.class, int.class);
                    if (lookup == null) {
                        result.append(" userExists=<no boolean a(int) overload>");
                    } else {
                        result.append(" userExists=")
                                .append(lookup.invoke(userService, config.userId));
                    }
                } catch (Throwable failure) {
                    result.append(" userExists=<")
                            .append(failure.getClass().getSimpleName()).append('>');
                }
            }
            try {
                // Called through n5's public getPackageInfo on the selected client. A thrown
                // InvocationTargetException is reported through its deepest cause.
                Method query = clientType.getMethod("getPackageInfo",
                        String.class, int.class, int.class);
                Object packageInfo = query.invoke(selected,
                        config.packageName,
                        GET_PROVIDERS,
                        config.userId);
                result.append(" getPackageInfo=")
                        .append(packageInfo == null ? "null" : "ok");
            } catch (Throwable failure) {
                result.append(" getPackageInfo=<")
                        .append(rootCause(failure)).append('>');
            }
            return result.toString();
        } catch (Throwable failure) {
            return result.append(" probe failed ").append(failure).toString();
        }
    }

    /**
     * Returns the first instance field of type AppConfig on the w0 singleton. It returns null when
     * there is no singleton, no such field, or any failure.
     */
    private static AppConfig clientConfig() {
        try {
            Class<?> wrapperType = Class.forName("w0");
            Object wrapper = staticSingleton(wrapperType);
            if (wrapper == null) return null;
            for (Field field : wrapperType.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        || field.getType() != AppConfig.class) {
                    continue;
                }
                field.setAccessible(true);
                return (AppConfig) field.get(wrapper);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns the first non-null static field in holder whose declared type is exactly
     * interfaceName; it returns null on any failure.
     */
    private static Object staticInterface(String holder, String interfaceName) {
        try {
            Class<?> owner = Class.forName(holder);
            Class<?> type = Class.forName(interfaceName);
            for (Field field : owner.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())
                        || field.getType() != type) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (value != null) return value;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Searches only methods declared on owner, not inherited ones, and makes the match accessible
     * before returning it.
     */
    private static Method findMethod(
            Class<?> owner,
            String name,
            Class<?> returnType,
            Class<?>... parameters) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name)
                    && method.getReturnType() == returnType
                    && Arrays.equals(method.getParameterTypes(), parameters)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Follows getCause to the deepest throwable. For example, an InvocationTargetException
     * wrapping a RemoteException caused by IllegalStateException("x") reports
     * "IllegalStateException: x".
     */
    private static String rootCause(Throwable failure) {
        Throwable cause = failure;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause.getClass().getSimpleName() + ": " + cause.getMessage();
    }

    /**
     * Chains a diagnostic handler in front of the previous default
     * uncaught-exception handler.
     */
    public static void installCrashProbe(Context context) {
        // Installs at most once; repeated calls neither stack handlers nor log again.
        if (!CRASH_PROBE_INSTALLED.compareAndSet(false, true)) return;
        Context appContext = context.getApplicationContext();
        // The handler is captured at install time and is the one the new handler forwards to.
        Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> {
            // Diagnostics are wrapped so that the original failure is still forwarded even if a
            // probe throws.
            try {
                SpaceDiagnostics.append(appContext, "uncaught thread="
                        + thread.getName() + ' '
                        + Log.getStackTraceString(failure));
                SpaceDiagnostics.append(appContext,
                        "w0 state [crash] " + describe());
                SpaceDiagnostics.append(appContext,
                        "pm state [crash] " + describePackageManager());
            } catch (Throwable ignored) {
                // Preserve the original fatal exception and downstream handler.
            }
            // With no earlier default handler, this handler returns after logging and nothing else
            // is called.
            if (previous != null) {
                previous.uncaughtException(thread, failure);
            }
        });
        SpaceDiagnostics.append(appContext, "crash probe installed chained="
                + (previous == null ? "none" : previous.getClass().getName()));
    }
    private static final AtomicBoolean CRASH_PROBE_INSTALLED =
            new AtomicBoolean();

    /**
     * Lists every instance field of the w0 singleton as name:ShortType=summary; it returns
     * "singleton=null" when no static w0 field holds a value.
     */
    public static String describe() {
        try {
            Class<?> wrapperType = Class.forName("w0");
            Object wrapper = staticSingleton(wrapperType);
            if (wrapper == null) return "singleton=null";
            StringBuilder result = new StringBuilder("singleton=ok");
            for (Field field : wrapperType.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object value;
                // A field that cannot be read becomes a placeholder, so the remaining fields are
                // still listed.
                try {
                    value = field.get(wrapper);
                } catch (Throwable failure) {
                    value = "<unreadable:" + failure.getClass().getSimpleName() + '>';
                }
                result.append(' ').append(field.getName()).append(':')
                        .append(shortName(field.getType().getName()))
                        .append('=').append(summarize(value));
            }
            return result.toString();
        } catch (Throwable failure) {
            return "probe failed " + failure;
        }
    }

    /**
     * Finds a static field whose type is the owner class itself, and returns the first non-null
     * value.
     */
    private static Object staticSingleton(Class<?> ownerType)
            throws IllegalAccessException {
        for (Field field : ownerType.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())
                    || field.getType() != ownerType) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(null);
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Checks run in order: AtomicBoolean, AppConfig, collections (size only), numbers, booleans
     * and text, and then the short class name. A Map is not a Collection, so it shows as its class
     * name.
     */
    private static String summarize(Object value) {
        if (value == null) return "null";
        if (value instanceof AtomicBoolean) {
            return String.valueOf(((AtomicBoolean) value).get());
        }
        if (value instanceof AppConfig) {
            AppConfig config = (AppConfig) value;
            return "{pkg=" + config.packageName
                    + ",proc=" + config.processName
                    + ",user=" + config.userId
                    + ",fpid=" + config.fpid + '}';
        }
        if (value instanceof Collection<?>) {
            return "size=" + ((Collection<?>) value).size();
        }
        if (value instanceof Number || value instanceof Boolean
                || value instanceof CharSequence) {
            return String.valueOf(value);
        }
        return shortName(value.getClass().getName());
    }

    /**
     * Strips the package: "a.b.Outer$Inner" becomes "Outer$Inner", and a name without a dot is
     * returned as is.
     */
    private static String shortName(String className) {
        int separator = className.lastIndexOf('.');
        return separator < 0 ? className : className.substring(separator + 1);
    }
}

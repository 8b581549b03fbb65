/*
 * Uses reflection to reach, for each Settings table, the static sNameValueCache, then its
 * mProviderHolder, then that holder's mContentProvider. captureBeforeHooks records the current
 * provider object per table under the CAPTURED lock. restore() compares by identity and writes the
 * captured object back where it differs, reporting "unchanged", "restored <tables>", "skipped" or
 * "failed". restoreAfterHooks, guardAfterBind and the pre-create callback all reuse restore(), so
 * capture must run first or they only report "skipped: nothing captured". The remaining members
 * read keys through the guest's resolver and log only the outcome.
 */
package ru.fenranix.clonemanager.space;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.fenranix.clonemanager.SpaceDiagnostics;

/**
 * Keeps the guest's Settings reads on the host's provider path. The engine's hook setup replaces
 * the provider behind android.provider.Settings' name-value caches (Secure, Global, System); the
 * provider in place before the hooks is captured, and put back after them while every other hook
 * stays. State is per process; every member is failure-safe and logs to the runtime log.
 */
public final class SettingsProviderCompat {
    /**
     * Processed in this order, and keyed in CAPTURED by simple class name (Secure, Global,
     * System); the log detail follows the same order.
     */
    private static final Class<?>[] TABLES = {Settings.Secure.class, Settings.Global.class, Settings.System.class};
    /** Keys guest apps read early (device identity and developer/debug state). */
    private static final String[][] CRITICAL_KEYS = {
            {"secure", Settings.Secure.ANDROID_ID},
            {"global", Settings.Global.DEVELOPMENT_SETTINGS_ENABLED},
            {"global", Settings.Global.ADB_ENABLED},
    };
    /** Table name to the provider captured before the hooks. */
    private static final Map<String, Object> CAPTURED = new LinkedHashMap<>();

    private SettingsProviderCompat() {
    }

    /**
     * Clears earlier captures first, so calling it again replaces them. A table without a holder
     * is left out of the map. If reading a provider throws, the tables captured before it stay in
     * the map and the failure is logged.
     */
    public static void captureBeforeHooks(Context appContext) {
        try {
            StringBuilder detail = new StringBuilder();
            synchronized (CAPTURED) {
                CAPTURED.clear();
                for (Class<?> table : TABLES) {
                    Object holder = providerHolder(table);
                    if (holder != null) {
                        // A null provider is stored too, and restore() will then set the field
                        // back to null.
                        CAPTURED.put(table.getSimpleName(), field(holder, "mContentProvider").get(holder));
                    }
                    detail.append(' ').append(table.getSimpleName()).append('=').append(holder == null ? "absent" : "captured");
                }
            }
            log(appContext, "settings provider capture" + detail);
        } catch (Throwable error) {
            log(appContext, "settings provider capture failed " + error.getClass().getSimpleName());
        }
    }

    /** Puts the captured providers back; a no-op when nothing was captured or nothing changed. */
    public static void restoreAfterHooks(Context diagnosticsContext) {
        log(diagnosticsContext, "settings provider restore " + restore());
    }

    public static void verifyUnderGuestIdentity(Application guest, Context host, String stage) {
        try {
            // Only whether a value came back is logged, never the value itself. stage tags the
            // point in startup where the read happened.
            String value = Settings.Secure.getString(guest.getContentResolver(), Settings.Secure.ANDROID_ID);
            log(host, "settings guest read stage=" + stage + " ok=" + (value != null));
        } catch (Throwable error) {
            log(host, "settings guest read stage=" + stage + " failed " + error.getClass().getSimpleName()
                    + ": " + error.getMessage());
        }
    }

    /** Reads the critical keys once, so later guest reads are served from the caches. */
    public static void prewarmCriticalKeys(Application guest, Context host) {
        StringBuilder detail = new StringBuilder();
        for (String[] key : CRITICAL_KEYS) {
            try {
                // Any key not tagged "secure" is read through Settings.Global. Each key has its
                // own try, so one failure does not stop the others.
                String value = "secure".equals(key[0])
                        ? Settings.Secure.getString(guest.getContentResolver(), key[1])
                        : Settings.Global.getString(guest.getContentResolver(), key[1]);
                detail.append(' ').append(key[1]).append('=').append(value == null ? "unset" : "read");
            } catch (Throwable error) {
                detail.append(' ').append(key[1]).append("=error:").append(error.getClass().getSimpleName());
            }
        }
        log(host, "settings prewarm" + detail);
    }

    public static void guardAfterBind(Application guest, Context host) {
        // guest is unused; this is restore() logged under its own label.
        log(host, "settings provider after bind " + restore());
    }

    /** Before each guest activity is created: the providers are checked again, and content capture is off. */
    public static void guardActivityLaunches(Application guest, Context host) {
        try {
            guest.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                    // Runs before every guest activity. Only non-"unchanged" results are logged,
                    // so real restores, skips and failures show up, while steady state stays
                    // quiet.
                    String result = restore();
                    if (!result.startsWith("unchanged")) {
                        log(host, "settings provider before " + activity.getClass().getName() + ' ' + result);
                    }
                    // Content capture is turned off even when restore() failed. The platform calls
                    // onActivityPreCreated only on Android 10 (API 29) and later.
                    GuestContentCaptureGuard.disableForActivity(activity, host, "activity pre-created");
                }

                @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
                @Override public void onActivityStarted(Activity activity) { }
                @Override public void onActivityResumed(Activity activity) { }
                @Override public void onActivityPaused(Activity activity) { }
                @Override public void onActivityStopped(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
                @Override public void onActivityDestroyed(Activity activity) { }
            });
        } catch (Throwable error) {
            log(host, "settings activity guard failed " + error.getClass().getSimpleName());
        }
    }

    private static String restore() {
        try {
            synchronized (CAPTURED) {
                if (CAPTURED.isEmpty()) {
                    return "skipped: nothing captured";
                }
                StringBuilder restored = new StringBuilder();
                for (Class<?> table : TABLES) {
                    Object holder = providerHolder(table);
                    // Tables whose holder has vanished, or that were never captured, are left
                    // alone.
                    if (holder == null || !CAPTURED.containsKey(table.getSimpleName())) {
                        continue;
                    }
                    Field provider = field(holder, "mContentProvider");
                    Object captured = CAPTURED.get(table.getSimpleName());
                    // != compares identity, so a different provider object is replaced even if it
                    // is equal to the captured one.
                    if (provider.get(holder) != captured) {
                        provider.set(holder, captured);
                        restored.append(' ').append(table.getSimpleName());
                    }
                }
                return restored.length() == 0 ? "unchanged" : "restored" + restored;
            }
        } catch (Throwable error) {
            return "failed " + error.getClass().getSimpleName();
        }
    }

    /** The provider holder behind a table's name-value cache, or null where the platform has none. */
    private static Object providerHolder(Class<?> table) {
        try {
            Object cache = field(table, "sNameValueCache").get(null);
            // Any reflection failure, including a missing field, gives null, which both capture
            // and restore treat as "absent".
            return cache == null ? null : field(cache, "mProviderHolder").get(cache);
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Takes a Class for static fields or an instance for instance fields. It walks superclasses
     * from there and makes the first field with that name accessible, throwing
     * NoSuchFieldException only after the whole chain has been searched.
     */
    private static Field field(Object owner, String name) throws NoSuchFieldException {
        for (Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
                type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * A null context is a no-op and logging errors are swallowed, so callers never see a failure
     * from here.
     */
    private static void log(Context context, String message) {
        try {
            if (context != null) {
                SpaceDiagnostics.append(context, message);
            }
        } catch (Throwable ignored) {
        }
    }
}

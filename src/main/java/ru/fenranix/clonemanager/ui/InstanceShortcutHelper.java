/*
 * Creates launcher shortcuts that open a virtual instance through InstanceShortcutActivity,
 * refreshes their labels and icons, and disables them. request() prepares the target intent and
 * icon on the executor, then on the main handler either reports a ready Outcome or passes a built
 * ShortcutInfo to a PinWatch. PinWatch listens for its own broadcast and also schedules a delayed
 * look at the pinned list; whichever completes first reports once and cancels the other. Ids are
 * built from userId and the package name's hash, so request(), updatePinned() and disable()
 * address the same shortcut for one instance.
 */
package ru.fenranix.clonemanager.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.fenranix.clonemanager.InstanceShortcutActivity;
import ru.fenranix.clonemanager.R;
import ru.fenranix.clonemanager.model.VirtualInstance;

/**
 * Creates and maintains per-instance launcher shortcuts.
 *
 * <p>On Android 8+ pinning is requested through {@link ShortcutManager} and confirmed either by
 * a per-request broadcast or by a delayed check of the pinned shortcuts. Older launchers receive
 * the install-shortcut broadcast. Icon loading and shortcut queries run on the executor; results
 * are delivered through the main handler.</p>
 */
public final class InstanceShortcutHelper {
    /**
     * How long PinWatch waits for its broadcast before querying the pinned shortcuts itself.
     */
    private static final long CONFIRM_TIMEOUT_MS = 25_000L;
    /**
     * PinWatch appends the shortcut id to this action, so each request listens on its own action
     * and cannot be confirmed by another shortcut's broadcast.
     */
    private static final String ACTION_PINNED =
            "ru.fenranix.clonemanager.action.SHORTCUT_PINNED";

    /**
     * Immutable result handed to Callback; only blocked() sets offerSettings, and PinWatch uses it
     * when pinning was not confirmed in time.
     */
    public static final class Outcome {
        public final boolean success;
        public final String message;
        /** True when the user should be offered the app settings screen. */
        public final boolean offerSettings;

        private Outcome(boolean success, String message, boolean offerSettings) {
            this.success = success;
            this.message = message;
            this.offerSettings = offerSettings;
        }

        static Outcome ok(String message) { return new Outcome(true, message, false); }
        static Outcome fail(String message) { return new Outcome(false, message, false); }
        static Outcome blocked(String message) { return new Outcome(false, message, true); }
    }

    /**
     * Not called when the activity is already finishing by the time a result is ready; for a null
     * instance, request() calls it synchronously on the caller's thread.
     */
    public interface Callback {
        void onResult(Outcome outcome);
    }

    private InstanceShortcutHelper() {}

    /** Starts shortcut creation without blocking the UI thread. */
    public static void request(Activity activity, VirtualInstance instance,
                               Handler main, ExecutorService executor, Callback callback) {
        if (instance == null) {
            callback.onResult(Outcome.fail(activity.getString(R.string.error_instance_unavailable)));
            return;
        }
        executor.execute(() -> {
            // prepared stays null only when a shortcut was built and still needs pinning; the
            // main-thread step uses this to decide between reporting and starting a PinWatch.
            Outcome prepared = null;
            ShortcutInfo shortcut = null;
            try {
                Intent target = targetIntent(activity, instance);
                Bitmap icon = loadIcon(activity, instance.packageName);
                // Before Android 8 there is no pin API, so the legacy install broadcast is sent
                // and success is reported without any confirmation that the launcher added the
                // shortcut.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                            .putExtra(Intent.EXTRA_SHORTCUT_NAME, instance.name)
                            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                            .putExtra(Intent.EXTRA_SHORTCUT_ICON, icon)
                            .putExtra("duplicate", false);
                    activity.sendBroadcast(add);
                    prepared = Outcome.ok(activity.getString(
                            R.string.message_shortcut_requested, instance.name));
                } else {
                    ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
                    if (manager == null || !manager.isRequestPinShortcutSupported()) {
                        prepared = Outcome.fail(activity.getString(R.string.error_launcher_no_pin));
                    } else if (isPinned(manager, shortcutId(instance))) {
                        prepared = Outcome.ok(activity.getString(
                                R.string.message_shortcut_already, instance.name));
                    } else {
                        shortcut = buildShortcut(activity, instance, target, icon);
                    }
                }
            } catch (Throwable t) {
                // Any launcher or icon failure is reported as a failed outcome.
                prepared = Outcome.fail(activity.getString(
                        R.string.error_shortcut_failed, t.getClass().getSimpleName()));
            }
            // Copied into effectively final locals so the posted lambda can capture them.
            Outcome ready = prepared;
            ShortcutInfo verifiedShortcut = shortcut;
            main.post(() -> {
                if (activity.isFinishing()) return;
                if (ready != null) {
                    callback.onResult(ready);
                } else {
                    new PinWatch(activity, instance, main, executor, callback).start(verifiedShortcut);
                }
            });
        });
    }

    /**
     * Opens this app's system details screen; returns false instead of throwing when starting it
     * fails.
     */
    public static boolean openAppSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", activity.getPackageName(), null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Refreshes labels and icons of existing shortcuts. This changes no pinning state. */
    public static void updatePinned(Context context, List<VirtualInstance> instances) {
        // Does nothing below Android 8, or for a null or empty list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || instances == null || instances.isEmpty()) return;
        try {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            if (manager == null) return;
            ArrayList<ShortcutInfo> updates = new ArrayList<>();
            for (VirtualInstance instance : instances) {
                // Each shortcut is rebuilt with the same id used when it was pinned; if any icon
                // fails to load, the exception leaves the loop and updateShortcuts is never called
                // for the batch.
                updates.add(buildShortcut(context, instance, targetIntent(context, instance),
                        loadIcon(context, instance.packageName)));
            }
            manager.updateShortcuts(updates);
        } catch (Throwable ignored) {
            // Update failures are ignored.
        }
    }

    public static void disable(Context context, VirtualInstance instance) {
        // Needs only Android 7.1, where ShortcutManager first appears, not Android 8 as pinning
        // does.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 || instance == null) return;
        try {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            if (manager == null) return;
            ArrayList<String> ids = new ArrayList<>();
            ids.add(shortcutId(instance));
            // A disabled shortcut stays on the launcher but shows this message instead of
            // launching.
            manager.disableShortcuts(ids,
                    context.getString(R.string.shortcut_disabled_deleted));
        } catch (Throwable ignored) {
            // Disable failures are ignored.
        }
    }

    /**
     * Linear search by id; a null list counts as not pinned.
     */
    private static boolean isPinned(ShortcutManager manager, String id) {
        List<ShortcutInfo> pinned = manager.getPinnedShortcuts();
        if (pinned == null) return false;
        for (ShortcutInfo shortcut : pinned) {
            if (id.equals(shortcut.getId())) return true;
        }
        return false;
    }

    @TargetApi(26)
    private static ShortcutInfo buildShortcut(Context context, VirtualInstance instance,
                                             Intent target, Bitmap icon) {
        // The long label joins name and package, so an instance named Work for com.example.app
        // reads "Work • com.example.app".
        return new ShortcutInfo.Builder(context, shortcutId(instance))
                .setShortLabel(instance.name)
                .setLongLabel(instance.name + " • " + instance.packageName)
                .setIcon(Icon.createWithBitmap(icon))
                .setIntent(target)
                .build();
    }

    private static Intent targetIntent(Context context, VirtualInstance instance) {
        // NEW_TASK lets the launcher start it from outside this app's tasks, and CLEAR_TOP brings
        // an existing InstanceShortcutActivity to the top instead of stacking another.
        return new Intent(context, InstanceShortcutActivity.class)
                .setAction("ru.fenranix.clonemanager.action.OPEN_INSTANCE")
                .putExtra("package", instance.packageName)
                .putExtra("user_id", instance.userId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private static String shortcutId(VirtualInstance instance) {
        // For userId 10 and a package name whose hashCode is 12345, the id is "instance.10.12345".
        return "instance." + instance.userId + "." + instance.packageName.hashCode();
    }

    /**
     * Draws the app icon into a square ARGB bitmap of 96 dp; at density 2.0 that is
     * Math.round(192.0f) = 192 pixels per side. It throws if the package is not installed, which
     * request() turns into a failed outcome and updatePinned() ignores.
     */
    private static Bitmap loadIcon(Context context, String packageName) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        Drawable drawable = packageManager.getApplicationInfo(packageName, 0).loadIcon(packageManager);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int size = Math.round(96f * metrics.density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Confirms pinning through a per-request broadcast, with a timed fallback check. */
    @TargetApi(Build.VERSION_CODES.O)
    private static final class PinWatch extends BroadcastReceiver implements Runnable {
        private final Activity activity;
        private final VirtualInstance instance;
        private final Handler main;
        private final ExecutorService executor;
        private final Callback callback;
        /**
         * answered lets finish() act only once, even if both the broadcast and the timed check
         * complete; registered tells finish() whether the receiver still needs unregistering.
         */
        private final AtomicBoolean answered = new AtomicBoolean(false);
        private boolean registered;

        PinWatch(Activity activity, VirtualInstance instance, Handler main,
                 ExecutorService executor, Callback callback) {
            this.activity = activity;
            this.instance = instance;
            this.main = main;
            this.executor = executor;
            this.callback = callback;
        }

        void start(ShortcutInfo shortcut) {
            ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
            if (manager == null || shortcut == null) {
                finish(Outcome.fail(activity.getString(R.string.error_launcher_no_pin)));
                return;
            }
            // The receiver is registered before requestPinShortcut is called, so a confirmation
            // that arrives quickly is not missed.
            try {
                String id = shortcut.getId();
                String action = ACTION_PINNED + "." + id;
                IntentFilter filter = new IntentFilter(action);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From Android 13 an export flag is required; RECEIVER_NOT_EXPORTED limits
                    // delivery to broadcasts from this app.
                    activity.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    activity.registerReceiver(this, filter);
                }
                registered = true;
                // The id's hash is the request code, so each shortcut gets its own PendingIntent,
                // and FLAG_UPDATE_CURRENT replaces an earlier one for the same shortcut; the local
                // variable named callback hides the Callback field only inside this block.
                PendingIntent callback = PendingIntent.getBroadcast(activity, id.hashCode(),
                        new Intent(action).setPackage(activity.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // A false return means the launcher refused the request outright.
                if (!manager.requestPinShortcut(shortcut, callback.getIntentSender())) {
                    finish(Outcome.fail(activity.getString(R.string.error_launcher_rejected)));
                    return;
                }
            } catch (Throwable t) {
                finish(Outcome.fail(activity.getString(
                        R.string.error_shortcut_failed, t.getClass().getSimpleName())));
                return;
            }
            // The fallback is scheduled only after a successful request; if the broadcast wins,
            // finish() removes it from the handler.
            main.postDelayed(this, CONFIRM_TIMEOUT_MS);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any delivery of this shortcut's action counts as confirmation; the intent's contents
            // are not checked.
            finish(Outcome.ok(activity.getString(R.string.message_shortcut_pinned, instance.name)));
        }

        @Override
        public void run() {
            // The pinned query runs on the executor and its answer returns through main; if the
            // receiver has already answered, finish() ignores it.
            executor.execute(() -> {
                boolean confirmed = false;
                try {
                    ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
                    confirmed = manager != null && isPinned(manager, shortcutId(instance));
                } catch (Throwable ignored) {
                }
                boolean pinned = confirmed;
                main.post(() -> finish(pinned
                        ? Outcome.ok(activity.getString(R.string.message_shortcut_pinned, instance.name))
                        : Outcome.blocked(activity.getString(R.string.error_shortcut_not_confirmed))));
            });
        }

        private void finish(Outcome outcome) {
            // compareAndSet lets only the first caller through; later calls return without
            // touching the receiver, the handler or the callback.
            if (!answered.compareAndSet(false, true)) return;
            if (registered) {
                // Unregister failures are ignored so the outcome is still delivered.
                try { activity.unregisterReceiver(this); } catch (Throwable ignored) { }
                registered = false;
            }
            main.removeCallbacks(this);
            if (!activity.isFinishing()) callback.onResult(outcome);
        }
    }
}

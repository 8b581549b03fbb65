/*
 * Builds a recents-card title and icon for the guest app and applies them to each activity the
 * process creates or resumes. install registers lifecycle callbacks once and starts a background
 * thread. On that thread, prepare fills the shared volatile fields label (engine prefix plus app
 * label) and icon (a square bitmap), then posts to the main looper to decorate the latest
 * remembered activity. apply does nothing until both fields are set, so activities seen before
 * prepare finishes are picked up by that final post or by a later resume. Diagnostics go to the
 * log and to SpaceDiagnostics, and the first apply outcome is reported only once.
 */
package ru.fenranix.clonemanager.space;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenvolix.lib.FCore;

import java.lang.ref.WeakReference;

import ru.fenranix.clonemanager.SpaceDiagnostics;

/**
 * Gives every guest activity a task description carrying the clone's own
 * label (with the engine's task prefix) and the guest application's icon,
 * so the recents card shows the clone rather than the host.
 */
public final class GuestTaskDecor {
    private static final String TAG = "CloneManager.Task";
    private static final Object LOCK = new Object();
    /**
     * prepare's thread writes this and apply reads it on the main thread; while it is null, apply
     * returns without touching the task.
     */
    private static volatile Bitmap icon;
    /**
     * Published by prepare before the icon exists, so apply still waits until icon is set as well.
     */
    private static volatile String label;
    /**
     * Set on the first apply success or failure, so each process reports only one such line; apply
     * runs only from main-thread callbacks and a main-looper post.
     */
    private static volatile boolean reported;

    /** Latest activity the callbacks saw, applied once the payload exists. */
    private static volatile WeakReference<Activity> pending =
        new WeakReference<Activity>(null);
    /**
     * Guarded by LOCK: a second install call returns without registering callbacks or starting
     * another thread, even if its arguments differ.
     */
    private static boolean installed;

    private GuestTaskDecor() {
    }

    public static void install(Application app, Context diag,
                               String packageName, int userId) {
        // A null app returns before installed is set, so a later call with a real application
        // still installs.
        if (app == null) {
            return;
        }
        synchronized (LOCK) {
            if (installed) {
                return;
            }
            installed = true;
        }
        // Label and icon are resolved off the calling thread.
        new Thread(() -> prepare(app, diag, packageName, userId),
            "clone-task-decor").start();
        app.registerActivityLifecycleCallbacks(
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle saved) {
                    // Held weakly so prepare's final post can reach an activity that appeared
                    // before the payload was ready, without keeping it alive after it is
                    // destroyed.
                    pending = new WeakReference<Activity>(activity);
                    apply(activity, diag);
                }
                @Override
                public void onActivityResumed(Activity activity) {
                    // Applying again on resume decorates an activity that was created before the
                    // payload existed as soon as it returns to the front.
                    pending = new WeakReference<Activity>(activity);
                    apply(activity, diag);
                }
                @Override public void onActivityPaused(Activity activity) {
                }
                @Override public void onActivityStopped(Activity activity) {
                }
                @Override public void onActivityStarted(Activity activity) {
                }
                @Override public void onActivitySaveInstanceState(
                        Activity activity, Bundle out) {
                }
                @Override public void onActivityDestroyed(Activity activity) {
                }
            });
    }

    private static void prepare(
            Application app, Context diag, String packageName, int userId) {
        // Collects key=value diagnostics from every step below and is reported once at the end,
        // whether or not a step failed.
        StringBuilder sb = new StringBuilder("task decor").append(" package=")
            .append(packageName).append(" user=").append(userId);
        try {
            ApplicationInfo gai = app.getApplicationInfo();
            CharSequence name = null;
            try {
                name = gai.loadLabel(app.getPackageManager());
            } catch (Throwable t) {
                sb.append(" labelError=").append(t.getClass().getSimpleName());
            }
            // A failed or empty label falls back to the package name, so the title is never blank;
            // for example, an empty label yields just packageName.
            if (name == null || name.length() == 0) {
                name = packageName;
            }
            // The engine's per-instance task prefix, prepended to the label.
            String prefix = "";
            try {
                String taskPrefix = FCore.get().getSpaceTaskDescriptionPrefix(
                    userId, packageName, null);
                // A bare "[F<n>]" placeholder is left out of the title.
                if (taskPrefix != null && !isEnginePlaceholder(taskPrefix)) {
                    prefix = taskPrefix;
                }
            } catch (Throwable t) {
                sb.append(" prefixError=")
                    .append(t.getClass().getSimpleName());
            }
            label = prefix + name;
            sb.append(" label=\"").append(label).append('"');

            // Guest and host icons are rendered at this one size, so the sameAs comparison below
            // compares bitmaps of equal dimensions.
            int size = iconSize(app);
            Drawable guest = guestIcon(app, gai, sb);
            Bitmap guestBitmap = render(guest, size);
            // Assigned even when null; a guest without a renderable icon leaves icon null, and
            // apply then never sets a task description.
            icon = guestBitmap;
            sb.append(" icon=")
                .append(guestBitmap == null ? "none"
                    : (guestBitmap.getWidth() + "x" + guestBitmap.getHeight()));
            // The host icon is rendered only for the hostIconMatch diagnostic, which reports
            // whether the guest icon is pixel-identical to the host's; it does not change the icon
            // that is used.
            if (guestBitmap != null) {
                Bitmap host = render(hostIcon(diag, sb), size);
                if (host != null) {
                    sb.append(" hostIconMatch=")
                        .append(guestBitmap.sameAs(host));
                }
            }
        } catch (Throwable t) {
            // The outer catch still lets the report and the main-thread post below run, and
            // apply's null checks cover any fields that were left unset.
            sb.append(" failed=").append(t.getClass().getName())
                .append(':').append(t.getMessage());
        }
        report(diag, sb.toString());
        // Apply to the activity that may have appeared before the payload was ready.
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity pendingActivity = pending.get();
            if (pendingActivity != null) {
                apply(pendingActivity, diag);
            }
        });
    }

    /** The engine's bare "[F<n>]" prefix. */
    private static boolean isEnginePlaceholder(String prefix) {
        // After trim, the trailing \s* can only match empty: "[F12]" gives true, while "[F]" and
        // "[F1]x" give false.
        return prefix.trim().matches("\\[F\\d+\\]\\s*");
    }

    /**
     * The guest's own icon: through its package manager first, then its
     * icon or logo resource. The source used is recorded.
     */
    private static Drawable guestIcon(
            Application app, ApplicationInfo gai, StringBuilder sb) {
        // Sources are tried in order (package manager, then resource id), and the first non-null
        // drawable wins.
        try {
            Drawable d = gai.loadIcon(app.getPackageManager());
            if (d != null) {
                sb.append(" iconFrom=guest-pm");
                return d;
            }
        } catch (Throwable t) {
            sb.append(" guestPmError=")
                .append(t.getClass().getSimpleName());
        }
        // The icon resource is preferred over the logo; 0 means neither is declared, and the
        // resource step is skipped.
        int res = gai.icon != 0 ? gai.icon : gai.logo;
        if (res != 0) {
            try {
                Drawable d = app.getResources().getDrawable(res);
                if (d != null) {
                    sb.append(" iconFrom=guest-resources");
                    return d;
                }
            } catch (Throwable t) {
                sb.append(" guestResError=")
                    .append(t.getClass().getSimpleName());
            }
        }
        sb.append(" iconFrom=none");
        return null;
    }

    /** The host application's own icon, for comparison with the guest's. */
    private static Drawable hostIcon(Context host, StringBuilder sb) {
        try {
            return host.getApplicationInfo().loadIcon(host.getPackageManager());
        } catch (Throwable t) {
            sb.append(" hostIconError=")
                .append(t.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * The launcher's large icon size is capped at 256 and falls back to 128: 192 gives 192, 320
     * gives 256, and 0, a missing service or an exception gives 128.
     */
    private static int iconSize(Context ctx) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(
                Context.ACTIVITY_SERVICE);
            int size = am == null ? 0 : am.getLauncherLargeIconSize();
            if (size > 0) {
                return Math.min(size, 256);
            }
        } catch (Throwable ignored) {
            // The fallback below is used.
        }
        return 128;
    }

    private static Bitmap render(Drawable icon, int size) {
        if (icon == null) {
            return null;
        }
        try {
            // A BitmapDrawable's bitmap is scaled with filtering straight to size×size; any other
            // drawable is drawn onto a fresh ARGB_8888 canvas of that size.
            if (icon instanceof BitmapDrawable) {
                Bitmap raw = ((BitmapDrawable) icon).getBitmap();
                if (raw != null) {
                    return Bitmap.createScaledBitmap(raw, size, size, true);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(
                size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // setBounds changes the passed drawable's bounds; the drawing must follow it so the
            // icon fills the whole bitmap.
            icon.setBounds(0, 0, size, size);
            icon.draw(canvas);
            return bitmap;
        } catch (Throwable t) {
            Log.w(TAG, "Unable to render the clone icon", t);
            return null;
        }
    }

    private static void apply(Activity activity, Context diag) {
        // Each volatile field is read once into a local, so the null check and the constructor use
        // the same values even if prepare writes concurrently.
        String taskLabel = label;
        Bitmap taskIcon = icon;
        if (activity == null || taskLabel == null || taskIcon == null) {
            return;
        }
        try {
            // Keep the task's current primary color only if it is opaque.
            ActivityManager.TaskDescription current =
                currentDescription(activity);
            // 0 means no primary color is chosen here. For example, a current color of 0xFF2196F3
            // is kept, while 0x802196F3 (alpha 128) falls back to 0.
            int color = 0;
            if (current != null && current.getPrimaryColor() != 0) {
                if (Color.alpha(current.getPrimaryColor()) == 255) {
                    color = current.getPrimaryColor();
                }
            }
            activity.setTaskDescription(new ActivityManager.TaskDescription(
                taskLabel, taskIcon, color));
            if (!reported) {
                reported = true;
                report(diag, "task decor applied"
                    + " activity=" + activity.getClass().getName()
                    + " color=" + color);
            }
        } catch (Throwable t) {
            if (!reported) {
                reported = true;
                report(diag, "task decor failed "
                    + t.getClass().getName() + ": " + t.getMessage());
            }
        }
    }

    /** The task description currently set on this activity's task, if any. */
    private static ActivityManager.TaskDescription currentDescription(
            Activity activity) {
        // Finds this activity's own task by id among getAppTasks(). A task whose info cannot be
        // read is skipped, and any other failure yields null.
        try {
            ActivityManager am = (ActivityManager) activity.getSystemService(
                Context.ACTIVITY_SERVICE);
            if (am == null) {
                return null;
            }
            int taskId = activity.getTaskId();
            // A negative task id cannot match any entry, so the lookup returns null without
            // querying the tasks.
            if (taskId < 0) {
                return null;
            }
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                ActivityManager.RecentTaskInfo info;
                try {
                    info = task.getTaskInfo();
                } catch (Throwable t) {
                    continue;
                }
                if (info != null && info.id == taskId) {
                    return info.taskDescription;
                }
            }
        } catch (Throwable ignored) {
            // No description available.
        }
        return null;
    }

    private static void report(Context diag, String line) {
        // Logging comes first, so the line still reaches logcat if the diagnostics append throws.
        Log.i(TAG, line);
        try {
            SpaceDiagnostics.append(diag, line);
        } catch (Throwable ignored) {
        }
    }
}

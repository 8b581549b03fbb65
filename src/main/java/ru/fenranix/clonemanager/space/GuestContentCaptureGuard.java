/*
 * On API 36 and later, this turns off content capture for one activity through that activity's
 * ContentCaptureManager. Each call writes one diagnostic line saying disabled, unavailable or
 * failed, tagged with the stage label and the activity class.
 */
package ru.fenranix.clonemanager.space;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.contentcapture.ContentCaptureManager;

import ru.fenranix.clonemanager.SpaceDiagnostics;

public final class GuestContentCaptureGuard {
    private static final int ANDROID_16_API = 36;

    private GuestContentCaptureGuard() {
    }

    public static void disableForActivity(
            Activity activity,
            Context diagnostics,
            String stage
    ) {
        if (Build.VERSION.SDK_INT < ANDROID_16_API || activity == null) {
            return;
        }
        // A null diagnostics context falls back to the activity, and a null stage is logged as
        // "unknown".
        Context reporter = diagnostics != null ? diagnostics : activity;
        String safeStage = stage != null ? stage : "unknown";
        String activityName = activity.getClass().getName();
        try {
            // A false result means the activity has no ContentCaptureManager service, which is
            // logged as unavailable rather than as a failure.
            if (!Api29Impl.disable(activity)) {
                report(reporter, "content capture api36 unavailable stage="
                        + safeStage + " activity=" + activityName);
                return;
            }
            report(reporter, "content capture api36 disabled stage="
                    + safeStage + " activity=" + activityName);
        } catch (Throwable throwable) {
            // Only the exception class name is logged, not its message.
            report(reporter, "content capture api36 failed stage="
                    + safeStage
                    + " activity="
                    + activityName
                    + " error="
                    + throwable.getClass().getName());
        }
    }

    /**
     * Swallows any failure from the diagnostics log, so reporting can never throw out of
     * disableForActivity.
     */
    private static void report(Context context, String message) {
        try {
            SpaceDiagnostics.append(context, message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * ContentCaptureManager was added in API 29; the platform calls are kept in this nested
     * holder.
     */
    private static final class Api29Impl {
        static boolean disable(Activity activity) {
            ContentCaptureManager manager = activity.getSystemService(
                    ContentCaptureManager.class
            );
            if (manager == null) {
                return false;
            }
            manager.setContentCaptureEnabled(false);
            return true;
        }
    }
}

/*
 * Persists, for each user and guest package, the highest lifecycle stage a guest reached, and
 * hooks a guest Application's activity callbacks to log first events to diagnostics and raise the
 * stage to resumed. mark reads the current record through lastSighting, compares ranks and then
 * overwrites the file, so a stage only moves up until forget erases the record. Readers get a
 * Sighting whose helpers count a zero timestamp as no record at all. The file lives under the
 * guest-liveness folder of the given context's files directory, and each public method catches
 * every Throwable, so callers never see an exception.
 */
package ru.fenranix.clonemanager;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Records the furthest lifecycle stage a guest app reached, as one small file
 * per user and package holding a timestamp and the stage name.
 *
 * <dl>
 *   <dt>{@code starting}</dt>
 *   <dd>the lowest stage.</dd>
 *   <dt>{@code created}</dt>
 *   <dd>the guest was created.</dd>
 *   <dt>{@code resumed}</dt>
 *   <dd>the guest's own activity came to the front.</dd>
 * </dl>
 *
 * <p>A missing or unreadable file reads as a sighting with timestamp 0.
 */
public final class GuestLiveness {

    public static final String STAGE_STARTING = "starting";
    public static final String STAGE_CREATED = "created";
    public static final String STAGE_RESUMED = "resumed";

    private static final String DIRECTORY = "guest-liveness";
    /**
     * Shared result for every missing, empty or unparsable record; its empty stage ranks 0 and its
     * zero timestamp makes both Sighting checks false.
     */
    private static final Sighting NOTHING = new Sighting(0L, "");

    private GuestLiveness() {}

    /**
     * Write the newest stage a guest reached. A stage ranked lower than the
     * one already recorded is ignored.
     */
    public static void mark(Context context, int userId, String packageName, String stage) {
        try {
            File file = fileFor(context, userId, packageName);
            if (file == null) {
                return;
            }
            // Equal ranks pass, so re-marking the same stage refreshes the timestamp; with resumed
            // (3) on file, marking created (2) returns here, while a missing file reads as rank 0
            // and lets any stage through.
            if (rank(stage) < rank(lastSighting(context, userId, packageName).stage)) {
                return; // never walk backwards through a lifecycle
            }
            File parent = file.getParentFile();
            // The guest-liveness folder is created on first use; if it neither exists nor can be
            // made, nothing is written.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return;
            }
            // Written as epoch milliseconds, one space, then the stage, which is the layout
            // lastSighting splits on the first space.
            byte[] payload = (System.currentTimeMillis() + " " + stage).getBytes(StandardCharsets.UTF_8);
            // Opened with append off, so each mark replaces the previous stamp instead of adding a
            // line.
            try (FileOutputStream out = new FileOutputStream(file, false)) {
                out.write(payload);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Watch the guest's activities: log the first creation, resume and early
     * destruction, and mark the guest resumed whenever one of its own
     * activities comes to the front.
     */
    public static void watchActivities(
            final Application application,
            final Context reportSink,
            final String guestPackage,
            final int userId) {
        // Without an Application there is nothing to register on, so no logging or marking
        // happens.
        if (application == null) {
            return;
        }
        try {
            // The flags below belong to this one callback object, so the once-only logging holds
            // per call to watchActivities; reportSink serves both as the diagnostics target and as
            // the context whose files directory holds the stamp.
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                // Each message is logged at most once.
                private boolean announcedCreate;
                private boolean announcedResume;
                private boolean announcedPlaceholder;
                private boolean announcedDeath;

                // Logs the first engine-owned activity and, separately, the first guest-owned
                // activity with its intent and whether it was restored from saved state.
                @Override
                public void onActivityCreated(Activity activity, Bundle addressedHow) {
                    try {
                        String name = activity.getClass().getName();
                        if (isEngineOwned(name)) {
                            // An engine activity, not the guest's own.
                            if (!announcedPlaceholder) {
                                announcedPlaceholder = true;
                                SpaceDiagnostics.append(reportSink,
                                        "engine placeholder activity created package=" + guestPackage
                                                + " user=" + userId + " activity=" + name);
                            }
                            return;
                        }
                        if (!announcedCreate) {
                            announcedCreate = true;
                            SpaceDiagnostics.append(reportSink, "guest activity created package="
                                    + guestPackage + " user=" + userId + " activity=" + name
                                    + " intent=" + describeIntent(activity)
                                    + " restored=" + (addressedHow != null));
                        }
                    } catch (Throwable ignored) {
                    }
                }

                // Only a guest-owned activity marks the stage resumed; it does so on every resume,
                // while the log line is written just once.
                @Override
                public void onActivityResumed(Activity activity) {
                    try {
                        String name = activity.getClass().getName();
                        // This branch sets the same announcedDeath flag that onActivityDestroyed
                        // checks, so once an engine window has been reported, the
                        // destroyed-before-drawn message is no longer written.
                        if (isEngineOwned(name)) {
                            // The window in front belongs to the engine.
                            if (!announcedDeath) {
                                announcedDeath = true;
                                SpaceDiagnostics.append(reportSink,
                                        "guest window belongs to the engine, not the app"
                                                + " package=" + guestPackage + " user=" + userId
                                                + " activity=" + name);
                            }
                            return;
                        }
                        mark(reportSink, userId, guestPackage, STAGE_RESUMED);
                        if (!announcedResume) {
                            announcedResume = true;
                            SpaceDiagnostics.append(reportSink, "guest activity resumed package="
                                    + guestPackage + " user=" + userId + " activity=" + name);
                        }
                    } catch (Throwable ignored) {
                    }
                }

                // Reports the first destruction seen before any guest-owned activity resumed; an
                // engine activity resuming does not set announcedResume, so it still counts as not
                // drawn.
                @Override
                public void onActivityDestroyed(Activity activity) {
                    try {
                        // The guest is gone before any of its activities resumed.
                        if (!announcedResume && !announcedDeath) {
                            announcedDeath = true;// say it once
                            SpaceDiagnostics.append(reportSink,
                                    "guest activity destroyed before it was drawn"
                                            + " package=" + guestPackage + " user=" + userId
                                            + " activity=" + activity.getClass().getName()
                                            + " finishing=" + activity.isFinishing());
                        }
                    } catch (Throwable ignored) {
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle saved) {
                }
            });
        } catch (Throwable ignored) {
            // diagnostics never take the process down with them
        }
    }

    /** True for activity classes in the engine's {@code com.zenvolix.} package. */
    private static boolean isEngineOwned(String className) {
        // A null class name counts as the guest's own.
        return className != null && className.startsWith("com.zenvolix.");
    }

    /**
     * Gives the target class name, or ? when the intent has no component, followed by /action when
     * one is set, for example MainActivity/android.intent.action.MAIN.
     */
    private static String describeIntent(Activity activity) {
        try {
            Intent intent = activity.getIntent();
            if (intent == null) {
                return "none";
            }
            ComponentName component = intent.getComponent();
            String action = intent.getAction();
            return (component == null ? "?" : component.getClassName())
                    + (action == null ? "" : "/" + action);
        } catch (Throwable ignored) {
            return "unreadable";
        }
    }

    /** Last recorded stage, or a sighting with no stage and timestamp 0. */
    public static Sighting lastSighting(Context context, int userId, String packageName) {
        try {
            File file = fileFor(context, userId, packageName);
            if (file == null || !file.isFile()) {
                return NOTHING;
            }
            // A single read of at most 64 bytes is taken; a 13-digit timestamp, a space and the
            // longest stage name fit easily.
            byte[] buffer = new byte[64];
            int read;
            try (FileInputStream in = new FileInputStream(file)) {
                read = in.read(buffer);
            }
            // An empty file, such as one left behind when forget could not delete it, reads as no
            // record.
            if (read <= 0) {
                return NOTHING;
            }
            String text = new String(buffer, 0, read, StandardCharsets.UTF_8).trim();
            int space = text.indexOf(' ');
            // A leading space or no space at all means there is no timestamp field, so the text is
            // rejected.
            if (space <= 0) {
                return NOTHING;
            }
            // A non-numeric timestamp makes parseLong throw, and the catch below turns that into
            // NOTHING as well.
            return new Sighting(Long.parseLong(text.substring(0, space)), text.substring(space + 1).trim());
        } catch (Throwable ignored) {
            return NOTHING;
        }
    }

    /** Erase the stamp; if it cannot be deleted, empty it instead. */
    public static void forget(Context context, int userId, String packageName) {
        try {
            File file = fileFor(context, userId, packageName);
            // Truncating is the fallback when delete fails; lastSighting treats the empty file as
            // no record, so both paths have the same effect.
            if (file != null && file.isFile() && !file.delete()) {
                try (FileOutputStream out = new FileOutputStream(file, false)) {
                    out.write(new byte[0]);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Any stage string other than the three constants, null included, ranks 0, the same as no
     * record.
     */
    private static int rank(String stage) {
        if (STAGE_RESUMED.equals(stage)) {
            return 3;
        }
        if (STAGE_CREATED.equals(stage)) {
            return 2;
        }
        if (STAGE_STARTING.equals(stage)) {
            return 1;
        }
        return 0;
    }

    private static File fileFor(Context context, int userId, String packageName) {
        if (context == null || packageName == null || packageName.isEmpty()) {
            return null;
        }
        File root = context.getFilesDir();
        if (root == null) {
            return null;
        }
        // The path is files/guest-liveness/<userId>_<sanitized package>, for example
        // 10_com.example.app for user 10.
        return new File(new File(root, DIRECTORY), userId + "_" + sanitize(packageName));
    }

    /**
     * Each character other than an ASCII letter, digit, dot or underscore becomes an underscore,
     * so com.example-app turns into com.example_app.
     */
    private static String sanitize(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '.' || c == '_';
            out.append(safe ? c : '_');
        }
        return out.toString();
    }

    /**
     * One decoded record; it is immutable and can be shared between callers.
     */
    public static final class Sighting {
        public final long timestamp;
        public final String stage;

        Sighting(long timestamp, String stage) {
            this.timestamp = timestamp;
            this.stage = stage;
        }

        /** It reached at least the created stage. */
        public boolean guestCreated() {
            // The timestamp test keeps NOTHING and any record with a zero time from counting,
            // whatever its stage.
            return timestamp > 0L && rank(stage) >= rank(STAGE_CREATED);
        }

        /** Its own activity owned the screen. */
        public boolean guestResumed() {
            return timestamp > 0L && rank(stage) >= rank(STAGE_RESUMED);
        }
    }
}

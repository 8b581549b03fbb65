/*
 * Gathers two plain-text sections for the diagnostics report: the recorded exits of this package's
 * processes and a digest of recent logcat output. processExits sends API 30 and newer devices to
 * the nested Api30 helper and gives older ones a one-line notice. Api30.describe writes one line
 * per exit, then appends whatever trace() returns: a TombstoneReader summary for native crashes, a
 * capped copy for ANRs, and nothing for other reasons. logcatTail runs logcat as a child process
 * and feeds its lines to a LogcatDigest under a time budget. Both entry points return errors as
 * text instead of throwing.
 */
package ru.fenranix.clonemanager;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Two kinds of evidence gathered on the device for the diagnostics report.
 *
 * {@link #processExits} is about our own processes: the exit history Android 11 records for this package,
 * with the tombstone of native crashes and the trace of ANRs.
 *
 * {@link #logcatTail} is the newest part of {@code logcat -d}, reduced by {@link LogcatDigest}.
 */
public final class DeviceEvidence {
    /** How many of the newest logcat lines are requested. */
    private static final int MAX_LOG_LINES = 6000;
    /**
     * Wall-clock budget for reading logcat. It is checked only after each line, so a single
     * readLine that blocks can overrun it.
     */
    private static final long LOGCAT_TIMEOUT_MS = 4000;
    /** Lines kept from an ANR trace. */
    private static final int MAX_TRACE_LINES = 200;
    /**
     * Passed as the maxNum argument of getHistoricalProcessExitReasons, so the report lists at
     * most 20 exits.
     */
    private static final int MAX_EXITS = 20;

    private DeviceEvidence() {
    }

    /** Recent recorded exits of this package's processes, each with its trace where one is kept. */
    public static String processExits(Context context) {
        // The API 30 types are used only behind this check, inside Api30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Api30.describe(context);
        }
        return "Process exit history needs Android 11; this device is " + Build.VERSION.RELEASE
                + ".\n";
    }

    /**
     * The newest lines from logcat, summarised by {@link LogcatDigest} rather than pasted raw. Reading stops
     * once {@link #LOGCAT_TIMEOUT_MS} has passed, and the cut is marked in the digest.
     */
    public static String logcatTail() {
        Process process = null;
        try {
            // -d dumps the buffer and exits instead of following it, and -t limits the dump to the
            // newest MAX_LOG_LINES lines. redirectErrorStream merges logcat's own error text into
            // the one stream read below, so that text also reaches the digest.
            process = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t",
                    String.valueOf(MAX_LOG_LINES))
                    .redirectErrorStream(true)
                    .start();
            LogcatDigest digest = new LogcatDigest();
            long deadline = System.currentTimeMillis() + LOGCAT_TIMEOUT_MS;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(),
                    StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    digest.add(line);
                    // The check runs after add, so the line that crosses the deadline is still
                    // kept and the cut marker follows it.
                    if (System.currentTimeMillis() > deadline) {
                        digest.add("--- cut: logcat took longer than " + LOGCAT_TIMEOUT_MS + "ms ---");
                        break;
                    }
                }
            }
            // If the digest reports empty, a hint about logcat visibility is returned in its
            // place.
            return digest.isEmpty() ? "logcat returned nothing. Since Android 4.1 an app sees only"
                    + " its own user id, and on some builds not even that.\n" : digest.describe();
        } catch (Throwable error) {
            return "Unable to read logcat: " + error.getClass().getSimpleName() + ": " + error.getMessage()
                    + "\n";
        } finally {
            // process is still null when start() threw. Otherwise destroy also stops a logcat that
            // was still writing when the loop broke at the deadline.
            if (process != null) {
                process.destroy();
            }
        }
    }

    /** Reads the exit history that exists only from API 30 on. */
    private static final class Api30 {
        /**
         * If an exception is thrown partway, the entries already appended stay and the error line
         * follows them.
         */
        static String describe(Context context) {
            StringBuilder out = new StringBuilder();
            try {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (manager == null) {
                    return "Activity manager unavailable.\n";
                }
                // A null package name selects the caller's own package and pid 0 selects all of
                // its processes.
                List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(null, 0, MAX_EXITS);
                if (exits.isEmpty()) {
                    return "No process exits recorded yet.\n";
                }
                // Locale.US keeps the digits ASCII. Times are shown in the device's default time
                // zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                for (ApplicationExitInfo exit : exits) {
                    // Gives lines such as "... com.example pid=1234 reason=ANR status=0
                    // importance=100 rss=51200KiB", with an optional quoted description.
                    out.append(format.format(new Date(exit.getTimestamp()))).append(' ')
                            .append(exit.getProcessName()).append(" pid=").append(exit.getPid())
                            .append(" reason=").append(reasonName(exit.getReason()))
                            .append(" status=").append(exit.getStatus())
                            .append(" importance=").append(exit.getImportance())
                            .append(" rss=").append(exit.getRss()).append("KiB");
                    String description = exit.getDescription();
                    if (description != null && !description.isEmpty()) {
                        out.append(" description=\"").append(description).append('"');
                    }
                    // trace returns an empty string for most reasons, and then the entry is just
                    // this line.
                    out.append('\n').append(trace(exit));
                }
            } catch (Throwable error) {
                out.append("Unable to read exit history: ").append(error.getClass().getSimpleName())
                        .append(": ").append(error.getMessage()).append('\n');
            }
            return out.toString();
        }

        /**
         * Only REASON_CRASH_NATIVE and REASON_ANR produce text. Every result line is indented four
         * spaces so it reads as part of the exit above it.
         */
        private static String trace(ApplicationExitInfo exit) {
            int reason = exit.getReason();
            if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                try (InputStream stream = exit.getTraceInputStream()) {
                    return TombstoneReader.describe(stream);
                } catch (Throwable error) {
                    return "    tombstone unavailable: " + error.getClass().getSimpleName() + '\n';
                }
            }
            if (reason != ApplicationExitInfo.REASON_ANR) {
                return "";
            }
            StringBuilder out = new StringBuilder();
            try (InputStream stream = exit.getTraceInputStream()) {
                // Null when the system kept no trace for this exit.
                if (stream == null) {
                    return "";
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                String line;
                int kept = 0;
                // readLine runs before the count test, so when the cap is reached one further line
                // is read and dropped.
                while ((line = reader.readLine()) != null && kept < MAX_TRACE_LINES) {
                    out.append("    ").append(line).append('\n');
                    kept++;
                }
                // The marker is added whenever exactly MAX_TRACE_LINES lines were kept, including
                // a trace that had exactly that many.
                if (kept == MAX_TRACE_LINES) {
                    out.append("    --- trace cut at ").append(MAX_TRACE_LINES).append(" lines ---\n");
                }
            } catch (Throwable error) {
                out.append("    trace unavailable: ").append(error.getClass().getSimpleName()).append('\n');
            }
            return out.toString();
        }

        /**
         * Short labels for the known reason codes. Any other value prints as "code N".
         */
        private static String reasonName(int reason) {
            switch (reason) {
                case ApplicationExitInfo.REASON_ANR: return "ANR";
                case ApplicationExitInfo.REASON_CRASH: return "CRASH(java)";
                case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH(native)";
                case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
                case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "RESOURCE_USAGE";
                case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
                case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INIT_FAILURE";
                case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
                case ApplicationExitInfo.REASON_OTHER: return "OTHER";
                case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
                case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
                case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
                case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
                case ApplicationExitInfo.REASON_UNKNOWN: return "UNKNOWN";
                default: return "code " + reason;
            }
        }
    }
}

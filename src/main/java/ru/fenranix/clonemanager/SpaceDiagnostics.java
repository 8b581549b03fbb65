/*
 * Keeps a size-bounded diagnostics log and a session marker in the app's private files directory.
 * beginSession persists a tab-separated id/build/start record that currentSession reads back, and
 * compose stamps every log line with time, pid, uid, build and that session id, which readCurrent
 * and readHistory later use to split the log. Lines arrive either synchronously through append or
 * via appendAsync's bounded queue drained by one daemon thread; both paths end in writeLine under
 * LOCK, which trims the file and flushes lines parked in DEFERRED while no storage or write was
 * available. Launch ids written as guestPid-tagged tokens let launchForPid map a process back to
 * its launch.
 */
package ru.fenranix.clonemanager;

import android.content.Context;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class SpaceDiagnostics {
    private static final String FILE_NAME = "space-diagnostics.log";
    private static final String SESSION_FILE_NAME = "space-diagnostics.session";
    /**
     * Once the file exceeds MAX_BYTES, trimIfOversized keeps roughly the last KEEP_BYTES, so a 300
     * KiB log shrinks to about 128 KiB.
     */
    private static final int MAX_BYTES = 256 * 1024;
    private static final int KEEP_BYTES = 128 * 1024;
    private static final int MAX_DEFERRED = 200;
    /**
     * Guards DEFERRED and every read, trim and append of the log file, so a trim rewrite never
     * interleaves with another write.
     */
    private static final Object LOCK = new Object();
    private static final Object ASYNC_START_LOCK = new Object();
    private static final int MAX_ASYNC = 64;
    private static final int ASYNC_WRITE_ATTEMPTS = 3;
    /**
     * Bounded so appendAsync drops events instead of blocking once 64 lines are waiting for the
     * writer thread.
     */
    private static final ArrayBlockingQueue<PendingLine> ASYNC_LINES =
            new ArrayBlockingQueue<>(MAX_ASYNC);
    private static final AtomicBoolean ASYNC_WRITER_STARTED = new AtomicBoolean();
    /**
     * Distinguishes launches begun in the same millisecond within this process.
     */
    private static final AtomicInteger LAUNCH_SEQUENCE = new AtomicInteger();
    /**
     * ArrayDeque is not thread-safe, so it is only touched while holding LOCK.
     */
    private static final ArrayDeque<String> DEFERRED = new ArrayDeque<>();

    private SpaceDiagnostics() {}

    /**
     * Returns the new Session even when the marker cannot be written, in which case currentSession
     * keeps reporting the previous marker or null.
     */
    public static Session beginSession(Context context) {
        long started = System.currentTimeMillis();
        Session session = new Session(newSessionId(started), buildId(), started);
        File marker = sessionFile(context);
        if (marker == null) return session;
        // Writing to a pid-suffixed temporary file and renaming it means readers never see a
        // half-written record and two processes never share one temp file.
        File temporary = new File(marker.getParentFile(), SESSION_FILE_NAME + ".tmp." + Process.myPid());
        String record = session.id + '\t' + session.buildId + '\t' + session.startedAtMillis + '\n';
        try (FileOutputStream output = new FileOutputStream(temporary, false)) {
            output.write(record.getBytes(StandardCharsets.UTF_8));
            // Syncing before the rename makes the record durable before it replaces the old
            // marker.
            output.getFD().sync();
        } catch (Throwable ignored) {
            temporary.delete();
            return session;
        }
        try {
            // If the rename fails, the marker is overwritten in place as a fallback and the
            // temporary copy is removed.
            if (!temporary.renameTo(marker)) {
                try (FileOutputStream output = new FileOutputStream(marker, false)) {
                    output.write(record.getBytes(StandardCharsets.UTF_8));
                    output.getFD().sync();
                }
                temporary.delete();
            }
        } catch (Throwable ignored) {
            temporary.delete();
        }
        return session;
    }

    /**
     * Returns null for a missing file, a record without exactly three fields, an empty id or
     * build, or a non-numeric start time, which makes parseLong throw into the catch;
     * "a\tb\t100\n" yields Session("a", "b", 100).
     */
    public static Session currentSession(Context context) {
        File marker = sessionFile(context);
        // A null resource in try-with-resources is simply not closed, so both resources may be
        // null here without error.
        try (FileInputStream input = marker == null || !marker.isFile() ? null : new FileInputStream(marker);
             ByteArrayOutputStream output = input == null ? null : new ByteArrayOutputStream()) {
            if (output == null) return null;
            byte[] buffer = new byte[256];
            int count;
            // Reading stops once at least 2048 bytes are collected, bounding memory if the marker
            // is corrupt or huge.
            while ((count = input.read(buffer)) != -1 && output.size() < 2048) {
                output.write(buffer, 0, count);
            }
            String[] fields = new String(output.toByteArray(), StandardCharsets.UTF_8)
                    .trim().split("\\t", -1);
            return fields.length != 3 || fields[0].isEmpty() || fields[1].isEmpty() ? null
                    : new Session(fields[0], fields[1], Long.parseLong(fields[2]));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * With session "s1", a start time of 255 ms and sequence 1, the id is "s1-lff-1"; without a
     * marker the prefix is "nosession".
     */
    public static Launch beginLaunch(Context context, String packageName, int userId) {
        long started = System.currentTimeMillis();
        Session session = currentSession(context);
        String sessionId = session == null ? "nosession" : session.id;
        String id = sessionId + "-l" + Long.toHexString(started)
                + "-" + Integer.toHexString(LAUNCH_SEQUENCE.incrementAndGet());
        // Sanitising the package name keeps it a single key=value token that token() can parse
        // back.
        return new Launch(id, safeToken(packageName), userId, started);
    }

    public static void append(Context context, Launch launch, int pid, String event) {
        if (launch == null) {
            append(context, event);
            return;
        }
        // Field names and order match LaunchEvidence.fields and the tokens launchForPid looks up.
        append(context, "launch=" + launch.id
                + " package=" + launch.packageName
                + " user=" + launch.userId
                + " guestPid=" + pid
                + " launchStarted=" + launch.startedAtMillis
                + ' ' + event);
    }

    /**
     * Without a session marker the whole log, or read's status message, is returned unfiltered.
     */
    public static String readCurrent(Context context) {
        String history = read(context);
        Session session = currentSession(context);
        return session == null ? history : filterCorrelation(history, session, true,
                "No runtime events recorded in current session/build.\n");
    }

    public static String readHistory(Context context) {
        Session session = currentSession(context);
        return session == null
                ? "No separated history: this session predates correlation metadata.\n"
                : filterCorrelation(read(context), session, false,
                        "No historical runtime events recorded.\n");
    }

    /**
     * Every line is scanned and the last match wins, so when a pid is reused the most recent
     * launch is reported; lines missing a field or holding unparsable numbers are skipped.
     * "launch=x package=p user=0 guestPid=42 launchStarted=9" with pid 42 yields LaunchEvidence(x,
     * p, 0, 42, 9).
     */
    public static LaunchEvidence launchForPid(String log, int pid) {
        LaunchEvidence result = null;
        if (log == null || log.isEmpty() || pid <= 0) return result;
        for (String line : log.split("\\n")) {
            String rawPid = token(line, "guestPid");
            if (rawPid == null) continue;
            int guestPid;
            try { guestPid = Integer.parseInt(rawPid); }
            catch (NumberFormatException ignored) { continue; }
            if (guestPid != pid) continue;
            String launch = token(line, "launch");
            String packageName = token(line, "package");
            String rawUser = token(line, "user");
            String rawStarted = token(line, "launchStarted");
            if (launch == null || packageName == null || rawUser == null
                    || rawStarted == null) continue;
            try {
                result = new LaunchEvidence(launch, packageName,
                        Integer.parseInt(rawUser), pid, Long.parseLong(rawStarted));
            } catch (NumberFormatException ignored) {}
        }
        return result;
    }

    /**
     * Returns the whole file as text or a human-readable status message, never null.
     */
    public static String read(Context context) {
        synchronized (LOCK) {
            File log = logFile(context);
            if (log == null)
                return "No runtime log: this process has no private storage.";
            if (!log.isFile()) return "No runtime events recorded.";
            try (FileInputStream input = new FileInputStream(log);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException error) {
                return "Unable to read runtime log: " + error.getMessage();
            }
        }
    }

    /**
     * If the write fails, the already-composed line keeps its timestamp and is parked in DEFERRED
     * for the next successful write.
     */
    public static void append(Context context, String event) {
        String line = compose(context, event, System.currentTimeMillis());
        if (!writeLine(context, line)) {
            synchronized (LOCK) { defer(line); }
        }
    }

    /**
     * The started flag is set only after start() succeeds, so a failed attempt lets a later call
     * retry; the thread is a daemon so it never keeps the process alive.
     */
    public static boolean startAsyncWriter() {
        if (ASYNC_WRITER_STARTED.get()) return true;
        synchronized (ASYNC_START_LOCK) {
            if (ASYNC_WRITER_STARTED.get()) return true;
            try {
                Thread writer = new Thread(new Runnable() {
                    @Override public void run() { runAsyncWriter(); }
                }, "clone-manager-diagnostics");
                writer.setDaemon(true);
                writer.start();
                ASYNC_WRITER_STARTED.set(true);
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * The timestamp is captured when the event is queued; the writer thread
     * composes and persists the line later.
     */
    public static boolean appendAsync(Context context, String event) {
        // Returns false for null input, when no writer thread could be started, or when the queue
        // is full.
        if (context == null || event == null || !startAsyncWriter()) return false;
        try {
            return ASYNC_LINES.offer(
                    new PendingLine(context, event, System.currentTimeMillis()));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void runAsyncWriter() {
        while (true) {
            try {
                // Blocks until an event is queued; the line is composed here, but with the
                // timestamp captured at queue time.
                PendingLine pending = ASYNC_LINES.take();
                String line = compose(pending.context, pending.event, pending.createdAtMillis);
                boolean written = false;
                for (int attempt = 0;
                        attempt < ASYNC_WRITE_ATTEMPTS && !written; attempt++) {
                    written = writeLine(pending.context, line);
                    // Sleeps 25 ms then 50 ms between the three attempts, with no sleep after the
                    // last.
                    if (!written && attempt + 1 < ASYNC_WRITE_ATTEMPTS) {
                        try {
                            Thread.sleep(25L * (attempt + 1));
                        } catch (InterruptedException ignored) {}
                    }
                }
                if (!written) synchronized (LOCK) { defer(line); }
            } catch (Throwable ignored) {
                // The writer has no caller; never let a diagnostic defect stop it.
            }
        }
    }

    /**
     * Returns true when no storage exists because the line is then kept in DEFERRED rather than
     * lost; false tells the caller to defer it.
     */
    private static boolean writeLine(Context context, String line) {
        synchronized (LOCK) {
            File log = logFile(context);
            if (log == null) { defer(line); return true; }
            // Trimming before appending keeps deferred and new lines in the retained tail.
            trimIfOversized(log);
            // The count is taken before writing so only lines flushed here are removed afterwards.
            int pending = DEFERRED.size();
            try (FileWriter writer = new FileWriter(log, true)) {
                if (pending > 0) {
                    writer.write(compose(context,
                            "lines below were composed before this process had private storage; "
                                    + "their own timestamps are the real ones",
                            System.currentTimeMillis()));
                    for (String deferredLine : DEFERRED) writer.write(deferredLine);
                }
                writer.write(line);
            } catch (IOException | RuntimeException error) {
                return false;
            }
            // Deferred lines are dropped only after the whole write succeeded, so a failure leaves
            // them queued.
            for (int index = 0; index < pending; index++) DEFERRED.removeFirst();
            return true;
        }
    }

    /**
     * Caller must hold LOCK; at 200 entries the oldest line is discarded to make room.
     */
    private static void defer(String line) {
        if (DEFERRED.size() >= MAX_DEFERRED) DEFERRED.removeFirst();
        DEFERRED.addLast(line);
    }

    private static String compose(Context context, String event, long timestamp) {
        Session session = currentSession(context);
        // An event stamped before the current session started, such as one queued earlier, is
        // labelled "none" instead of the newer session.
        if (session != null && timestamp < session.startedAtMillis) session = null;
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class between the
        // caller and writer threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timestamp))
                + " pid=" + Process.myPid()
                + " uid=" + Process.myUid()
                + " build=" + buildId()
                + " session=" + (session == null ? "none" : session.id)
                + ' ' + event + '\n';
    }

    public static final class Session {
        public final String id;
        public final String buildId;
        public final long startedAtMillis;
        Session(String id, String buildId, long startedAtMillis) {
            this.id = id;
            this.buildId = buildId;
            this.startedAtMillis = startedAtMillis;
        }
        public String describe() {
            return "build=" + buildId + " session=" + id + " started=" + startedAtMillis;
        }
    }

    public static final class Launch {
        public final String id;
        public final String packageName;
        public final int userId;
        public final long startedAtMillis;
        Launch(String id, String packageName, int userId, long startedAtMillis) {
            this.id = id;
            this.packageName = packageName;
            this.userId = userId;
            this.startedAtMillis = startedAtMillis;
        }
    }

    public static final class LaunchEvidence {
        public final String launchId;
        public final String packageName;
        public final int userId;
        public final int pid;
        public final long startedAtMillis;
        LaunchEvidence(String launchId, String packageName, int userId, int pid,
                long startedAtMillis) {
            this.launchId = launchId;
            this.packageName = packageName;
            this.userId = userId;
            this.pid = pid;
            this.startedAtMillis = startedAtMillis;
        }
        /**
         * Produces the same key=value layout that append writes for a launch.
         */
        public String fields() {
            return "launch=" + launchId + " package=" + packageName + " user=" + userId
                    + " guestPid=" + pid + " launchStarted=" + startedAtMillis;
        }
    }

    /**
     * Holds the Context until the writer thread processes the event.
     */
    private static final class PendingLine {
        final Context context;
        final String event;
        final long createdAtMillis;
        PendingLine(Context context, String event, long createdAtMillis) {
            this.context = context;
            this.event = event;
            this.createdAtMillis = createdAtMillis;
        }
    }

    /**
     * Looked up by reflection and sanitised; any failure, including a missing class or field,
     * yields "unknown-0".
     */
    private static String buildId() {
        try {
            Class<?> buildConfig = Class.forName("ru.fenranix.clonemanager.BuildConfig");
            return safeToken(String.valueOf(buildConfig.getField("VERSION_NAME").get(null)))
                    + "-" + String.valueOf(buildConfig.getField("VERSION_CODE").get(null));
        } catch (Throwable ignored) {
            return "unknown-0";
        }
    }

    /**
     * Hex of the start millis, the pid and nanoTime, so sessions started in the same millisecond
     * by different processes still differ.
     */
    private static String newSessionId(long started) {
        return Long.toHexString(started) + "-" + Integer.toHexString(Process.myPid())
                + "-" + Long.toHexString(System.nanoTime());
    }

    /**
     * Whitespace and '=' would break token() parsing, so both become '_': "a b=c" becomes "a_b_c",
     * and null or empty becomes "unknown".
     */
    private static String safeToken(String value) {
        if (value == null || value.isEmpty()) return "unknown";
        StringBuilder sanitized = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isWhitespace(character) || character == '=') character = '_';
            sanitized.append(character);
        }
        return sanitized.toString();
    }

    /**
     * With current true it keeps lines whose session and build both match the marker; with false
     * it keeps the rest, returning the given empty message if nothing is kept.
     */
    private static String filterCorrelation(String log, Session session, boolean current,
                                            String empty) {
        // The surrounding spaces force an exact match, so session "ab" does not match a line
        // carrying "session=abc".
        String sessionField = " session=" + session.id + ' ';
        String buildField = " build=" + session.buildId + ' ';
        StringBuilder filtered = new StringBuilder(log == null ? 0 : log.length());
        if (log == null) return empty;
        Boolean lineIsCurrent = null;
        for (String line : log.split("\\n", -1)) {
            if (line.isEmpty()) {
                continue;
            }
            // Only a line carrying both fields resets the classification; e.g. a trim header
            // before any stamped line counts as history.
            if (line.indexOf(" session=") >= 0 && line.indexOf(" build=") >= 0) {
                lineIsCurrent = line.indexOf(sessionField) >= 0 && line.indexOf(buildField) >= 0;
            }
            // A line without session/build fields inherits the classification of the
            // preceding line; lines before any such fields count as history.
            boolean belongsToCurrent = Boolean.TRUE.equals(lineIsCurrent);
            if (belongsToCurrent == current) filtered.append(line).append('\n');
        }
        return filtered.length() == 0 ? empty : filtered.toString();
    }

    /**
     * Finds name= only at the start of the line or after whitespace and returns the value up to
     * the next whitespace, or null when absent or empty.
     */
    private static String token(String line, String name) {
        String needle = name + '=';
        int index = line.indexOf(needle);
        // Looking up "user" in "xuser=1 user=2" skips index 1 because 'x' precedes it and returns
        // "2".
        while (index >= 0 && index != 0
                && !Character.isWhitespace(line.charAt(index - 1))) {
            index = line.indexOf(needle, index + 1);
        }
        if (index < 0) return null;
        int start = index + needle.length();
        int end = start;
        while (end < line.length() && !Character.isWhitespace(line.charAt(end))) end++;
        return start == end ? null : line.substring(start, end);
    }

    /**
     * Creates the files directory when it is absent and returns null when it cannot, or when the
     * context throws.
     */
    private static File sessionFile(Context context) {
        if (context == null) return null;
        try {
            File directory = context.getFilesDir();
            if (directory == null) return null;
            if (!directory.isDirectory() && !directory.mkdirs()) return null;
            return new File(directory, SESSION_FILE_NAME);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static File logFile(Context context) {
        if (context == null) return null;
        try {
            File directory = context.getFilesDir();
            if (directory == null) return null;
            if (!directory.isDirectory() && !directory.mkdirs()) return null;
            return new File(directory, FILE_NAME);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Skips to the first newline in the kept tail so no partial line survives, then rewrites the
     * file as a header plus that tail; any I/O error leaves the log untouched.
     */
    private static void trimIfOversized(File log) {
        try {
            if (!log.isFile() || log.length() <= MAX_BYTES) return;
            byte[] tail = new byte[KEEP_BYTES];
            int read;
            try (FileInputStream input = new FileInputStream(log)) {
                long skip = log.length() - KEEP_BYTES;
                // skip may move fewer bytes than asked, so it is repeated until the target offset
                // or no progress.
                while (skip > 0) {
                    long skipped = input.skip(skip);
                    if (skipped <= 0) break;
                    skip -= skipped;
                }
                read = readFully(input, tail);
            }
            int offset = 0;
            while (offset < read && tail[offset] != '\n') offset++;
            // Steps past the newline itself; if the tail has no newline, offset equals read and no
            // tail bytes are written.
            if (offset < read) offset++;
            try (FileOutputStream output = new FileOutputStream(log, false)) {
                output.write(("--- older entries dropped, log trimmed to "
                        + (KEEP_BYTES / 1024) + " KiB ---\n").getBytes(StandardCharsets.UTF_8));
                output.write(tail, offset, read - offset);
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * A single read may return fewer bytes than requested, so this loops until the buffer is full
     * or end of file and returns the count actually read.
     */
    private static int readFully(FileInputStream input, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int read = input.read(buffer, total, buffer.length - total);
            if (read == -1) break;
            total += read;
        }
        return total;
    }
}

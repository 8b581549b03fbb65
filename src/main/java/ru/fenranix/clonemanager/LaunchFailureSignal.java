/*
 * Stores and reads small failure records in the app's private files directory, one file per
 * process id. record writes the calling process's line and syncs it to disk; read parses a file
 * back into an Event, rejecting oversized, malformed or wrongly named files; clear reads every
 * record and deletes those for one package and user. The text fields are passed through token
 * before writing, so a tab can never end up inside one.
 */
package ru.fenranix.clonemanager;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Per-process launch-failure records kept in the app's private files
 * directory: one file per pid, holding one tab-separated line of time, pid,
 * user, package, process name and failure kind.
 */
public final class LaunchFailureSignal {

    public static final String KIND_JAVA_FATAL = "java-fatal";
    public static final String FILE_PREFIX = "launch-failure.";

    /**
     * Upper bound on what read accepts, in bytes.
     */
    private static final int MAX_BYTES = 2048;

    private LaunchFailureSignal() {}

    /** Replace this pid's failure record. */
    public static void record(
            Context context,
            String packageName,
            String processName,
            int userId,
            String kind
    ) {
        if (context == null || packageName == null || processName == null || kind == null) {
            return;
        }
        try {
            File directory = context.getFilesDir();
            if (directory == null) {
                return;
            }
            // A files directory that is missing and cannot be created makes record return without
            // writing.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return;
            }
            int pid = android.os.Process.myPid();
            // Named by pid, so a later failure in the same process id replaces the earlier record.
            File finalFile = new File(directory, FILE_PREFIX + pid);
            String line = System.currentTimeMillis() + "\t"
                    + pid + "\t"
                    + userId + "\t"
                    + token(packageName) + "\t"
                    + token(processName) + "\t"
                    + token(kind) + "\n";
            try (FileOutputStream output = new FileOutputStream(finalFile, false)) {
                output.write(line.getBytes(StandardCharsets.UTF_8));
                // Forcing the bytes to disk before closing helps the record survive if the process
                // dies right after writing.
                output.getFD().sync();
            }
        } catch (Throwable ignored) {
            // Failing to write the record must not fail the caller.
        }
    }

    /** Delete every record for one package and user. */
    public static void clear(Context context, String packageName, int userId) {
        if (context == null || packageName == null) {
            return;
        }
        try {
            File directory = context.getFilesDir();
            File[] files = directory == null ? null : directory.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                // Only files with the launch-failure prefix are read, so other files in the
                // directory are never deleted.
                if (file == null || !isSignalName(file.getName())) {
                    continue;
                }
                Event event = read(file);
                // Records that cannot be parsed give a null event and are left in place.
                if (event != null
                        && userId == event.userId
                        && packageName.equals(event.packageName)) {
                    file.delete();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static boolean isSignalName(String name) {
        return name != null && name.startsWith(FILE_PREFIX);
    }

    public static Event read(File file) {
        if (file == null || !file.isFile() || !isSignalName(file.getName())) {
            return null;
        }
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] buffered = new byte[256];
            int read;
            // The size test runs before each write, so up to one extra 256-byte chunk can arrive
            // past 2048 before the check below rejects the file.
            while ((read = input.read(buffered)) != -1 && buffer.size() <= MAX_BYTES) {
                buffer.write(buffered, 0, read);
            }
            if (buffer.size() > MAX_BYTES) {
                return null;
            }
            // trim drops the trailing newline that record writes.
            String raw = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
            // A limit of -1 keeps trailing empty fields, so a line ending in an empty kind still
            // has six fields and is not cut short.
            String[] fields = raw.split("\\t", -1);
            if (fields.length != 6) {
                return null;
            }
            // A non-numeric time, pid or user makes the parse throw, and the catch returns null.
            return new Event(
                    Long.parseLong(fields[0]),
                    Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]),
                    fields[3],
                    fields[4],
                    fields[5]
            );
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String token(String value) {
        StringBuilder safe = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // Tabs, newlines and every other whitespace character become underscores, so "my app"
            // becomes "my_app" and the line keeps exactly six fields.
            if (character == '\t'
                    || character == '\n'
                    || character == '\r'
                    || Character.isWhitespace(character)) {
                character = '_';
            }
            safe.append(character);
        }
        return safe.toString();
    }

    public static final class Event {
        public final long atMillis;
        public final int pid;
        public final int userId;
        public final String packageName;
        public final String processName;
        public final String kind;

        Event(
                long atMillis,
                int pid,
                int userId,
                String packageName,
                String processName,
                String kind
        ) {
            this.atMillis = atMillis;
            this.pid = pid;
            this.userId = userId;
            this.packageName = packageName;
            this.processName = processName;
            this.kind = kind;
        }

        /** True when the failing process is the package's main process. */
        public boolean isMainProcess() {
            // On Android the main process is by default named after its package, so a match means
            // the failure was in that process.
            return packageName != null && packageName.equals(processName);
        }
    }
}

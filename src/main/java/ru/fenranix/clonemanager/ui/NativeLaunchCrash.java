/*
 * Turns a native crash report file into a crash event, but only when the process named by the file
 * name matches the expected process and also the process in the file's header. `read` first
 * filters on the file name: it needs the native suffix and a "__" separator, and it takes the
 * process from the text after the last "__". It then scans a bounded prefix of the file for a
 * "pid:" value and a ">>> ... <<<" header. Any mismatch, missing value or read failure gives null
 * rather than an exception.
 */
package ru.fenranix.clonemanager.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class NativeLaunchCrash {
    private static final String NATIVE_SUFFIX = ".native.xcrash";
    /**
     * These two caps bound the scan, so a large report is never read in full. Reading stops at
     * whichever cap is reached first.
     */
    private static final int MAX_LINES = 96;
    private static final int MAX_CHARS = 16 * 1024;

    static final class Event {
        final int pid;
        final String processName;
        final long atMillis;

        Event(int pid, String processName, long atMillis) {
            this.pid = pid;
            this.processName = processName;
            this.atMillis = atMillis;
        }
    }

    private NativeLaunchCrash() {}

    static boolean isNativeName(String name) {
        // A name qualifies only if it carries both the suffix and a "__" separator, because
        // `processFromName` needs the separator to find the process name.
        return name != null && name.endsWith(NATIVE_SUFFIX) && name.contains("__");
    }

    static Event read(File file, String expectedProcessName) {
        if (file == null || expectedProcessName == null || expectedProcessName.isEmpty()
                || !file.isFile() || !isNativeName(file.getName())) {
            return null;
        }
        String processName = processFromName(file.getName());
        if (!expectedProcessName.equals(processName)) {
            return null;
        }
        int pid = -1;
        String header = null;
        int charsRead = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            // `charsRead` adds one per line for the line break that `readLine` strips. The cap
            // therefore approximates characters consumed, not bytes.
            for (int line = 0; line < MAX_LINES && charsRead < MAX_CHARS; line++) {
                String value = reader.readLine();
                if (value == null) break;
                charsRead += value.length() + 1;
                String trimmed = value.trim();
                // Only the first positive pid is kept, and later "pid:" lines are ignored.
                if (pid <= 0 && trimmed.startsWith("pid:")) {
                    pid = parsePid(trimmed);
                }
                if (header == null) {
                    header = processFromHeader(trimmed);
                }
                // The scan stops as soon as both values are found, so a typical report reads only
                // its first few lines.
                if (pid > 0 && header != null) break;
            }
        } catch (Throwable ignored) {
            return null;
        }
        // The header must equal the expected name and the name taken from the file name, so a
        // renamed or mismatched file is rejected.
        if (pid <= 0 || !expectedProcessName.equals(header) || !processName.equals(header)) {
            return null;
        }
        // The event time is the file's last-modified time, not a time read from the report.
        return new Event(pid, header, file.lastModified());
    }

    private static String processFromName(String name) {
        // For "x__com.foo.native.xcrash", the last "__" is at index 1, so start is 3 and end is
        // length minus 14, which yields "com.foo". A name with nothing between "__" and the suffix
        // yields null.
        int first = name.lastIndexOf("__");
        if (first < 0) return null;
        int start = first + 2;
        int end = name.length() - NATIVE_SUFFIX.length();
        return end > start ? name.substring(start, end) : null;
    }

    /**
     * For "pid: 1234, tid: 1234", whitespace after "pid:" is skipped and the digits run up to the
     * comma, which gives 1234.
     */
    private static int parsePid(String value) {
        int index = value.indexOf("pid:");
        if (index < 0) return -1;
        index += 4;
        while (index < value.length() && Character.isWhitespace(value.charAt(index))) index++;
        int end = index;
        while (end < value.length() && Character.isDigit(value.charAt(end))) end++;
        // No digits after "pid:" gives -1. A digit run too large for an int makes `parseInt`
        // throw, which also gives -1.
        if (end == index) return -1;
        try {
            return Integer.parseInt(value.substring(index, end));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static String processFromHeader(String value) {
        // For ">>> com.foo <<<", the text between the markers is trimmed to "com.foo". A missing
        // marker or blank text gives null.
        int start = value.indexOf(">>>");
        if (start < 0) return null;
        start += 3;
        int end = value.indexOf("<<<", start);
        if (end < 0) return null;
        String process = value.substring(start, end).trim();
        return process.isEmpty() ? null : process;
    }
}

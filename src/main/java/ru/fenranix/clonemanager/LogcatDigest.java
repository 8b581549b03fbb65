package ru.fenranix.clonemanager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the part of a logcat capture that a diagnosis depends on: the last lines,
 * every line carrying a recognised marker, and the stack printed under such a line
 * by the same process.
 *
 * <p>Everything kept is bounded: the tail by length, the marked lines by count,
 * and the stacks both per stack and in total.
 */
public final class LogcatDigest {

    /** Most lines kept from a single stack. */
    static final int MAX_STACK_LINES = 60;

    /** Most stack lines kept across the whole capture. */
    static final int MAX_STACK_LINES_TOTAL = 200;

    /** Most marked lines kept. */
    static final int MAX_MARKED_LINES = 300;

    /** Length of the tail kept regardless of content. */
    static final int MAX_TAIL_LINES = 1500;

    /**
     * Matched as case-sensitive substrings anywhere in the line, header included; the first hit is
     * enough.
     */
    private static final String[] MARKERS = {
            "FActivityThread",
            "FIManager",
            "FCore",
            "FServer",
            "FSystemProvider",
            "FIContentProvider",
            "clearSettings",
            "And Replace:",
            "doesn't match source uid",
            "Calling uid:",
            "SecurityException",
            "Fatal signal",
            "SIGILL",
            "crash_dump",
            "tombstone",
            "backtrace:",
            "AndroidRuntime",
            "FATAL EXCEPTION",
            "ExceptionInInitializerError",
            "beginning of crash",
            "permission checker api36"
    };

    /** Where the timestamp of a threaded-format line ends. */
    private static final int HEADER_END = 18;

    /**
     * Holds the newest MAX_TAIL_LINES lines. The oldest is dropped before a new one is added, so
     * it never exceeds the cap.
     */
    private final ArrayDeque<String> tail = new ArrayDeque<>();
    /**
     * Holds marked lines in arrival order, each followed by its kept stack lines. Stack lines do
     * not count against MAX_MARKED_LINES, so this holds at most 300 + 200 lines.
     */
    private final List<String> marked = new ArrayList<>();
    /**
     * The *Seen counters count every line offered and the *Kept counters count what was stored.
     * describe() shows both when they differ.
     */
    private int seen;
    private int markedSeen;
    private int markedKept;
    private int stackSeen;
    private int stackKept;
    private int stackLinesOfThisStack;

    /** The origin of the last marked line, while its stack continues. */
    private String stackOrigin;

    /**
     * Null lines are ignored and not counted. Every other line enters the tail, marked or not.
     */
    public void add(String line) {
        if (line == null) {
            return;
        }
        seen++;
        if (tail.size() == MAX_TAIL_LINES) {
            tail.removeFirst();
        }
        tail.addLast(line);
        if (isMarked(line)) {
            markedSeen++;
            // A marked line always opens a new stack and resets the per-stack count. This holds
            // even past the marked-line cap or in the middle of another stack.
            stackOrigin = originOf(line);
            stackLinesOfThisStack = 0;
            if (markedKept < MAX_MARKED_LINES) {
                markedKept++;
                marked.add(line);
            }
            return;
        }
        if (stackOrigin == null) {
            return;
        }
        // Lines from other processes are skipped without ending the stack.
        if (!stackOrigin.equals(originOf(line))) {
            return;
        }
        // A same-origin line that is not a frame ends the stack. Later frames are ignored until
        // the next marked line.
        if (!continuesAStack(messageOf(line))) {
            stackOrigin = null;
            return;
        }
        // Frames over either limit are still counted and do not end the stack, so stackSeen shows
        // how much was dropped.
        stackSeen++;
        stackLinesOfThisStack++;
        if (stackLinesOfThisStack > MAX_STACK_LINES || stackKept == MAX_STACK_LINES_TOTAL) {
            return;
        }
        stackKept++;
        marked.add(line);
    }

    public static boolean isMarked(String line) {
        if (line == null || line.isEmpty()) {
            return false;
        }
        for (String marker : MARKERS) {
            if (line.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a message looks like part of a Java stack trace or a native backtrace.
     */
    static boolean continuesAStack(String message) {
        if (message == null) {
            return false;
        }
        // Strip removes the tab in front of Java frames, so "\tat a.B.c(B.java:5)" is tested as
        // "at a.B.c(B.java:5)".
        String trimmed = message.strip();
        if (trimmed.isEmpty()) {
            return false;
        }
        if (trimmed.startsWith("at ")) {
            return true;
        }
        if (trimmed.startsWith("Caused by:")) {
            return true;
        }
        if (trimmed.startsWith("Suppressed:")) {
            return true;
        }
        // What a deep Java stack is abbreviated to.
        if (trimmed.startsWith("... ") && trimmed.endsWith("more")) {
            return true;
        }
        // Native backtrace frames: #00, #01, ...
        return trimmed.length() > 2 && trimmed.charAt(0) == '#' && Character.isDigit(trimmed.charAt(1));
    }

    /**
     * The header fields between the timestamp and the message, with runs of
     * whitespace collapsed to one space; empty when the line is not in the
     * threaded format.
     */
    static String originOf(String line) {
        // "01-02 03:04:05.678  1234  1250 E AndroidRuntime: boom" gives "1234 1250 E
        // AndroidRuntime". A stack line must therefore share pid, tid, level and tag with its
        // marked line.
        int messageStart = messageStart(line);
        if (messageStart < 0) {
            // All unformatted lines share this empty origin. Stacks in a capture without headers
            // are still followed, with the whole line tested as the message.
            return "";
        }
        StringBuilder origin = new StringBuilder(32);
        boolean pendingSpace = false;
        // Stops before the ": " separator. Trailing whitespace never reaches the result because a
        // pending space is only written before a later character.
        for (int i = HEADER_END; i < messageStart - 2; i++) {
            char c = line.charAt(i);
            if (c == ' ' || c == '\t') {
                pendingSpace = true;
                continue;
            }
            if (pendingSpace && origin.length() > 0) {
                origin.append(' ');
            }
            origin.append(c);
            pendingSpace = false;
        }
        return origin.toString();
    }

    /** The message of a threaded-format line, or the whole line when it is not one. */
    static String messageOf(String line) {
        int messageStart = messageStart(line);
        return messageStart >= 0 ? line.substring(messageStart) : line;
    }

    /**
     * Where the threaded format's message begins: after the first {@code ": "}
     * following the timestamp, or -1 when the line is not in that format.
     */
    private static int messageStart(String line) {
        // A line needs the 18-character "MM-DD HH:MM:SS.mmm" timestamp plus more than 4 further
        // characters. Anything shorter is treated as unformatted.
        if (line == null || line.length() <= HEADER_END + 4) {
            return -1;
        }
        // Only the separator positions are checked, not the digits.
        if (line.charAt(2) != '-' || line.charAt(5) != ' ' || line.charAt(8) != ':'
                || line.charAt(11) != ':' || line.charAt(14) != '.') {
            return -1;
        }
        int separator = line.indexOf(": ", HEADER_END);
        return separator < 0 ? -1 : separator + 2;
    }

    public int seen() {
        return seen;
    }

    public boolean isEmpty() {
        // True only when no non-null line was ever added. Empty strings count as lines.
        return seen == 0;
    }

    public String describe() {
        StringBuilder out = new StringBuilder(64 * 1024);
        // Example: "--- lines kept regardless of age: 300 of 412, earliest kept, with 200 of 350
        // stack lines (of 9000 scanned) ---". Once the cap is reached, later marked lines are
        // dropped, so the first ones survive.
        out.append("--- lines kept regardless of age: ")
                .append(markedKept)
                .append(markedSeen > markedKept ? " of " + markedSeen + ", earliest kept" : "");
        if (stackKept > 0) {
            out.append(", with ").append(stackKept)
                    .append(stackSeen > stackKept ? " of " + stackSeen : "")
                    .append(" stack lines");
        }
        out.append(" (of ").append(seen).append(" scanned) ---\n");
        if (marked.isEmpty()) {
            out.append("(none: the engine and the platform said nothing this report knows how to recognise)\n");
        }
        for (String line : marked) {
            out.append(line).append('\n');
        }
        out.append("--- last ")
                .append(tail.size())
                .append(" lines ---\n");
        // A marked line that is still within the tail appears in both sections.
        for (String line : tail) {
            out.append(line).append('\n');
        }
        return out.toString();
    }
}

/*
 * Reads at most about a megabyte from the stream and tries to decode it as a tombstone protobuf
 * with the nested Message reader. If decoding throws any RuntimeException, the same bytes are
 * split as UTF-8 text instead. tombstone() makes one pass over the top-level fields, collecting
 * scalars, the rendered signal, causes and the byte ranges of thread-map entries. A second pass
 * over those ranges prints only the thread whose key equals the crashing tid. describe() then
 * drops blank lines, indents the rest and stops at MAX_LINES with a cut marker.
 */
package ru.fenranix.clonemanager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the native-crash trace of an ApplicationExitInfo (Android's tombstone protobuf,
 * debuggerd's tombstone.proto) into short text lines indented by four spaces: signal and pid
 * first, then the cause, abort message and the crashing thread's frames. Bytes that are not a
 * tombstone are shown as plain text. Output is bounded.
 */
public final class TombstoneReader {
    /**
     * The size check runs before each read, and the last chunk is written whole, so the buffer can
     * end up to 8191 bytes past this limit.
     */
    private static final int MAX_BYTES = 1024 * 1024;
    private static final int MAX_LINES = 200;
    /**
     * Later frame fields of the crashing thread are still stepped over by next(), but they are not
     * decoded or printed.
     */
    private static final int MAX_FRAMES = 64;

    private TombstoneReader() {
    }

    /**
     * Returns "" for a null stream, and the stream is not closed here. An IOException from read()
     * propagates; only failures while decoding switch to the text fallback.
     */
    public static String describe(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while (buffer.size() < MAX_BYTES && (count = stream.read(chunk)) != -1) {
            buffer.write(chunk, 0, count);
        }
        byte[] bytes = buffer.toByteArray();
        List<String> lines;
        // Any RuntimeException counts as "not a protobuf": IllegalArgumentException from Message
        // on malformed wire data, and the "not a tombstone" one thrown when neither a signal nor a
        // pid was found.
        try {
            lines = tombstone(bytes);
        } catch (RuntimeException notProtobuf) {
            lines = new ArrayList<>();
            // Splitting on \n and then trimming also strips a trailing \r, so CRLF text gives
            // clean lines; blank lines are skipped later.
            for (String line : new String(bytes, StandardCharsets.UTF_8).split("\\n")) {
                lines.add(line.trim());
            }
        }
        StringBuilder out = new StringBuilder();
        int written = 0;
        for (String line : lines) {
            if (line.isEmpty()) continue;
            if (written++ == MAX_LINES) {
                out.append("    --- trace cut ---\n");
                break;
            }
            out.append("    ").append(line).append('\n');
        }
        return out.toString();
    }

    /**
     * Throws IllegalArgumentException when the top level carries neither a signal nor a non-zero
     * pid, so data that decodes as wire fields but lacks both is shown as text by describe().
     */
    private static List<String> tombstone(byte[] bytes) {
        Message top = new Message(bytes, 0, bytes.length);
        long pid = 0;
        long tid = 0;
        long uid = 0;
        StringBuilder command = new StringBuilder();
        String signal = null;
        String abort = null;
        List<String> causes = new ArrayList<>();
        List<int[]> threads = new ArrayList<>();
        // Only the field numbers in the switch are used; every other field, of any supported wire
        // type, is consumed by next() and ignored. A repeated scalar keeps its last value.
        while (top.next()) {
            switch (top.field) {
                case 5: pid = top.varint; break;
                case 6: tid = top.varint; break;
                case 7: uid = top.varint; break;
                // Each field-9 string is one argument, joined by single spaces: arguments "app"
                // and "--x" give "cmdline: app --x".
                case 9: command.append(command.length() == 0 ? "" : " ").append(top.string()); break;
                // The signal submessage is rendered to a string at once, and a later field 10
                // replaces an earlier one.
                case 10: signal = signal(top.message()); break;
                case 14: abort = top.string(); break;
                case 15: {
                    Message cause = top.message();
                    while (cause.next()) if (cause.field == 1) causes.add(cause.string());
                    break;
                }
                // Thread entries are kept only as byte ranges, because tid is not certain until
                // the whole top level has been read. They are decoded in the second pass below.
                case 16: threads.add(new int[]{top.start, top.end}); break;
                default: break;
            }
        }
        if (signal == null && pid == 0) {
            throw new IllegalArgumentException("not a tombstone");
        }
        List<String> lines = new ArrayList<>();
        // Always the first line, with zeros for pid, tid or uid that were absent, e.g. "signal 11
        // (SIGSEGV), code 1 (SEGV_MAPERR) pid=120 tid=123 uid=10200".
        lines.add("signal " + (signal == null ? "unknown" : signal) + " pid=" + pid + " tid=" + tid + " uid=" + uid);
        if (command.length() > 0) lines.add("cmdline: " + command);
        for (String cause : causes) lines.add("cause: " + cause);
        if (abort != null && !abort.isEmpty()) lines.add("abort: " + abort);
        for (int[] range : threads) {
            Message entry = new Message(bytes, range[0], range[1]);
            // Each entry is a map entry with the key in field 1 and the thread in field 2. Every
            // entry whose key equals tid is printed, so duplicates print twice.
            long key = -1;
            Message thread = null;
            while (entry.next()) {
                if (entry.field == 1) key = entry.varint;
                else if (entry.field == 2) thread = entry.message();
            }
            if (key == tid && thread != null) {
                thread(thread, lines);
            }
        }
        return lines;
    }

    /**
     * Absent fields render as 0 and empty names. Number 11, name SIGSEGV, code 1, code name
     * SEGV_MAPERR with the flag set and fault 0x7f00 give "11 (SIGSEGV), code 1 (SEGV_MAPERR),
     * fault addr 0x7f00".
     */
    private static String signal(Message signal) {
        long number = 0;
        long code = 0;
        String name = "";
        String codeName = "";
        boolean hasFault = false;
        long fault = 0;
        while (signal.next()) {
            switch (signal.field) {
                case 1: number = signal.varint; break;
                case 2: name = signal.string(); break;
                case 3: code = signal.varint; break;
                case 4: codeName = signal.string(); break;
                // The address is shown only when field 8 is non-zero, so a flagged address of 0
                // still prints as 0x0. toHexString treats the long as unsigned.
                case 8: hasFault = signal.varint != 0; break;
                case 9: fault = signal.varint; break;
                default: break;
            }
        }
        return number + " (" + name + "), code " + code + " (" + codeName + ")"
                + (hasFault ? ", fault addr 0x" + Long.toHexString(fault) : "");
    }

    /**
     * Appends a "thread:" line for each field-2 name and up to MAX_FRAMES frame lines, in stream
     * order.
     */
    private static void thread(Message thread, List<String> lines) {
        int frames = 0;
        while (thread.next()) {
            if (thread.field == 2) {
                lines.add("thread: " + thread.string());
            } else if (thread.field == 4 && frames++ < MAX_FRAMES) {
                Message frame = thread.message();
                long relPc = 0;
                String function = "";
                long offset = 0;
                String file = "";
                String buildId = "";
                while (frame.next()) {
                    switch (frame.field) {
                        case 1: relPc = frame.varint; break;
                        case 4: function = frame.string(); break;
                        case 5: offset = frame.varint; break;
                        case 6: file = frame.string(); break;
                        case 8: buildId = frame.string(); break;
                        default: break;
                    }
                }
                // %016x prints relPc as 16 unsigned hex digits, so 0x1a2b becomes
                // 0000000000001a2b. The function with its decimal offset, and the build id, are
                // appended only when non-empty.
                lines.add(String.format("  #%02d pc %016x  %s%s%s", frames - 1, relPc, file,
                        function.isEmpty() ? "" : " (" + function + "+" + offset + ")",
                        buildId.isEmpty() ? "" : " (BuildId: " + buildId + ")"));
            }
        }
    }

    /** A protobuf reader over bytes[start, end): next() reads one field's key and value. */
    private static final class Message {
        private final byte[] bytes;
        private int position;
        private final int limit;
        /**
         * field, varint, start and end describe the last field read by next(). varint is set only
         * by wire type 0 and start/end only by type 2; otherwise they keep their earlier values.
         */
        int field;
        long varint;
        int start;
        int end;

        Message(byte[] bytes, int start, int end) {
            this.bytes = bytes;
            this.position = start;
            this.limit = end;
        }

        /**
         * Returns false only at the end of the range; malformed data throws
         * IllegalArgumentException instead.
         */
        boolean next() {
            if (position >= limit) return false;
            long key = readVarint();
            // A key packs the field number above three wire-type bits: key 0x2a (42) is field 5,
            // wire type 2.
            field = (int) (key >>> 3);
            int type = (int) (key & 7);
            if (field == 0) throw new IllegalArgumentException("field 0");
            switch (type) {
                case 0: varint = readVarint(); break;
                // Fixed 64-bit and 32-bit values are skipped, not read, so none of the fields used
                // by this class can be fixed-width.
                case 1: skip(8); break;
                case 2: {
                    long length = readVarint();
                    // The length is checked against the bytes left in this reader's own range, so
                    // a submessage can never reach past its parent. A varint above 2^63 reads as
                    // negative and fails the length < 0 test.
                    if (length < 0 || length > limit - position) throw new IllegalArgumentException("length");
                    start = position;
                    // The cast cannot overflow, because length is at most limit - position.
                    end = position + (int) length;
                    position = end;
                    break;
                }
                case 5: skip(4); break;
                // Group wire types 3 and 4, and the undefined types 6 and 7, reject the whole
                // input.
                default: throw new IllegalArgumentException("wire type " + type);
            }
            return true;
        }

        String string() {
            return new String(bytes, start, end - start, StandardCharsets.UTF_8);
        }

        /**
         * Shares the parent's array, so nested parsing copies no bytes. The parent's position
         * already lies past the submessage.
         */
        Message message() {
            return new Message(bytes, start, end);
        }

        private void skip(int count) {
            if (count > limit - position) throw new IllegalArgumentException("truncated");
            position += count;
        }

        private long readVarint() {
            long value = 0;
            // At most ten bytes are read, for shifts 0 to 63; a continuation bit on the tenth byte
            // throws. Bytes 0x96 0x01 give 0x16 | 1 << 7 = 150.
            for (int shift = 0; shift < 64; shift += 7) {
                if (position >= limit) throw new IllegalArgumentException("truncated");
                byte b = bytes[position++];
                value |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0) return value;
            }
            throw new IllegalArgumentException("varint");
        }
    }
}

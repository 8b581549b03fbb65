/*
 * Encodes a small crash record by hand in the protobuf wire format and checks the text
 * TombstoneReader.describe makes of it. It then checks that NativeFault.parse pulls faults out of
 * logcat fatal-signal lines. The private helpers write each field as a tag followed by either a
 * varint or a length-prefixed body. Nested messages are built inside-out: the frame goes into the
 * thread, the thread into a map entry, and the signal and entry into the outer message. describe
 * is also given null and bytes that are not a record, which fixes its fallback output.
 */
package ru.fenranix.clonemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ru.fenranix.clonemanager.space.NativeFault;

public class TombstoneReaderTest {

    @Test
    public void aTombstoneBecomesIndentedLinesSignalAndPidFirst() throws Exception {
        // Signal message: fields 1 to 4 carry the number, name, code and code name, which the
        // first output line shows as "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR)".
        byte[] signal = concat(varint(1, 11), string(2, "SIGSEGV"), varint(3, 1), string(4, "SEGV_MAPERR"));
        // Frame: the output joins the file (field 6), the function (field 4) and the offset (field
        // 5) as "/lib/libx.so (crash_here+8)". The 0x1234 in field 1 is never asserted.
        byte[] frame = concat(varint(1, 0x1234), string(4, "crash_here"), varint(5, 8), string(6, "/lib/libx.so"));
        byte[] thread = concat(varint(1, 4321), string(2, "worker"), bytes(4, frame));
        // A thread goes in as a map entry, with key 4321 in field 1 and the thread in field 2,
        // which is the usual protobuf encoding of a map.
        byte[] entry = concat(varint(1, 4321), bytes(2, thread));
        byte[] tombstone = concat(varint(5, 4300), varint(6, 4321), varint(7, 10123),
                string(9, "com.example.app"), bytes(10, signal), string(14, "abort!"), bytes(16, entry));

        String text = TombstoneReader.describe(new ByteArrayInputStream(tombstone));
        String[] lines = text.split("\n");
        // Fields 5, 6 and 7 (4300, 4321, 10123) appear after the signal as pid, tid and uid on the
        // first line, which is indented by four spaces.
        assertEquals("    signal 11 (SIGSEGV), code 1 (SEGV_MAPERR) pid=4300 tid=4321 uid=10123", lines[0]);
        assertTrue(text.contains("    abort: abort!\n"));
        assertTrue(text.contains("/lib/libx.so (crash_here+8)"));
        // A null stream gives an empty string, and bytes that do not parse give a single indented
        // line instead of an exception.
        assertEquals("", TombstoneReader.describe(null));
        assertEquals("    not a tombstone\n", TombstoneReader.describe(
                new ByteArrayInputStream("not a tombstone".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void fatalSignalLinesBecomeFaultsInLogOrder() {
        List<NativeFault.Fault> faults = NativeFault.parse(
                "01-02 10:00:00.000  100  100 F libc    : Fatal signal 6 (SIGABRT), code -1 (SI_QUEUE) in tid 101 (main), pid 100 (com.a)\n"
                + "01-02 10:00:01.000  200  201 F libc    : Fatal signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0 in tid 201 (RenderThread), pid 200 (com.b)\n");
        // Faults come back in the order of the log lines, so index 1 is the SIGSEGV line.
        assertEquals(2, faults.size());
        assertEquals(200, faults.get(1).pid);
        assertEquals(201, faults.get(1).tid);
        assertEquals("11 (SIGSEGV)", faults.get(1).signal);
        // The "fault addr 0x0" clause that sits between the code and "in tid" must not leak into
        // code.
        assertEquals("1 (SEGV_MAPERR)", faults.get(1).code);
        // Null text gives an empty list rather than an exception.
        assertTrue(NativeFault.parse(null).isEmpty());
    }

    private static byte[] varint(int field, long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Wire type 0 (varint) leaves the low three bits of the tag at zero, so field 1 gives tag
        // byte 0x08 and varint(1, 11) is 0x08 0x0B.
        writeVarint(out, (long) field << 3);
        writeVarint(out, value);
        return out.toByteArray();
    }

    private static byte[] string(int field, String value) {
        return bytes(field, value.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] bytes(int field, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Wire type 2 marks a length-delimited body: string(2, "SIGSEGV") becomes 0x12, then the
        // length 0x07, then the seven bytes.
        writeVarint(out, ((long) field << 3) | 2);
        writeVarint(out, value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        // Base-128, low seven bits first, with 0x80 set on every byte but the last: 0x1234 (4660)
        // gives 0xB4 then 0x24. The unsigned shift lets a negative value end after ten bytes
        // instead of looping forever.
        while ((value & ~0x7fL) != 0) {
            out.write((int) ((value & 0x7f) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}

/*
 * Resolves an address inside an ELF library to a function symbol, and reads raw bytes at an
 * address, straight from the file through RandomAccessFile. resolve reads the ELF header to find
 * the section header table, then resolveIn walks each full or dynamic symbol table with its linked
 * string table and search picks a function symbol. wordAt instead maps the address to a file
 * offset through the loadable program headers. Each public call opens its own file, and every
 * helper below shares read and wrap, which take the byte order from the header.
 */
package ru.fenranix.clonemanager.space;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Resolves addresses in native libraries to function symbols offline. It parses the section headers directly
 * and looks at both the full symbol table and the dynamic symbol table.
 */
public final class ElfSymbols {

    /**
     * The program header type compared in fileOffsetOf; only these segments are used to map an
     * address to the file.
     */
    private static final int PT_LOAD = 1;

    /** Reads of a single symbol or string table are capped at this size. */
    private static final int MAX_SECTION_BYTES = 8 * 1024 * 1024;

    /** A symbol located within a library. {@code offset} is measured from the symbol's start. */
    public static final class Symbol {
        public final String name;
        /**
         * The distance from the symbol's value to the resolved address.
         */
        public final long offset;
        /**
         * Zero when the symbol was inferred rather than found to contain the address.
         */
        public final long size;
        /**
         * True only when the address lies in [value, value + size).
         */
        public final boolean exact;

        Symbol(String name, long offset, long size, boolean exact) {
            this.name = name;
            this.offset = offset;
            this.size = size;
            this.exact = exact;
        }

        public String describe() {
            // For example, name "foo", offset 0x1c and not exact gives "foo+0x1c?".
            return name + "+0x" + Long.toHexString(offset) + (exact ? "" : "?");
        }
    }

    private ElfSymbols() {
    }

    /**
     * Returns the function symbol containing {@code vaddr}, or failing that the nearest one below it.
     * Returns {@code null} when nothing is found or the file cannot be read.
     */
    public static Symbol resolve(File library, long vaddr) {
        if (library == null || vaddr < 0) return null;
        try (RandomAccessFile file = new RandomAccessFile(library, "r")) {
            return resolveIn(file, vaddr);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Symbol resolveIn(RandomAccessFile file, long vaddr) throws IOException {
        // 64 bytes covers the 64-bit header; the 32-bit one is smaller, so the extra bytes go
        // unused.
        byte[] eh = read(file, 0, 64);
        if (eh == null || eh[0] != 0x7f || eh[1] != 'E' || eh[2] != 'L' || eh[3] != 'F') return null;
        // The class byte is 2 for 64-bit, and the data byte is 1 for little endian; any other
        // value is read as 32-bit or big endian.
        boolean is64 = eh[4] == 2;
        boolean little = eh[5] == 1;
        ByteBuffer h = wrap(eh, little);

        long shoff;
        int shentsize;
        int shnum;
        if (is64) {
            shoff = h.getLong(40);
            shentsize = h.getShort(58) & 0xffff;
            shnum = h.getShort(60) & 0xffff;
            // shstrndx at 62 is not needed; symbol tables carry their own string table link.
        } else {
            shoff = h.getInt(32) & 0xffffffffL;
            shentsize = h.getShort(46) & 0xffff;
            shnum = h.getShort(48) & 0xffff;
        }
        if (shoff <= 0 || shnum <= 0 || shentsize <= 0) return null;

        byte[] table = read(file, shoff, shentsize * shnum);
        if (table == null) return null;
        ByteBuffer sh = wrap(table, little);

        Symbol best = null;
        for (int i = 0; i < shnum; i++) {
            int base = i * shentsize;
            int type = sh.getInt(base + 4);
            if (type != 2 /* SHT_SYMTAB */ && type != 11 /* SHT_DYNSYM */) continue;

            // sh_link sits at 40 in a 64-bit section header and 24 in a 32-bit one, and holds the
            // index of the table's string section.
            int linkOff = base + (is64 ? 40 : 24);
            int strIndex = sh.getInt(linkOff);
            long symOff;
            long symSize;
            if (is64) {
                symOff = sh.getLong(base + 24);
                symSize = sh.getLong(base + 32);
            } else {
                symOff = sh.getInt(base + 16) & 0xffffffffL;
                symSize = sh.getInt(base + 20) & 0xffffffffL;
            }

            byte[] strings = stringTable(file, sh, shentsize, is64, strIndex, shnum);
            if (strings == null) continue;

            // Each table is searched on its own, so the same address can give one candidate per
            // table.
            Symbol found = search(file, symOff, symSize, strings, is64, little, vaddr);
            if (found == null) continue;
            // An exact containment always beats an inference; between two equal kinds take the closer one.
            if (best == null || (found.exact && !best.exact)
                    || (found.exact == best.exact && found.offset < best.offset)) {
                best = found;
            }
        }
        return best;
    }

    private static byte[] stringTable(RandomAccessFile file, ByteBuffer sh, int entry, boolean is64,
                                      int strIndex, int shnum) throws IOException {
        // Index 0 is the undefined section and cannot hold names, so it is rejected along with
        // out-of-range links.
        if (strIndex <= 0 || strIndex >= shnum) return null;
        int base = strIndex * entry;
        long off = is64 ? sh.getLong(base + 24) : sh.getInt(base + 16) & 0xffffffffL;
        long size = is64 ? sh.getLong(base + 32) : sh.getInt(base + 20) & 0xffffffffL;
        return read(file, off, (int) Math.min(size, MAX_SECTION_BYTES));
    }

    private static Symbol search(RandomAccessFile file, long symOff, long symSize, byte[] strings,
                                 boolean is64, boolean little, long vaddr) throws IOException {
        // Symbol entries are 24 bytes in 64-bit files and 16 in 32-bit ones, and the field order
        // differs, hence the two branches below.
        final int ENT = is64 ? 24 : 16;
        int length = (int) Math.min(symSize, MAX_SECTION_BYTES);
        // Drops a partial trailing entry; for example, 100 bytes with 24-byte entries becomes 96.
        length -= length % ENT;
        byte[] syms = read(file, symOff, length);
        if (syms == null) return null;
        ByteBuffer b = wrap(syms, little);

        String bestName = null;
        long bestValue = -1;

        // Uses the actual length, since read may return fewer bytes at end of file.
        for (int off = 0; off + ENT <= syms.length; off += ENT) {
            int nameOff;
            int info;
            long value;
            long size;
            if (is64) {
                nameOff = b.getInt(off);
                info = b.get(off + 4) & 0xff;
                value = b.getLong(off + 8);
                size = b.getLong(off + 16);
            } else {
                nameOff = b.getInt(off);
                value = b.getInt(off + 4) & 0xffffffffL;
                size = b.getInt(off + 8) & 0xffffffffL;
                info = b.get(off + 12) & 0xff;
            }
            // STT_FUNC only, and only symbols with an address.
            if ((info & 0xf) != 2 || value == 0) continue;

            // The first containing symbol in table order wins and ends the search.
            if (size > 0 && vaddr >= value && vaddr < value + size) {
                String name = text(strings, nameOff);
                if (name != null) return new Symbol(name, vaddr - value, size, true);
                continue;
            }
            // Otherwise keep the highest start at or below the address. For example, with
            // functions at 0x1000 and at 0x1800 of size 0x80, address 0x1900 misses the range
            // 0x1800 to 0x1880, so 0x1800 is inferred with offset 0x100.
            if (value <= vaddr && value > bestValue) {
                String name = text(strings, nameOff);
                if (name != null) {
                    bestValue = value;
                    bestName = name;
                }
            }
        }
        if (bestName == null) return null;
        // Inferred results carry size 0 and exact false.
        return new Symbol(bestName, vaddr - bestValue, 0, false);
    }

    private static String text(byte[] strtab, int offset) {
        // Names run to the next NUL byte; an empty name returns null, so unnamed symbols are
        // skipped.
        if (offset < 0 || offset >= strtab.length) return null;
        int end = offset;
        while (end < strtab.length && strtab[end] != 0) end++;
        if (end == offset) return null;
        return new String(strtab, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static byte[] read(RandomAccessFile file, long offset, int length) throws IOException {
        // An offset at or past the end of the file gives null; a read crossing the end is
        // shortened to the bytes that remain.
        if (length <= 0 || offset < 0 || offset >= file.length()) return null;
        byte[] out = new byte[(int) Math.min(length, file.length() - offset)];
        file.seek(offset);
        file.readFully(out);
        return out;
    }

    private static ByteBuffer wrap(byte[] bytes, boolean little) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        return buf;
    }

    /**
     * Reads {@code length} bytes starting at {@code vaddr} from the library's loadable segments and
     * returns them as space separated hex. Returns {@code null} when the address is not backed by the file.
     */
    public static String wordAt(File library, long vaddr, int length) {
        // Lengths from 1 to 64 are accepted.
        if (library == null || length <= 0 || length > 64) return null;
        try (RandomAccessFile file = new RandomAccessFile(library, "r")) {
            long offset = fileOffsetOf(file, vaddr);
            if (offset < 0) return null;
            byte[] bytes = read(file, offset, length);
            if (bytes == null) return null;
            StringBuilder out = new StringBuilder(bytes.length * 3);
            for (byte b : bytes) {
                if (out.length() > 0) out.append(' ');
                // For example, bytes 0x1f and 0xa0 give "1f a0".
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return out.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Maps a virtual address to a file offset through the PT_LOAD segments. */
    static long fileOffsetOf(RandomAccessFile file, long vaddr) throws IOException {
        byte[] eh = read(file, 0, 64);
        if (eh == null || eh[0] != 0x7f || eh[1] != 'E' || eh[2] != 'L' || eh[3] != 'F') return -1;
        boolean is64 = eh[4] == 2;
        boolean little = eh[5] == 1;
        ByteBuffer h = wrap(eh, little);

        long phoff;
        int phentsize;
        int phnum;
        if (is64) {
            // e_phoff, e_phentsize and e_phnum sit at 32, 54 and 56 in 64-bit headers and at 28,
            // 42 and 44 in 32-bit ones; more than 1024 entries is rejected.
            phoff = h.getLong(32);
            phentsize = h.getShort(54) & 0xffff;
            phnum = h.getShort(56) & 0xffff;
        } else {
            phoff = h.getInt(28) & 0xffffffffL;
            phentsize = h.getShort(42) & 0xffff;
            phnum = h.getShort(44) & 0xffff;
        }
        if (phoff <= 0 || phentsize <= 0 || phnum <= 0 || phnum > 1024) return -1;

        byte[] ph = read(file, phoff, phentsize * phnum);
        if (ph == null) return -1;
        ByteBuffer p = wrap(ph, little);
        for (int i = 0; i < phnum; i++) {
            int base = i * phentsize;
            if (p.getInt(base) != PT_LOAD) continue;
            long offset;
            long segmentVaddr;
            long filesz;
            if (is64) {
                offset = p.getLong(base + 8);
                segmentVaddr = p.getLong(base + 16);
                filesz = p.getLong(base + 32);
            } else {
                offset = p.getInt(base + 4) & 0xffffffffL;
                segmentVaddr = p.getInt(base + 8) & 0xffffffffL;
                filesz = p.getInt(base + 16) & 0xffffffffL;
            }
            // Only file-backed bytes count, so an address past filesz but inside the memory size
            // gives -1. For example, a segment at address 0x10000, file offset 0x8000 and size
            // 0x2000 maps 0x10500 to 0x8500.
            if (vaddr >= segmentVaddr && vaddr < segmentVaddr + filesz) return offset + (vaddr - segmentVaddr);
        }
        return -1;
    }
}

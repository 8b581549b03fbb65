package ru.fenranix.clonemanager.space;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Read-only view of the loaded-module map belonging to a guest process,
 * taken from /proc/&lt;pid&gt;/cmdline and /proc/&lt;pid&gt;/maps.
 *
 * This class only reads files; it never attaches to, writes to or signals
 * another process.
 */
public final class GuestModules {

    /**
     * Must stay equal to 2 * KEPT_PER_END. bounded() keeps KEPT_PER_END from each end, and
     * describe() assumes that split.
     */
    private static final int MAX_MODULES = 400;
    /* Upper bound on the maps lines read; when more modules than MAX_MODULES
       are found, only the lowest and highest addresses are kept. */
    private static final int MAX_LINES = 3000;
    private static final int KEPT_PER_END = 200;
    /* A process name shorter than the package name only matches as a suffix
       when it has at least this many characters. */
    private static final int MIN_NAME_MATCH = 6;

    private GuestModules() {
    }

    /** Returns the first guest process found under {@code procRoot} whose maps
     *  list at least one executable module, or null when none is found. */
    public static Snapshot snapshot(File procRoot, String packageName, int ownPid) {
        try {
            if (procRoot == null || packageName == null || packageName.isEmpty()) {
                return null;
            }
            File[] entries = procRoot.listFiles();
            if (entries == null) {
                return null;
            }
            // listFiles order is unspecified, so "first" means the first matching process the
            // listing happens to yield.
            for (File entry : entries) {
                int pid = pidOf(entry);
                if (pid <= 0 || pid == ownPid) {
                    continue;
                }
                String processName = processName(entry);
                if (!isGuestOf(packageName, processName)) {
                    continue;
                }
                List<String> modules = modules(new File(entry, "maps"));
                if (modules.isEmpty()) {
                    continue;
                }
                // total counts the merged modules before bounding, which lets describe() report
                // how many were omitted.
                return new Snapshot(pid, processName, bounded(modules), modules.size());
            }
        } catch (Throwable ignored) {
            // Diagnostics are advisory; any failure yields no snapshot.
        }
        return null;
    }

    private static List<String> bounded(List<String> modules) {
        if (modules.size() <= MAX_MODULES) {
            return modules;
        }
        List<String> bounded = new ArrayList<>(MAX_MODULES);
        bounded.addAll(modules.subList(0, KEPT_PER_END));
        bounded.addAll(
                modules.subList(modules.size() - KEPT_PER_END, modules.size())
        );
        return bounded;
    }

    /** True when {@code processName} looks like a guest process spawned from
     *  {@code packageName} - exactly equal, or a long enough suffix of it. */
    public static boolean isGuestOf(String packageName, String processName) {
        if (processName == null || processName.isEmpty()) {
            return false;
        }
        // For example, with package "com.example.app", the process "example.app" matches but "app"
        // is too short. "com.example.app:remote" does not match either.
        if (packageName.equals(processName)) {
            return true;
        }
        return processName.length() >= MIN_NAME_MATCH
                && packageName.endsWith(processName);
    }

    private static int pidOf(File entry) {
        if (entry == null || !entry.isDirectory()) return -1;
        String name = entry.getName();
        for (int i = 0; i < name.length(); i++) {
            // Only digits get this far, so parseInt can fail only on overflow, such as a name of
            // 11 or more digits.
            if (name.charAt(i) < '0' || name.charAt(i) > '9') return -1;
        }
        try {
            return Integer.parseInt(name);
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    private static String processName(File entry) {
        try (FileInputStream input = new FileInputStream(new File(entry, "cmdline"))) {
            byte[] buffer = new byte[256];
            int read = input.read(buffer);
            // cmdline is NUL-separated, so only the first argument within 256 bytes is used as the
            // name.
            if (read <= 0) return "";
            int end = 0;
            while (end < read && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end, "UTF-8").trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static List<String> modules(File mapsFile) {
        /* A module can have several executable mappings; merge them into one
           range per path, using the lowest load address. */
        Map<String, long[]> ranges = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(mapsFile), "UTF-8"))) {
            String line;
            int lineCount = 0;
            // At most MAX_LINES lines are used. The line read when the count is reached is
            // dropped.
            while ((line = reader.readLine()) != null && lineCount++ < MAX_LINES) {
                int dash = line.indexOf('-');
                int space = line.indexOf(' ');
                if (dash <= 0 || space <= dash + 1) continue;
                String[] parts = line.substring(space + 1).trim().split("\\s+", 4);
                // The permissions field looks like "r-xp"; only mappings with 'x' at index 2
                // (executable) are kept.
                if (parts.length < 2 || parts[0].length() < 4 || parts[0].charAt(2) != 'x') {
                    continue;
                }
                // The path starts at the first '/' after the address field. Anonymous and
                // bracketed mappings have none and are skipped.
                int path = line.indexOf('/', space);
                if (path < 0) continue;
                String name = line.substring(path).trim();
                if (name.isEmpty()) continue;
                long start = parseHex(line.substring(0, dash));
                long end = parseHex(line.substring(dash + 1, space));
                // parseHex returns -1 for invalid input, and a 16-digit value with the top bit set
                // parses negative; both are dropped here.
                if (start < 0 || end < start) continue;
                long offset = parseHex(parts[1]);
                // Subtracting the file offset approximates the load base. For example, start
                // 0x7000 with offset 0x1000 gives 0x6000. This is skipped when the offset exceeds
                // start, to avoid going negative.
                if (offset >= 0 && offset <= start) start -= offset;
                long[] range = ranges.get(name);
                if (range == null) {
                    ranges.put(name, new long[] {start, end});
                } else {
                    if (start < range[0]) range[0] = start;
                    if (end > range[1]) range[1] = end;
                }
            }
        } catch (Throwable ignored) {
            // Diagnostics are advisory. Treat an unreadable maps file as empty.
        }
        List<String> result = new ArrayList<>(ranges.size());
        List<Map.Entry<String, long[]>> ordered = new ArrayList<>(ranges.entrySet());
        // Ascending by merged start; the sort is stable, so ties keep first-seen order.
        Collections.sort(ordered, (left, right) ->
                Long.compare(left.getValue()[0], right.getValue()[0]));
        for (Map.Entry<String, long[]> entry : ordered) {
            result.add(String.format(Locale.US, "%x-%x %s",
                    entry.getValue()[0], entry.getValue()[1], entry.getKey()));
        }
        return result;
    }

    private static long parseHex(String value) {
        // More than 16 hex digits cannot fit in a long and are rejected.
        if (value == null || value.isEmpty() || value.length() > 16) return -1;
        long result = 0;
        for (int i = 0; i < value.length(); i++) {
            int digit = Character.digit(value.charAt(i), 16);
            if (digit < 0) return -1;
            result = (result << 4) | digit;
        }
        return result;
    }

    /** One diagnostic sample: the guest's pid/processName plus the loaded
     *  module paths (deduplicated, sorted by load address). */
    public static final class Snapshot {
        public final int pid;
        public final String processName;
        public final List<String> modules;
        public final int total;

        Snapshot(int pid, String processName, List<String> modules, int total) {
            this.pid = pid;
            this.processName = processName;
            this.modules = modules;
            this.total = total;
        }

        /** Single-line summary appended into the diagnostics log. */
        public String describe() {
            // For example, total 450 lists 400 modules and reports 50 omitted.
            return "guest modules pid=" + pid + " process=" + processName
                    + " mapped=" + total
                    + (total > modules.size()
                    ? " (" + KEPT_PER_END + " lowest and " + KEPT_PER_END
                    + " highest listed, " + (total - modules.size())
                    + " omitted from the middle)" : "");
        }
    }
}

/*
 * Splits logcat text into lines and keeps one Fault per line that FATAL matches, in input order;
 * null input gives an empty list. Group 1 is the signal number and name, and group 2 the optional
 * code, which is null when the line has none. Group 3 is the tid and group 4 the pid.
 */
package ru.fenranix.clonemanager.space;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Native fatal signals read from logcat text, one per "Fatal signal" line, in log order. */
public final class NativeFault {
    /** bionic's line: "Fatal signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), ... in tid 123 (name), pid 120 (proc)". */
    private static final Pattern FATAL = Pattern.compile(
            "Fatal signal (\\d+ \\(\\w+\\))(?:, code (-?\\d+ \\([^)]*\\)))?.*? in tid (\\d+).*?, pid (\\d+)");

    public static final class Fault {
        public final int pid;
        public final int tid;
        public final String signal;
        public final String code;

        Fault(int pid, int tid, String signal, String code) {
            this.pid = pid;
            this.tid = tid;
            this.signal = signal;
            this.code = code;
        }
    }

    private NativeFault() {
    }

    public static List<Fault> parse(String logcat) {
        List<Fault> faults = new ArrayList<>();
        if (logcat == null) {
            return faults;
        }
        for (String line : logcat.split("\\n")) {
            Matcher matcher = FATAL.matcher(line);
            if (matcher.find()) {
                // The constructor takes pid first, hence group 4 before group 3. A digit run
                // beyond int range makes parseInt throw NumberFormatException, which parse() does
                // not catch.
                faults.add(new Fault(Integer.parseInt(matcher.group(4)), Integer.parseInt(matcher.group(3)),
                        matcher.group(1), matcher.group(2)));
            }
        }
        return faults;
    }
}

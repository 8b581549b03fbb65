/*
 * Decides whether a guest process died from a Java exception or a native signal by reading two
 * text logs: a runtime log and logcat. `analyse` first looks for the latest matching Java crash in
 * logcat `FATAL EXCEPTION` blocks, then falls back to runtime-log `guest crash`/`uncaught` lines.
 * It then picks the latest native fault that `NativeFault.parse` returns, compares where each
 * appears in logcat to choose the primary cause, and attaches a crash_dump64 backtrace for the
 * chosen pid. Package and pid matching is lenient: a value missing on either side never excludes a
 * candidate. All methods are static, work line by line on split strings and share no state.
 */
package ru.fenranix.clonemanager;

import java.util.ArrayList;
import java.util.List;

import ru.fenranix.clonemanager.space.NativeFault;

/**
 * Один canonical разбор crash-доказательств для Java-исключений, jlibc runtime,
 * native signal и crash_dump64 backtrace.
 */
public final class CrashCause {
    private static final int MAX_JAVA_BLOCK_LINES = 100;
    /**
     * Frames kept per backtrace; further `#` lines in the same block are dropped.
     */
    private static final int MAX_BACKTRACE_FRAMES = 16;

    /**
     * Immutable result of an analysis; empty or null text fields are left out when rendered.
     */
    public static final class Summary {
        /** true, если первичной причиной признано Java-исключение. */
        public final boolean javaPrimary;
        public final int pid;
        public final String packageName;
        public final String rootException;
        public final String rootFrame;
        public final String nativeTermination;
        public final String systemBacktrace;

        Summary(boolean javaPrimary, int pid, String packageName, String rootException,
                String rootFrame, String nativeTermination, String systemBacktrace) {
            this.javaPrimary = javaPrimary;
            this.pid = pid;
            this.packageName = packageName;
            this.rootException = rootException;
            this.rootFrame = rootFrame;
            this.nativeTermination = nativeTermination;
            this.systemBacktrace = systemBacktrace;
        }

        /**
         * Java-primary output lists root and frame and marks any native signal as secondary;
         * otherwise the native signal is primary; with neither, a fixed not-found line is written.
         * The backtrace is appended in every branch.
         */
        public String describe() {
            final StringBuilder out = new StringBuilder(1024);
            if (javaPrimary) {
                out.append("primary=java");
                appendIdentity(out, pid, packageName);
                out.append('\n');
                if (rootException != null && !rootException.isEmpty()) {
                    out.append("root=").append(rootException).append('\n');
                }
                if (rootFrame != null && !rootFrame.isEmpty()) {
                    out.append("frame=").append(rootFrame).append('\n');
                }
                if (nativeTermination != null && !nativeTermination.isEmpty()) {
                    out.append("secondary-native=").append(nativeTermination)
                            .append(" (termination after the Java crash; not the root cause)\n");
                }
            } else if (nativeTermination != null && !nativeTermination.isEmpty()) {
                out.append("primary=native");
                appendIdentity(out, pid, packageName);
                out.append('\n').append("signal=").append(nativeTermination).append('\n');
            } else {
                out.append("no Java FATAL EXCEPTION/uncaught crash or native fatal signal was "
                        + "found in current-session evidence\n");
            }
            if (systemBacktrace != null && !systemBacktrace.isEmpty()) {
                out.append(systemBacktrace);
                // Keeps the text newline-terminated so callers can append more lines directly.
                if (out.charAt(out.length() - 1) != '\n') out.append('\n');
            }
            return out.toString();
        }

        /** Короткая причина для пользователя или null, если точной Java-причины нет. */
        public String userFacingJavaCause() {
            if (!javaPrimary || rootException == null || rootException.isEmpty()) return null;
            final StringBuilder out = new StringBuilder(320);
            out.append("Root cause: ").append(rootException);
            if (rootFrame != null && !rootFrame.isEmpty()) {
                out.append("\nAt: ").append(rootFrame);
            }
            return out.toString();
        }
    }

    /**
     * Mutable candidate built while scanning; `order` is the header's line index in its own log
     * and is compared against logcat positions only when `fromLogcat` is true; pid -1 means
     * unknown.
     */
    private static final class JavaCrash {
        int order;
        int pid = -1;
        String packageName;
        String topException;
        String rootException;
        String rootFrame;
        boolean fromLogcat;
    }

    private CrashCause() {
    }

    /**
     * With no filter, the latest runtime crash supplies the package and pid; without one, the last
     * guestPid/pid in the runtime log is used and the package stays unknown.
     */
    public static Summary analyse(String runtimeLog, String logcat) {
        final JavaCrash latestRuntime = latestRuntimeCrash(runtimeLog, null, -1);
        if (latestRuntime != null) {
            return analyse(runtimeLog, logcat, latestRuntime.packageName, latestRuntime.pid);
        }
        return analyse(runtimeLog, logcat, null, latestGuestPid(runtimeLog));
    }

    public static Summary analyse(String runtimeLog, String logcat,
                                  String bootedPackage, int bootedPid) {
        // Logcat is consulted first; the runtime log is only a fallback, so a matching logcat
        // block always wins.
        JavaCrash java = latestJavaCrash(logcat, bootedPackage, bootedPid);
        if (java == null) {
            java = latestRuntimeCrash(runtimeLog, bootedPackage, bootedPid);
        }

        final List<NativeFault.Fault> natives = NativeFault.parse(logcat);
        // Native faults are filtered by the Java crash's pid when one was found, else by the
        // booted pid; `latestNative` filters by pid alone.
        final NativeFault.Fault native_ = latestNative(natives,
                java == null ? bootedPid : java.pid,
                bootedPackage != null || java == null ? bootedPackage : java.packageName);
        // Java-причина первична, если native-сигнала нет, она не из logcat или записана раньше сигнала.
        final boolean javaPrimary = java != null && (native_ == null || !java.fromLogcat
                || java.order < nativeOrder(logcat, native_));
        final String nativeShort = native_ != null ? nativeShort(native_) : null;
        // Pid priority: the primary Java crash, then the native fault, then any Java crash with a
        // pid, then the booted pid.
        int pid = bootedPid;
        if (javaPrimary && java.pid > 0) pid = java.pid;
        else if (native_ != null && native_.pid > 0) pid = native_.pid;
        else if (java != null && java.pid > 0) pid = java.pid;
        // The booted package is kept unless Java is primary with a known package; the Java package
        // otherwise only fills a null.
        String packageName = bootedPackage;
        if (javaPrimary && java.packageName != null) packageName = java.packageName;
        else if (packageName == null && java != null) packageName = java.packageName;
        // The backtrace follows the final pid, so it belongs to whichever process was chosen
        // above.
        final String backtrace = systemBacktrace(logcat, pid);
        return new Summary(javaPrimary, pid, packageName,
                javaPrimary ? java.rootException : null,
                javaPrimary ? java.rootFrame : null,
                nativeShort, backtrace);
    }

    /** Возвращает короткое описание Java-причины только из runtime-лога. */
    public static String userFacingFromRuntime(String runtimeLog, String packageName) {
        // Filters by package only; -1 disables the pid check in `matches`.
        final JavaCrash java = latestRuntimeCrash(runtimeLog, packageName, -1);
        if (java == null || java.rootException == null || java.rootException.isEmpty()) {
            return null;
        }
        final Summary summary = new Summary(true, java.pid, java.packageName,
                java.rootException, java.rootFrame, null, null);
        return summary.userFacingJavaCause();
    }

    /**
     * Every matching block replaces the previous one, so the last one in log order is returned.
     */
    private static JavaCrash latestJavaCrash(String logcat, String packageName, int pid) {
        JavaCrash selected = null;
        if (logcat == null || logcat.isEmpty()) return null;
        final String[] lines = logcat.split("\\n");
        for (int i = 0; i < lines.length; i++) {
            // Timestamped logcat lines are reduced to their message text before the header test.
            final String raw = message(lines[i]);
            if (!raw.startsWith("FATAL EXCEPTION:")) continue;
            final JavaCrash candidate = parseJavaBlock(lines, i);
            if (candidate != null && matches(candidate, packageName, pid)) selected = candidate;
        }
        return selected;
    }

    /**
     * Scans from the header until the next header, a `Fatal signal` line or the window end. Frames
     * of the last `Caused by:` become the root-frame candidates; the flat frames are used only
     * when no cause has frames.
     */
    private static JavaCrash parseJavaBlock(String[] lines, int header) {
        final JavaCrash out = new JavaCrash();
        out.order = header;
        out.fromLogcat = true;
        final List<String> causeFrames = new ArrayList<String>();
        final List<String> flatFrames = new ArrayList<String>();
        boolean inCause = false;
        final int limit = Math.min(lines.length, header + MAX_JAVA_BLOCK_LINES);
        for (int i = header + 1; i < limit; i++) {
            final String line = message(lines[i]).trim();
            if (line.startsWith("FATAL EXCEPTION:") || line.startsWith("Fatal signal ")) break;
            if (line.startsWith("Process: ")) {
                // For "Process: app, PID: 1234", index 9 skips "Process: " and the 6 characters of
                // ", PID:" are skipped before the number, giving app and 1234; `comma > 9`
                // requires a non-empty package.
                final int comma = line.lastIndexOf(", PID:");
                if (comma > 9) {
                    out.packageName = line.substring(9, comma).trim();
                    out.pid = parseNumber(line.substring(comma + 6).trim());
                }
            } else if (line.startsWith("Caused by:")) {
                final String cause = line.substring("Caused by:".length()).trim();
                if (!cause.isEmpty()) out.rootException = cause;
                inCause = true;
                // Clearing on each cause keeps only the frames of the deepest (last) cause.
                causeFrames.clear();
            } else if (line.startsWith("at ")) {
                if (inCause) causeFrames.add(line.substring("at ".length()).trim());
                else flatFrames.add(line.substring("at ".length()).trim());
            } else if (out.topException == null && looksThrowable(line)) {
                out.topException = line;
                out.rootException = deepestEmbeddedThrowable(line);
            }
        }
        if (out.rootException == null) out.rootException = out.topException;
        out.rootFrame = chooseFrame(causeFrames.isEmpty() ? flatFrames : causeFrames);
        // A block with neither exception text nor pid carries no evidence and is dropped.
        if (out.rootException == null && out.pid <= 0) return null;
        return out;
    }

    /**
     * Последний Java-crash из runtime-лога; строка uncaught без pid= наследует pid
     * последней строки guest crash.
     */
    private static JavaCrash latestRuntimeCrash(String runtimeLog, String wantedPackage, int wantedPid) {
        JavaCrash selected = null;
        if (runtimeLog == null || runtimeLog.isEmpty()) return null;
        final String[] lines = runtimeLog.split("\\n");
        // `lastPid` and `packageName` carry over between lines, so an `uncaught` line reuses the
        // package of the latest `guest crash` line seen before it.
        int lastPid = -1;
        String packageName = null;
        for (int i = 0; i < lines.length; i++) {
            final String line = lines[i];
            final int pid = tokenNumber(line, "pid=");
            final int crashMarker = line.indexOf("guest crash package=");
            if (crashMarker >= 0) {
                packageName = tokenAfter(line, "guest crash package=");
                lastPid = pid;
                final JavaCrash parsed = parseRuntimeCrash(lines, i, packageName, pid, crashMarker);
                // Later matches overwrite earlier ones, giving the most recent crash.
                if (matches(parsed, wantedPackage, wantedPid)) selected = parsed;
                continue;
            }
            final int uncaughtMarker = line.indexOf("uncaught thread=");
            if (uncaughtMarker >= 0) {
                // Example: a `guest crash ... pid=77` line followed by an `uncaught thread=` line
                // with no pid yields pid 77 for the uncaught crash.
                final int crashPid = pid > 0 ? pid : lastPid;
                final JavaCrash parsed = parseRuntimeCrash(lines, i, packageName,
                        crashPid, uncaughtMarker);
                if (matches(parsed, wantedPackage, wantedPid)) selected = parsed;
            }
        }
        return selected;
    }

    /**
     * Takes the exception from the first `java.`/`kotlin.` text after the marker, then reads
     * following lines until a stamped runtime line ends the block. `packageName` and `pid` are
     * stored as given.
     */
    private static JavaCrash parseRuntimeCrash(String[] lines, int header, String packageName,
                                               int pid, int markerIndex) {
        final JavaCrash out = new JavaCrash();
        out.order = header;
        out.pid = pid;
        out.packageName = packageName;
        final String headerLine = lines[header];
        // Cutting at the marker keeps earlier fields of the line out of the exception search.
        final String tail = headerLine.substring(Math.max(0, markerIndex));
        final int firstException = firstThrowableOffset(tail);
        if (firstException >= 0) {
            out.topException = tail.substring(firstException).trim();
            out.rootException = deepestEmbeddedThrowable(out.topException);
        }
        final List<String> flat = new ArrayList<String>();
        final List<String> caused = new ArrayList<String>();
        boolean inCause = false;
        for (int i = header + 1; i < lines.length && i < header + MAX_JAVA_BLOCK_LINES; i++) {
            // Следующая jlibc-строка имеет явную build/session форму.
            if (isStampedRuntimeLine(lines[i])) break;
            final String line = lines[i].trim();
            if (line.startsWith("Caused by:")) {
                final String cause = line.substring("Caused by:".length()).trim();
                if (!cause.isEmpty()) out.rootException = cause;
                inCause = true;
                caused.clear();
            } else if (line.startsWith("at ")) {
                final String frame = line.substring("at ".length()).trim();
                if (inCause) caused.add(frame);
                else flat.add(frame);
            } else if (out.topException == null && looksThrowable(line)) {
                out.topException = line;
                out.rootException = deepestEmbeddedThrowable(line);
            }
        }
        // Without any `Caused by:`, the root is whatever `deepestEmbeddedThrowable` found in the
        // top exception.
        if (out.rootException == null) out.rootException = out.topException;
        out.rootFrame = chooseFrame(caused.isEmpty() ? flat : caused);
        return out;
    }

    /**
     * Returns the last positive guestPid= or crash pid= in the log, or -1 when none is present.
     */
    private static int latestGuestPid(String runtimeLog) {
        int out = -1;
        if (runtimeLog == null || runtimeLog.isEmpty()) return out;
        for (String line : runtimeLog.split("\\n")) {
            final int guestPid = tokenNumber(line, "guestPid=");
            if (guestPid > 0) out = guestPid;
            // pid= в строке guest crash важнее guestPid= той же строки.
            if (line.contains("guest crash package=")) {
                final int pid = tokenNumber(line, "pid=");
                if (pid > 0) out = pid;
            }
        }
        return out;
    }

    /**
     * A line carrying both ` build=` and ` session=` marks the start of the next runtime-log
     * record.
     */
    private static boolean isStampedRuntimeLine(String rawLine) {
        return rawLine != null && rawLine.indexOf(" build=") >= 0
                && rawLine.indexOf(" session=") >= 0;
    }

    /**
     * Returns the last fault whose pid equals the filter; a fault or filter without a positive pid
     * always passes. Returns null when the list is null or empty.
     */
    private static NativeFault.Fault latestNative(List<NativeFault.Fault> natives,
                                                  int pid, String packageName) {
        NativeFault.Fault selected = null;
        if (natives == null || natives.isEmpty()) return null;
        for (NativeFault.Fault fault : natives) {
            if (fault == null) continue;
            if (pid > 0 && fault.pid > 0 && fault.pid != pid) continue;
            selected = fault;
        }
        return selected;
    }

    /**
     * Index of the first logcat `Fatal signal` line matching the fault's pid and signal text, or
     * `Integer.MAX_VALUE` when none matches, so that any Java block index compares as earlier.
     */
    private static int nativeOrder(String logcat, NativeFault.Fault fault) {
        if (logcat == null || fault == null) return Integer.MAX_VALUE;
        final String[] lines = logcat.split("\\n");
        for (int i = 0; i < lines.length; i++) {
            final String line = message(lines[i]);
            if (!line.contains("Fatal signal ")) continue;
            // Requires a space or " (" after the number, so pid 12 does not match "pid 123".
            if (fault.pid > 0 && !line.contains("pid " + fault.pid + " ")
                    && !line.contains("pid " + fault.pid + " (")) {
                continue;
            }
            if (fault.signal != null) {
                final int paren = fault.signal.indexOf('(');
                // Signal text with a parenthesis after its first character is matched only by the
                // part before it.
                final String needle = paren > 0 ? fault.signal.substring(0, paren) : fault.signal;
                if (!line.contains(needle)) continue;
            }
            return i;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * A small state machine over crash_dump64 output. A dump header or `pid:` line sets the
     * current pid, and `backtrace:` starts collecting only when that pid equals the requested one.
     * `#<digit>` lines are frames, and the first other line after frames closes the block. The
     * last closed block wins, and null is returned when no frames were found or pid is not
     * positive.
     */
    public static String systemBacktrace(String logcat, int pid) {
        if (logcat == null || logcat.isEmpty() || pid <= 0) return null;
        final String[] lines = logcat.split("\\n");
        List<String> selected = new ArrayList<String>();
        List<String> current = new ArrayList<String>();
        int currentPid = -1;
        boolean collecting = false;
        for (String raw : lines) {
            final String line = message(raw).trim();
            final int dump = line.indexOf("performing dump of process ");
            if (dump >= 0) {
                if (collecting && !current.isEmpty()) selected = new ArrayList<String>(current);
                currentPid = parseNumber(line.substring(dump + "performing dump of process ".length()));
                current.clear();
                collecting = false;
                continue;
            }
            if (line.startsWith("pid: ")) {
                final int parsed = parseNumber(line.substring("pid: ".length()));
                // A different pid begins another process's dump, so a block being collected is
                // saved and collection stops.
                if (parsed > 0 && parsed != currentPid) {
                    if (collecting && !current.isEmpty()) selected = new ArrayList<String>(current);
                    current.clear();
                    collecting = false;
                    currentPid = parsed;
                } else if (parsed > 0) {
                    currentPid = parsed;
                }
            }
            if (line.equals("backtrace:")) {
                if (collecting && !current.isEmpty()) selected = new ArrayList<String>(current);
                current.clear();
                collecting = currentPid == pid;
                continue;
            }
            if (!collecting) continue;
            if (line.startsWith("#") && line.length() > 2 && Character.isDigit(line.charAt(1))) {
                if (current.size() < MAX_BACKTRACE_FRAMES) current.add(line);
                continue;
            }
            // Non-frame lines before the first frame do not end the block.
            if (current.isEmpty()) continue;
            selected = new ArrayList<String>(current);
            current.clear();
            collecting = false;
        }
        // Saves a block that runs to the end of the log.
        if (collecting && !current.isEmpty()) selected = new ArrayList<String>(current);
        if (selected.isEmpty()) return null;
        final StringBuilder out = new StringBuilder(1024);
        out.append("system-backtrace pid=").append(pid)
                .append(" source=crash_dump64/logcat\n");
        for (String frame : selected) out.append("  ").append(frame).append('\n');
        return out.toString();
    }

    /**
     * Renders, for example, signal S, code C, tid 12 and pid 34 as "S/C tid=12 pid=34"; a missing
     * signal prints "?".
     */
    private static String nativeShort(NativeFault.Fault fault) {
        final StringBuilder out = new StringBuilder(96);
        out.append(fault.signal == null ? "?" : fault.signal);
        if (fault.code != null) out.append('/').append(fault.code);
        if (fault.tid > 0) out.append(" tid=").append(fault.tid);
        if (fault.pid > 0) out.append(" pid=").append(fault.pid);
        return out.toString();
    }

    /**
     * Rejects only a null crash, conflicting positive pids or two different known packages; for
     * example, filter pid 5 and crash pid -1 still match.
     */
    private static boolean matches(JavaCrash crash, String packageName, int pid) {
        if (crash == null) return false;
        if (pid > 0 && crash.pid > 0 && crash.pid != pid) return false;
        return packageName == null || packageName.isEmpty()
                || crash.packageName == null || packageName.equals(crash.packageName);
    }

    /**
     * Prefers an app frame in an Activity-style lifecycle or `attachBaseContext` call, then the
     * first non-platform frame, then the first frame.
     */
    private static String chooseFrame(List<String> frames) {
        if (frames == null || frames.isEmpty()) return null;
        for (String frame : frames) {
            if ((frame.contains(".onCreate(") || frame.contains(".onStart(")
                    || frame.contains(".onResume(") || frame.contains(".attachBaseContext("))
                    && !isPlatformFrame(frame)) return frame;
        }
        for (String frame : frames) if (!isPlatformFrame(frame)) return frame;
        return frames.get(0);
    }

    private static boolean isPlatformFrame(String frame) {
        return frame.startsWith("android.") || frame.startsWith("java.")
                || frame.startsWith("javax.") || frame.startsWith("kotlin.")
                || frame.startsWith("dalvik.") || frame.startsWith("com.android.");
    }

    /**
     * Only text before the first colon is tested, so "java.lang.IllegalStateException: bad Error"
     * is judged by "java.lang.IllegalStateException".
     */
    private static boolean looksThrowable(String line) {
        if (line == null || line.isEmpty()) return false;
        int colon = line.indexOf(':');
        if (colon >= 0) line = line.substring(0, colon);
        return line.contains("Exception") || line.contains("Error") || line.endsWith("Throwable");
    }

    /**
     * Keeps the text after the last ": java."; "java.lang.RuntimeException:
     * java.lang.NullPointerException: x" gives "java.lang.NullPointerException: x". Only `java.`
     * names are unwrapped.
     */
    private static String deepestEmbeddedThrowable(String line) {
        if (line == null) return null;
        line = line.trim();
        final int nested = line.lastIndexOf(": java.");
        return nested >= 0 ? line.substring(nested + 2).trim() : line;
    }

    /**
     * Returns the earlier of the first `java.` and `kotlin.` offsets, or -1 if neither appears.
     */
    private static int firstThrowableOffset(String tail) {
        if (tail == null) return -1;
        final int java = tail.indexOf("java.");
        final int kotlin = tail.indexOf("kotlin.");
        if (java < 0) return kotlin;
        if (kotlin < 0) return java;
        return Math.min(java, kotlin);
    }

    /**
     * Recognises a logcat threadtime prefix by its fixed separators at positions 2, 5, 8, 11 and
     * 14. It returns the text after the first ": " at or after index 18, which follows the tag;
     * other lines are returned unchanged.
     */
    private static String message(String rawLine) {
        if (rawLine == null) return "";
        if (rawLine.length() > 18 && rawLine.charAt(2) == '-'
                && rawLine.charAt(5) == ' ' && rawLine.charAt(8) == ':'
                && rawLine.charAt(11) == ':' && rawLine.charAt(14) == '.') {
            final int sep = rawLine.indexOf(": ", 18);
            if (sep >= 0) return rawLine.substring(sep + 2);
        }
        return rawLine;
    }

    /**
     * The number is the first digit run anywhere after the key, so "pid=x 42" yields 42; returns
     * -1 when the key is absent.
     */
    private static int tokenNumber(String line, String key) {
        final int at = line == null ? -1 : line.indexOf(key);
        return at < 0 ? -1 : parseNumber(line.substring(at + key.length()));
    }

    /**
     * Returns the text after the marker up to whitespace, or null when the marker is missing or
     * directly followed by whitespace or the end of the line.
     */
    private static String tokenAfter(String line, String marker) {
        final int at = line == null ? -1 : line.indexOf(marker);
        if (at < 0) return null;
        final int start = at + marker.length();
        int end = start;
        while (end < line.length() && !Character.isWhitespace(line.charAt(end))) end++;
        return start == end ? null : line.substring(start, end);
    }

    /**
     * Skips leading non-digits, so a minus sign is ignored and "-5" gives 5; no digits or an int
     * overflow gives -1.
     */
    private static int parseNumber(String text) {
        if (text == null) return -1;
        int start = 0;
        while (start < text.length() && !Character.isDigit(text.charAt(start))) start++;
        int end = start;
        while (end < text.length() && Character.isDigit(text.charAt(end))) end++;
        if (end == start) return -1;
        try {
            return Integer.parseInt(text.substring(start, end));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Appends only a positive pid and a non-empty package, so unknown values leave no trace in the
     * output.
     */
    private static void appendIdentity(StringBuilder out, int pid, String packageName) {
        if (pid > 0) out.append(" pid=").append(pid);
        if (packageName != null && !packageName.isEmpty()) out.append(" package=").append(packageName);
    }
}

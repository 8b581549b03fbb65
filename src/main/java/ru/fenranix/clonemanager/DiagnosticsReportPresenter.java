/*
 * Splits a raw diagnostic report into the views shown to users: summary, root cause, current
 * launch, system compatibility, advanced evidence and the unchanged raw text. present cuts off the
 * history part, keeps only the newest launch block, derives a one-line root cause, and gathers
 * compatibility and evidence sections, moving OPLUS reflection method lines out of the backends
 * section into evidence. Sections are found by their "== TITLE ==" markers in the current slice;
 * absent ones are skipped, and each view falls back to a fixed message when empty. The summary
 * reuses DiagnosticsIncident for the event id and state.
 */
package ru.fenranix.clonemanager;

/** Builds focused user-facing diagnostics sections from the current-session report slice. */
public final class DiagnosticsReportPresenter {
    public static final class Presentation {
        public final String summary;
        public final String rootCause;
        public final String currentLaunch;
        public final String systemCompatibility;
        public final String advancedEvidence;
        public final String raw;

        Presentation(String summary, String rootCause, String currentLaunch,
                     String systemCompatibility, String advancedEvidence, String raw) {
            this.summary = summary;
            this.rootCause = rootCause;
            this.currentLaunch = currentLaunch;
            this.systemCompatibility = systemCompatibility;
            this.advancedEvidence = advancedEvidence;
            this.raw = raw;
        }
    }

    private static final String HISTORY = "== HISTORY (PREVIOUS SESSIONS / BUILDS) ==";

    private DiagnosticsReportPresenter() {}

    public static Presentation present(String rawReport) {
        String raw = rawReport == null ? "" : rawReport;
        String current = beforeHistory(raw);
        // The newest launch block also supplies the pid that rootCause uses to tie crash lines to
        // this launch.
        String launch = latestLaunch(section(current, "LAUNCH CORRELATION"));
        if (launch.isEmpty()) launch = "No current launch correlation is available.";
        String rootCause = rootCause(current, launch);

        // The capacities are only initial buffer sizes, not limits.
        StringBuilder compatibility = new StringBuilder(12 * 1024);
        appendSection(compatibility, current, "DEVICE");
        appendSection(compatibility, current, "MULTI INSTANCE");
        // The backends section holds nested "== OPLUS ==" style headings, which would end a plain
        // section lookup early, so it runs until the ROUTE MEMORY heading instead.
        String backends = sectionUntil(current, "SYSTEM PROFILE BACKENDS",
            "ROUTE MEMORY");
        if (!backends.isEmpty()) {
            compatibility.append("SYSTEM PROFILE BACKENDS\n");
            // OPLUS reflection methods are kept in the complete evidence log, but
            // removed from the user-facing compatibility summary.
            compatibility.append(filterBackendReflection(backends)).append('\n');
        }
        appendSection(compatibility, current, "ROUTE MEMORY");
        if (compatibility.length() == 0) {
            compatibility.append("No system compatibility data is available.\n");
        }

        StringBuilder evidence = new StringBuilder(64 * 1024);
        // Gets "" when there is no backends section, so the OPLUS block is then left out.
        String oplusReflection = oplusReflectionOnly(backends);
        if (!oplusReflection.isEmpty()) {
            evidence.append("OPLUS REFLECTION (HIDDEN FROM SUMMARY)\n")
                .append(oplusReflection).append("\n\n");
        }
        appendSection(evidence, current, "NATIVE FAULT");
        appendSection(evidence, current, "ENGINE CRASH DUMPS");
        appendSection(evidence, current, "PROCESS EXITS");
        appendSection(evidence, current, "LOGCAT");
        if (evidence.length() == 0) {
            evidence.append("No advanced current-session evidence.\n");
        }

        String summary = summary(current, rootCause);
        return new Presentation(summary, rootCause, launch.trim(),
            compatibility.toString().trim(), evidence.toString().trim(), raw);
    }

    /**
     * Copies the version, android, device and engine header lines; the size check runs after
     * appending, so the output can pass 2048 characters by one line before the loop stops. The
     * current slice has no history part, so describe sees the same text.
     */
    private static String summary(String current, String rootCause) {
        StringBuilder out = new StringBuilder(1024);
        for (String line : current.split("\\n")) {
            if (line.startsWith("version=") || line.startsWith("android=")
                    || line.startsWith("device=") || line.startsWith("engine=")) {
                out.append(line).append('\n');
            }
            if (out.length() > 2048) break;
        }
        DiagnosticsIncident.Descriptor incident = DiagnosticsIncident.describe(current);
        out.append("event=").append(incident.eventId).append('\n');
        out.append("incident_state=").append(incident.state).append('\n');
        out.append("root_cause=").append(rootCause).append('\n');
        return out.toString().trim();
    }

    /**
     * Tries sources in a fixed order: an uncaught Java line, the last "Caused by:" line, the first
     * line of NATIVE FAULT, then the first CRASH entry in PROCESS EXITS. When the launch has a
     * pid, each source must match it, and the first matching uncaught line wins; without a pid the
     * last uncaught line is used. Example: "uncaught thread=main NullPointerException" gives
     * "Java: NullPointerException".
     */
    private static String rootCause(String current, String latestLaunch) {
        String launchId = token(latestLaunch, "pid");
        // Boundary for lines that may or may not be correlated with the current launch:
        // include uncaught Java cause only when its thread/process belongs to the
        // current launch. If no pid is available, the latest uncaught Java cause is used.
        String unknownJava = null;
        String[] uncaughtLines = current.split("\\n");
        for (String line : uncaughtLines) {
            int index = line.indexOf("uncaught thread=");
            if (index >= 0) {
                index += "uncaught thread=".length();
                int thread = line.indexOf(' ', index);
                // Requires a space after the thread name with text after it; the cause is
                // everything after that space.
                if (thread > 0 && thread + 1 < line.length()) {
                    String cause = line.substring(thread + 1).trim();
                    if (!cause.isEmpty()) {
                        if (launchId == null) unknownJava = cause;
                        else if (lineBelongsToPid(line, launchId)) return "Java: " + cause;
                    }
                }
            }
        }
        if (unknownJava != null) return "Java: " + unknownJava;
        // Reuses unknownJava as a holder; the last matching "Caused by:" line wins, usually the
        // innermost cause of a trace.
        for (String line : current.split("\\n")) {
            int index = line.indexOf("Caused by:");
            if (index >= 0 && (launchId == null || lineBelongsToPid(line, launchId))) {
                String cause = line.substring(index + "Caused by:".length()).trim();
                if (!cause.isEmpty()) unknownJava = cause;
            }
        }
        if (unknownJava != null) return "Java: " + unknownJava;
        String nativeFault = section(current, "NATIVE FAULT").trim();
        // A section that only says no fatal signal occurred is not a native cause.
        if (!nativeFault.isEmpty() && !nativeFault.startsWith("no fatal signal")) {
            String line = firstUsefulLine(nativeFault);
            if (line != null && (launchId == null || lineBelongsToPid(line, launchId))) {
                return "Native: " + line;
            }
        }
        // The first CRASH exit that matches the pid, or any CRASH exit without a pid, is taken.
        String[] exitLines = section(current, "PROCESS EXITS").split("\\n");
        for (String line : exitLines) {
            if (line.contains("reason=CRASH") && (launchId == null
                    || lineBelongsToPid(line, launchId))) {
                return "Process exit: " + line.trim();
            }
        }
        return "No crash root cause for the current launch.";
    }

    /**
     * Keeps the first "build=... session=..." line as a header, then the last line starting with
     * "launch=" and the lines indented by two spaces after it, up to the next launch line.
     * Unindented lines in between are skipped but do not end the block. With no launch line the
     * whole section is returned trimmed.
     */
    private static String latestLaunch(String launchSection) {
        if (launchSection == null || launchSection.trim().isEmpty()) return "";
        int lastLaunch = -1;
        String[] lines = launchSection.split("\\n", -1);
        String session = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (session == null && line.startsWith("build=") && line.contains(" session=")) {
                session = line;
            }
            if (line.startsWith("launch=")) lastLaunch = i;
        }
        if (lastLaunch < 0) return launchSection.trim();

        StringBuilder out = new StringBuilder(768);
        if (session != null) out.append(session).append('\n');
        for (int i = lastLaunch; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            if (i > lastLaunch && trimmed.startsWith("launch=")) break;
            if (i == lastLaunch || line.startsWith("  ")) {
                out.append(line).append('\n');
            }
        }
        return out.toString().trim();
    }

    private static String token(String line, String key) {
        if (line == null) return null;
        String prefix = key + "=";
        for (String token : line.split("\\s+")) {
            if (token.startsWith(prefix) && token.length() > prefix.length()) {
                return token.substring(prefix.length());
            }
        }
        return null;
    }

    private static boolean lineBelongsToPid(String line, String pid) {
        // A line belongs to the pid through pid=, guestPid=, or the pid as a space-delimited word.
        // The pid must not run on into more digits, so pid 12 does not match pid=123.
        return line != null && pid != null && !pid.isEmpty()
            && (java.util.regex.Pattern.compile("(?:pid|guestPid)=" + java.util.regex.Pattern.quote(pid)
                    + "(?!\\d)").matcher(line).find()
                || line.contains(" " + pid + " ") || line.endsWith(" " + pid));
    }

    private static String firstUsefulLine(String text) {
        for (String raw : text.split("\\n")) {
            String line = raw.trim();
            if (!line.isEmpty()) return line;
        }
        return null;
    }

    /**
     * Adds the title, the trimmed body and a blank line; missing or empty sections add nothing.
     */
    private static void appendSection(StringBuilder out, String current, String title) {
        String body = section(current, title);
        if (body.isEmpty()) return;
        out.append(title).append('\n').append(body.trim()).append("\n\n");
    }

    /**
     * Lines from an "== OPLUS ==" heading up to an "== WORK PROFILE ==" heading are treated as
     * OPLUS; reflected method lines there are dropped, while the headings and all other lines are
     * kept unchanged.
     */
    static String filterBackendReflection(String backendSection) {
        StringBuilder out = new StringBuilder(backendSection.length());
        String[] lines = backendSection.split("\\n", -1);
        boolean inOplus = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.equals("== OPLUS ==")) inOplus = true;
            else if (trimmed.equals("== WORK PROFILE ==")) inOplus = false;
            if (!inOplus || !isReflectedMethod(trimmed)) {
                out.append(line).append('\n');
            }
        }
        return out.toString().trim();
    }

    /**
     * The counterpart of filterBackendReflection: returns only the reflected method lines inside
     * the OPLUS block, trimmed, with the headings themselves never copied.
     */
    static String oplusReflectionOnly(String backendSection) {
        if (backendSection == null || backendSection.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        String[] lines = backendSection.split("\\n", -1);
        boolean inOplus = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.equals("== OPLUS ==")) inOplus = true;
            else if (trimmed.equals("== WORK PROFILE ==")) inOplus = false;
            else if (inOplus && isReflectedMethod(trimmed)) {
                out.append(trimmed).append('\n');
            }
        }
        return out.toString().trim();
    }

    /**
     * A line counts as a reflected method when it has "(" followed later by ")", no "=", and is
     * not a note or failure line; "getMode(int)" matches, "mode=1 (x)" does not.
     */
    private static boolean isReflectedMethod(String line) {
        return line != null && !line.isEmpty()
            && line.indexOf('=') < 0
            && !line.startsWith("note:")
            && !line.startsWith("last failure:")
            && !line.startsWith("last read failure:")
            && line.indexOf('(') >= 0
            && line.indexOf(')') > line.indexOf('(');
    }

    private static String beforeHistory(String report) {
        int index = report.indexOf(HISTORY);
        return index >= 0 ? report.substring(0, index) : report;
    }

    /**
     * Unlike section, stops only at the named next heading, so nested "== X ==" lines stay inside
     * the body.
     */
    private static String sectionUntil(String current, String title, String nextTitle) {
        String marker = "== " + title + " ==";
        int start = current.indexOf(marker);
        if (start < 0) return "";
        int bodyStart = start + marker.length();
        if (bodyStart < current.length() && current.charAt(bodyStart) == '\r') bodyStart++;
        if (bodyStart < current.length() && current.charAt(bodyStart) == '\n') bodyStart++;
        int end = current.indexOf("\n== " + nextTitle + " ==", bodyStart);
        return end < 0 ? current.substring(bodyStart) : current.substring(bodyStart, end);
    }

    /**
     * Package-visible so other code in the package can read a single section in the same way.
     */
    static String section(String current, String title) {
        String marker = "== " + title + " ==";
        int start = current.indexOf(marker);
        if (start < 0) return "";
        int bodyStart = start + marker.length();
        if (bodyStart < current.length() && current.charAt(bodyStart) == '\r') bodyStart++;
        if (bodyStart < current.length() && current.charAt(bodyStart) == '\n') bodyStart++;
        int end = current.indexOf("\n== ", bodyStart);
        return end < 0 ? current.substring(bodyStart) : current.substring(bodyStart, end);
    }
}

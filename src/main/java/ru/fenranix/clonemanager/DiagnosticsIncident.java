/*
 * Derives a stable identity for a crash incident from the text of a diagnostic report. describe
 * drops everything from the history marker on, reads build and session ids from the DIAGNOSTIC
 * SESSION section (falling back to LAUNCH CORRELATION), takes the newest launch id, and picks a
 * state from verdict lines of that launch. These values form a basis string that is hashed with
 * SHA-256 into a hex fingerprint, whose first 20 characters give the event id. All helpers are
 * stateless static string scans, so equal input always yields an equal descriptor.
 */
package ru.fenranix.clonemanager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Stable crash-incident identity derived from the current-session diagnostic slice. */
public final class DiagnosticsIncident {
    /**
     * Immutable result of describe; missing ids are stored as "none" rather than null, while
     * fingerprint and eventId are always present.
     */
    public static final class Descriptor {
        public final String buildId;
        public final String sessionId;
        public final String launchId;
        public final String state;
        public final String fingerprint;
        public final String eventId;

        Descriptor(String buildId, String sessionId, String launchId, String state,
                   String fingerprint, String eventId) {
            this.buildId = buildId;
            this.sessionId = sessionId;
            this.launchId = launchId;
            this.state = state;
            this.fingerprint = fingerprint;
            this.eventId = eventId;
        }
    }

    /**
     * Everything from this marker on belongs to earlier sessions or builds and is cut off, so old
     * history cannot change the current incident identity.
     */
    private static final String HISTORY = "== HISTORY (PREVIOUS SESSIONS / BUILDS) ==";

    private DiagnosticsIncident() {}

    /**
     * A null report is treated as empty. Example: a session line "build=42 session=abc", a
     * correlation line "launch=7" and a line "route verdict=ok launch=7" give the basis
     * "build=42|session=abc|launch=7|state=route:ok".
     */
    public static Descriptor describe(String rawReport) {
        String current = beforeHistory(rawReport == null ? "" : rawReport);
        String identity = section(current, "DIAGNOSTIC SESSION");
        String correlation = section(current, "LAUNCH CORRELATION");
        String buildId = token(identity, "build");
        // Older reports may carry build and session only on the correlation line, so that section
        // is the fallback source.
        if (buildId == null) buildId = token(correlation, "build");
        String sessionId = token(identity, "session");
        if (sessionId == null) sessionId = token(correlation, "session");
        // The last launch= line in the section wins, so the newest launch is the one that scopes
        // the verdict lookup.
        String launchId = lastLineToken(correlation, "launch");
        String state = incidentState(current, launchId);
        // Without a session id there is nothing structured to key on, so the whole current slice
        // is hashed, and any change in its text gives a different incident.
        String basis = (sessionId == null || sessionId.isEmpty())
            ? "legacy|" + current
            : "build=" + value(buildId) + "|session=" + sessionId
                + "|launch=" + value(launchId) + "|state=" + state;
        String fingerprint = sha256(basis);
        // The fingerprint is 64 lowercase hex characters; the event id keeps only its first 20
        // behind the "evt-" prefix.
        String eventId = "evt-" + fingerprint.substring(0, 20);
        return new Descriptor(value(buildId), value(sessionId), value(launchId),
            state, fingerprint, eventId);
    }

    private static String incidentState(String current, String launchId) {
        // A vigil verdict takes precedence over a route verdict; both are limited
        // to lines of the current launch when a launch id is known.
        String vigil = lastPrefixedToken(current, "instance vigil verdict=", launchId);
        if (vigil != null) return "vigil:" + vigil;
        String route = lastPrefixedToken(current, "route verdict=", launchId);
        return route != null ? "route:" + route : "none";
    }

    /**
     * Later matching lines overwrite earlier ones, so the last verdict wins. When a launch id is
     * given, only lines with an exact launch=<id> token count. The value is the text after the
     * prefix up to the first space; a line with an empty value keeps the earlier match.
     */
    private static String lastPrefixedToken(String text, String prefix, String launchId) {
        if (text == null) return null;
        String found = null;
        for (String line : text.split("\\n")) {
            if (launchId != null && !launchId.isEmpty()
                    && !launchId.equals(token(line, "launch"))) continue;
            int index = line.indexOf(prefix);
            if (index >= 0) {
                String value = line.substring(index + prefix.length()).trim();
                if (!value.isEmpty()) {
                    int end = value.indexOf(' ');
                    found = end >= 0 ? value.substring(0, end) : value;
                }
            }
        }
        return found;
    }

    private static String beforeHistory(String report) {
        int index = report.indexOf(HISTORY);
        return index >= 0 ? report.substring(0, index) : report;
    }

    /**
     * The body starts after the marker and an optional line break, and runs to the next line that
     * begins with "== " or to the end of the text; a missing marker gives "".
     */
    private static String section(String report, String title) {
        String marker = "== " + title + " ==";
        int start = report.indexOf(marker);
        if (start < 0) return "";
        int bodyStart = start + marker.length();
        if (bodyStart < report.length() && report.charAt(bodyStart) == '\r') bodyStart++;
        if (bodyStart < report.length() && report.charAt(bodyStart) == '\n') bodyStart++;
        int end = report.indexOf("\n== ", bodyStart);
        return end < 0 ? report.substring(bodyStart) : report.substring(bodyStart, end);
    }

    private static String lastLineToken(String section, String key) {
        String found = null;
        for (String line : section.split("\\n")) {
            String value = token(line, key);
            if (value != null) found = value;
        }
        return found;
    }

    /**
     * Returns the value of the first whitespace-separated token of the form key=value; a bare
     * "key=" with no value is skipped, so absent and empty both give null.
     */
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

    private static String value(String value) {
        return value == null || value.isEmpty() ? "none" : value;
    }

    private static String sha256(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // The mask is needed because the byte is sign-extended to int before the shift;
                // each byte becomes two lowercase hex digits.
                out.append(Character.forDigit((b >>> 4) & 0xf, 16));
                out.append(Character.forDigit(b & 0xf, 16));
            }
            return out.toString();
        } catch (Exception exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }
}

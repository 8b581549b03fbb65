/*
 * Turns raw authentication URIs and a session transcript into redacted evidence text. safeUri
 * reduces a URI to its lowercased scheme and host, raw path and a list of sanitized query key
 * names, dropping every query value, while redirectUri pulls the decoded redirect_uri parameter
 * out of a query. summarize scans a transcript for fixed marker substrings and emits one key=value
 * line per marker, plus optional interpretation paragraphs. The URI helpers share queryKeys,
 * safeKey and decode, and every method is static and keeps no state.
 */
package ru.fenranix.clonemanager.space;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Correlates app-initiated authentication redirects with the external
 * identity, GMS and browser-domain visibility evidence collected in one guest
 * session. Evidence only: no claim or action changes Android, GMS or server-side
 * state.
 */
public final class AuthFlowEvidence {
    /**
     * Transcript prefixes; summarize reports no evidence when a transcript contains neither of
     * these two.
     */
    public static final String FLOW = "auth flow ";
    public static final String ENV = "auth env ";

    private AuthFlowEvidence() {}

    public static String safeUri(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "none";
        try {
            URI uri = URI.create(raw.trim());
            StringBuilder out = new StringBuilder();
            String scheme = clean(uri.getScheme());
            if (scheme != null) out.append(scheme.toLowerCase(Locale.ROOT)).append(':');
            String host = clean(uri.getHost());
            if (host != null) out.append("//").append(host.toLowerCase(Locale.ROOT));
            String path = clean(uri.getRawPath());
            if (path != null && !path.isEmpty()) out.append(path);
            // The LinkedHashSet collapses repeated keys and keeps the order in which they first
            // appear.
            Set<String> keys = queryKeys(uri.getRawQuery());
            if (!keys.isEmpty()) {
                out.append("?keys=");
                boolean comma = false;
                for (String key : keys) {
                    if (comma) out.append(',');
                    comma = true;
                    out.append(key);
                }
            }
            return out.length() == 0 ? "opaque" : out.toString();
        } catch (Throwable malformed) {
            return "malformed";
        }
    }

    /**
     * Returns null for null or empty input, a URI without a query, a redirect_uri with no or empty
     * value, or any parse failure; otherwise it returns the URL-decoded value.
     */
    public static String redirectUri(String rawUri) {
        try {
            if (rawUri == null || rawUri.isEmpty()) return null;
            String query = URI.create(rawUri).getRawQuery();
            if (query == null) return null;
            for (String pair : query.split("&")) {
                int separator = pair.indexOf('=');
                // Keys are decoded before the case-insensitive comparison, so a percent-encoded
                // form of redirect_uri also matches.
                String key = decode(separator < 0 ? pair : pair.substring(0, separator));
                if ("redirect_uri".equalsIgnoreCase(key)) {
                    // Only the first redirect_uri key counts, even when it carries no value.
                    if (separator < 0 || separator + 1 >= pair.length()) return null;
                    // URLDecoder turns '+' into a space and %XX escapes into characters.
                    String redirect = decode(pair.substring(separator + 1));
                    return redirect.isEmpty() ? null : redirect;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Each flag below is a plain substring test, so a marker counts whether it appears once or
     * many times anywhere in the transcript.
     */
    public static String summarize(String transcript) {
        if (transcript == null || transcript.isEmpty()
                || (!transcript.contains(ENV) && !transcript.contains(FLOW))) {
            return "no federated-auth evidence in this session\n";
        }
        boolean sberId = transcript.contains("auth flow sid-web");
        boolean redirect = transcript.contains("auth flow redirect target=");
        boolean callback = transcript.contains("auth flow callback");
        boolean identityMismatch = transcript.contains("externalBinderCoherent=false");
        boolean gmsMismatch = transcript.contains("gmsVisibility=mismatch");
        boolean browserMismatch = transcript.contains("browserVisibility=mismatch");
        boolean sbolMismatch = transcript.contains("sbolVisibility=mismatch");
        boolean webview = transcript.contains("auth flow webview");

        StringBuilder out = new StringBuilder(256);
        out.append("sber_id_web=").append(sberId ? "observed" : "not-observed").append('\n');
        out.append("redirect_target=").append(redirect ? "declared" : "not-observed").append('\n');
        out.append("callback=").append(callback ? "observed" : "not-observed").append('\n');
        out.append("external_service_identity=")
                .append(identityMismatch ? "virtual/kernel uid mismatch" : "no mismatch recorded").append('\n');
        out.append("gms_visibility=").append(gmsMismatch ? "mismatch" : "no mismatch recorded").append('\n');
        out.append("browser_visibility=").append(browserMismatch ? "mismatch" : "no mismatch recorded").append('\n');
        out.append("sbol_visibility=").append(sbolMismatch ? "mismatch" : "no mismatch recorded").append('\n');
        out.append("webview_runtime=").append(webview ? "observed" : "not-observed").append('\n');
        // Interpretation is written only when web authentication was seen without a callback, and
        // a browser or SBOL mismatch takes priority over the generic text.
        if (sberId && !callback) {
            if (browserMismatch || sbolMismatch) {
                out.append("interpretation=web authentication was reached, but the guest and host resolve an ")
                        .append("external browser/SBOL auth route differently. Sber documents cross-browser ")
                        .append("completion as a failure mode. Treat this as a concrete compatibility risk, not ")
                        .append("permission to spoof app identity or attestation.\n");
            } else {
                out.append("interpretation=web authentication was reached; no app redirect was observed. ")
                        .append("This alone does not identify a server-side or client-side refusal, and a ")
                        .append("singleTop onNewIntent callback may not appear in lifecycle-only evidence.\n");
            }
        }
        // This check is independent of the block above, so both paragraphs can appear in one
        // summary.
        if (identityMismatch || gmsMismatch) {
            out.append("attestation_environment=external identity/GMS mismatch observed; Play Integrity/AppSet/")
                    .append("SafetyNet results must not be forged. If the login depends on these external ")
                    .append("services, use an Android-owned system/OEM profile route.\n");
        }
        return out.toString();
    }

    /**
     * Stops after 24 distinct keys and skips keys that are empty after sanitizing; for example
     * "&&a=1" yields only "a".
     */
    private static Set<String> queryKeys(String query) {
        Set<String> keys = new LinkedHashSet<>();
        if (query == null || query.isEmpty()) return keys;
        for (String pair : query.split("&")) {
            int separator = pair.indexOf('=');
            String key = safeKey(decode(separator < 0 ? pair : pair.substring(0, separator)));
            if (!key.isEmpty()) keys.add(key);
            if (keys.size() >= 24) break;
        }
        return keys;
    }

    /**
     * Keeps at most 48 characters and replaces anything other than letters, digits, '_', '-' and
     * '.' with '_', so "a b/c" becomes "a_b_c".
     */
    private static String safeKey(String key) {
        if (key == null) return "";
        StringBuilder safe = new StringBuilder(Math.min(key.length(), 48));
        for (int index = 0; index < key.length() && index < 48; index++) {
            char value = key.charAt(index);
            safe.append(Character.isLetterOrDigit(value) || value == '_' || value == '-' || value == '.'
                    ? value : '_');
        }
        return safe.toString();
    }

    /**
     * A bad escape such as "%zz" makes URLDecoder throw, and the raw text is then returned
     * unchanged; null input ends up as "".
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (Throwable malformed) {
            return value == null ? "" : value;
        }
    }

    /**
     * Maps an empty string to null, so callers need only one check.
     */
    private static String clean(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}

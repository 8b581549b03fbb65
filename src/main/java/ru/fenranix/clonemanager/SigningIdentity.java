package ru.fenranix.clonemanager;

import java.util.List;
import java.util.Locale;

/**
 * What this build knows about the certificates its releases were signed with,
 * written so a report can be read without decoding a fingerprint.
 */
public final class SigningIdentity {

    //
    // Digests are compared without regard to case.
    //

    /** The certificate this project signs releases with. */
    public static final String RELEASE_SHA256 =
            "8ab48aa8380b3afc7007ceaa44686ed957a307ef86619f94b3b8fb1430a313b1";

    /** The pre-rotation field certificate. */
    public static final String FIELD_SHA256 =
            "840eeea050fbdde958a5829810a884836f3504a2384198958c8b6300e5b40704";

    /**
     * Holds only static members and is never instantiated.
     */
    private SigningIdentity() { }

    /**
     * Describes the signer digests the platform reported, as report lines.
     *
     * @param digests the signer digests, or null when none were reported
     * @param history the signing lineage digests, or null when none were reported
     */
    public static String describe(List<String> digests, List<String> history,
                                  int androidApiLevel) {
        StringBuilder out = new StringBuilder(512);
        // A null list and an empty list are reported the same way.
        if (digests == null || digests.isEmpty()) {
            out.append("signers=(none reported)\n");
        } else {
            out.append("signers=").append(digests.size()).append('\n');
            for (String digest : digests) {
                out.append("signer=").append(name(digest)).append('\n');
            }
        }
        if (history == null || history.isEmpty()) {
            // Below API 28 the platform has no lineage, so its absence is qualified.
            out.append("history=(none reported");
            // Signing lineage exists from API 28 on. Only below that level is a missing history
            // explained.
            out.append(androidApiLevel < 28
                    ? ": the platform below API 28 has no lineage to report"
                    : "");
            out.append(")\n");
        } else {
            out.append("history=").append(history.size()).append('\n');
            for (String digest : history) {
                // The same "history=" key is used for the count line and for each entry.
                out.append("history=").append(name(digest)).append('\n');
            }
        }
        out.append("verdict=").append(verdict(digests, androidApiLevel)).append('\n');
        return out.toString();
    }

    private static String verdict(List<String> digests, int androidApiLevel) {
        // Only the first reported signer decides the verdict. A null first entry counts as no
        // signer.
        String theirs = (digests == null || digests.isEmpty()) ? null : digests.get(0);
        if (theirs == null) {
            return "unknown: the platform reported no signer, so nothing can be said "
                    + "about whether the next update will install";
        }
        if (RELEASE_SHA256.equalsIgnoreCase(theirs)) {
            return "this phone recorded the release key"
                    + (androidApiLevel >= 28
                    ? ""
                    : " even though it is below API 28, which is unexpected and worth reporting")
                    + "; the universal file installs over it";
        }
        if (FIELD_SHA256.equalsIgnoreCase(theirs)) {
            return "this phone recorded the pre-rotation certificate"
                    + (androidApiLevel >= 28
                    ? ", although API " + androidApiLevel + " should have followed the "
                    + "lineage - the install probably predates 0.4.7 and a reinstall would move it"
                    : ", which is what API " + androidApiLevel + " is expected to do")
                    + "; the universal file installs over it because it still carries "
                    + "that certificate in v1/v2";
        }
        return "this phone recorded a certificate this build does not know ("
                + shorten(theirs) + "): the copy installed here was signed by somebody "
                + "else, and an update from this project will be refused";
    }

    private static String name(String digest) {
        if (digest == null || digest.isEmpty()) {
            return "(empty)";
        }
        // Both constants are lowercase hex, so lowering the reported digest matches it in any
        // case. Locale.US keeps the result independent of the device language.
        String normalised = digest.toLowerCase(Locale.US);
        if (RELEASE_SHA256.equals(normalised)) {
            return digest + " (the release key)";
        }
        if (FIELD_SHA256.equals(normalised)) {
            return digest + " (the pre-rotation field certificate)";
        }
        return digest + " (unrecognised)";
    }

    /**
     * A 64-character digest is cut to its first 8 characters plus "...", 11 characters in all.
     * Values of 8 characters or fewer are returned whole.
     */
    private static String shorten(String value) {
        return value.length() > 8 ? value.substring(0, 8) + "..." : value;
    }
}

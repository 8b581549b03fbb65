/*
 * Decides whether a cloned app needs platform isolation. inspect() checks just one allowlisted
 * package: it reads that package's declared content providers from PackageManager and resolves
 * each name to a full class name with normalizeProviderClass(). It returns a Decision requiring
 * isolation when the named provider class is found. Any other package, a null PackageManager,
 * missing provider data or any exception gives the allow decision.
 */
package ru.fenranix.clonemanager.policy;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * Classifies clones of apps that need platform isolation. T-Bank is explicitly
 * allowlisted (not a broad ru.* heuristic): it is flagged when it declares the
 * Mir HCE provider ru.nspk.mir.hce.sdk.LibContentProvider.
 */
public final class GuestPlatformIsolationPolicy {
    public static final String T_BANK_PACKAGE = "com.idamob.tinkoff.android";
    public static final String MIR_HCE_PROVIDER = "ru.nspk.mir.hce.sdk.LibContentProvider";
    public static final String REASON_T_BANK_MIR_HCE = "tbank-mir-hce-provider-guard";

    public static final class Decision {
        public final boolean requiresPlatformIsolation;
        public final String reason;
        public final String providerClass;
        private Decision(boolean required, String reason, String providerClass) {
            this.requiresPlatformIsolation = required;
            this.reason = reason;
            this.providerClass = providerClass;
        }
        /**
         * The allow decision holds empty strings rather than null, so callers can read reason and
         * providerClass without null checks.
         */
        static Decision allow() { return new Decision(false, "", ""); }
        static Decision requirePlatformIsolation(String reason, String providerClass) {
            return new Decision(true, reason, providerClass);
        }
    }

    private GuestPlatformIsolationPolicy() {}

    /**
     * Fail-open: an inspection exception must not demote ordinary clones.
     */
    public static Decision inspect(PackageManager pm, String packageName) {
        if (pm == null || !T_BANK_PACKAGE.equals(packageName)) return Decision.allow();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
            if (info == null || info.providers == null) return Decision.allow();
            for (ProviderInfo provider : info.providers) {
                if (provider == null) continue;
                // Manifest provider names may be relative, so normalizing first lets a short
                // declaration and a fully qualified one both match the constant.
                String normalized = normalizeProviderClass(packageName, provider.name);
                if (MIR_HCE_PROVIDER.equals(normalized)) {
                    return Decision.requirePlatformIsolation(REASON_T_BANK_MIR_HCE, normalized);
                }
            }
        } catch (Throwable ignored) {
        }
        return Decision.allow();
    }

    static String normalizeProviderClass(String packageName, String rawName) {
        if (rawName == null || rawName.trim().isEmpty()) return "";
        String name = rawName.trim();
        // A leading dot is appended to the package name, so ".Prov" in package a.b becomes
        // a.b.Prov. A name with no dot at all gets one inserted, so "Prov" also becomes a.b.Prov.
        // Dotted names are kept as they are.
        if (name.charAt(0) == '.') return packageName + name;
        return name.indexOf('.') < 0 ? packageName + "." + name : name;
    }
}

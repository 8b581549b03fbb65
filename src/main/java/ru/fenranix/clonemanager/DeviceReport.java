/*
 * Builds the device, signing, multi-instance, system profile backend and route memory sections of
 * the diagnostics report as one string. describe passes each section's builder to
 * DiagnosticsUploader.safely as a lambda with a label, and appends the results under fixed headers
 * in a fixed order. The signing section collects SHA-256 certificate fingerprints through add and
 * hands them to SigningIdentity.describe. It then appends the installer package and the install
 * and update times.
 */
package ru.fenranix.clonemanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.fenranix.clonemanager.backend.CloneController;
import ru.fenranix.clonemanager.backend.VirtualInstanceBackend;
import ru.fenranix.clonemanager.model.CloneProfile;
import ru.fenranix.clonemanager.model.DeviceCapabilities;
import ru.fenranix.clonemanager.policy.RouteMemory;

/**
 * The device, signing, backend and route memory sections of the diagnostics report. Each section is
 * gathered on its own, so one failing does not lose the others.
 */
public final class DeviceReport {
    private DeviceReport() {
    }

    public static String describe(Context context) {
        StringBuilder out = new StringBuilder(8192);
        out.append("== DEVICE ==\n").append(DiagnosticsUploader.safely("capabilities", () -> {
            DeviceCapabilities capabilities = DeviceCapabilities.detect(context);
            return "managed_profiles=" + capabilities.supportsManagedProfiles
                    + "\noem_clone_profile=" + capabilities.hasOemCloneProfile
                    + "\nwork_profile=" + capabilities.hasManagedProfile + '\n';
        })).append(DiagnosticsUploader.safely("profiles", () -> {
            StringBuilder profiles = new StringBuilder(256);
            profiles.append("profiles:\n");
            // Counts the discovered profiles so that an empty result still prints an explanatory
            // line.
            int count = 0;
            for (CloneProfile profile : CloneProfile.discover(context)) {
                count++;
                profiles.append("- id=").append(profile.userId)
                        .append(" kind=").append(profile.kind)
                        .append(" name=").append(profile.displayName).append('\n');
            }
            if (count == 0) {
                profiles.append("- (none: this phone has one user and no clone space)\n");
            }
            return profiles.toString();
        })).append("\n== SIGNING ==\n").append(DiagnosticsUploader.safely("signing", () -> signing(context)))
                .append("\n== MULTI INSTANCE ==\n").append(DiagnosticsUploader.safely("multi instance",
                        () -> new VirtualInstanceBackend(context).diagnostics()))
                .append("\n== SYSTEM PROFILE BACKENDS ==\n").append(DiagnosticsUploader.safely("system profile backends",
                        () -> new CloneController(context).diagnostics()))
                .append("\n== ROUTE MEMORY ==\n").append(DiagnosticsUploader.safely("route memory",
                        () -> RouteMemory.read(context).describe() + '\n'));
        return out.toString();
    }

    /**
     * Which certificates sign this package, its rotation history where the platform reports one, the
     * installer and the install times.
     */
    private static String signing(Context context) throws Exception {
        PackageManager packages = context.getPackageManager();
        String selfPackage = context.getPackageName();
        ArrayList<String> signers = new ArrayList<>(2);
        ArrayList<String> rotationHistory = new ArrayList<>(2);
        // SigningInfo exists from API 28 on. Its rotation history is read only when there is a
        // single signer, so for multi-signer packages rotationHistory stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo self = packages.getPackageInfo(selfPackage, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo info = self.signingInfo;
            if (info != null) {
                add(signers, info.getApkContentsSigners());
                if (!info.hasMultipleSigners()) {
                    add(rotationHistory, info.getSigningCertificateHistory());
                }
            }
        } else {
            // Below API 28 there is no SigningInfo; PackageInfo.signatures is the only source.
            add(signers, packages.getPackageInfo(selfPackage, PackageManager.GET_SIGNATURES).signatures);
        }
        StringBuilder out = new StringBuilder(1024)
                .append(SigningIdentity.describe(signers, rotationHistory, Build.VERSION.SDK_INT));
        String installer;
        // Installer lookup has its own try, so a failure here still leaves the signer lines and
        // install times in the section.
        try {
            installer = packages.getInstallerPackageName(selfPackage);
        } catch (Throwable error) {
            installer = "(unavailable: " + error.getClass().getSimpleName() + ')';
        }
        // A null installer is reported as a sideload.
        out.append("installer=").append(installer == null ? "(none: sideloaded)" : installer).append('\n');
        // Flags 0 is enough here because only firstInstallTime and lastUpdateTime are read.
        PackageInfo self = packages.getPackageInfo(selfPackage, 0);
        SimpleDateFormat when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        out.append("installed=").append(when.format(new Date(self.firstInstallTime)));
        // Equal times, or a lastUpdateTime earlier than firstInstallTime, are both reported as a
        // clean install.
        if (self.lastUpdateTime > self.firstInstallTime) {
            out.append(" updated=").append(when.format(new Date(self.lastUpdateTime)))
                    .append(" (an update over an earlier install)");
        } else {
            out.append(" updated=").append(when.format(new Date(self.lastUpdateTime)))
                    .append(" (a clean install, never updated)");
        }
        out.append('\n');

        return out.toString();
    }

    /** Adds the SHA-256 fingerprint of each certificate as lowercase hex, in the order given. */
    private static void add(List<String> hashes, Signature[] certificates) throws Exception {
        // A null array adds nothing. Null entries inside it are skipped below.
        if (certificates == null) {
            return;
        }
        // One digest instance serves every certificate. It is reset before each use so earlier
        // bytes do not carry over.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature certificate : certificates) {
            if (certificate == null) {
                continue;
            }
            digest.reset();
            byte[] sha = digest.digest(certificate.toByteArray());
            StringBuilder hex = new StringBuilder(sha.length * 2);
            for (byte value : sha) {
                // Each byte becomes two lowercase hex digits. For example, the byte 0xA3 (-93)
                // gives (-93 >> 4) & 0xF = 10 → 'a' and -93 & 0xF = 3 → '3', so "a3".
                hex.append(Character.forDigit((value >> 4) & 0xF, 16));
                hex.append(Character.forDigit(value & 0xF, 16));
            }
            hashes.add(hex.toString());
        }
    }
}

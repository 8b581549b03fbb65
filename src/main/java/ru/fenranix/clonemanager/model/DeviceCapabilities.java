/*
 * Takes a snapshot of the device: whether the platform reports the managed-users feature, whether
 * CloneProfile.discover finds at least one OEM clone or managed work profile, and the build's
 * manufacturer and model.
 */
package ru.fenranix.clonemanager.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class DeviceCapabilities {

    public final boolean supportsManagedProfiles;
    public final boolean hasOemCloneProfile;
    public final boolean hasManagedProfile;
    public final String manufacturer;
    public final String model;

    private DeviceCapabilities(boolean supportsManagedProfiles, boolean hasOemCloneProfile,
                               boolean hasManagedProfile, String manufacturer, String model) {
        this.supportsManagedProfiles = supportsManagedProfiles;
        this.hasOemCloneProfile = hasOemCloneProfile;
        this.hasManagedProfile = hasManagedProfile;
        this.manufacturer = manufacturer;
        this.model = model;
    }

    public static DeviceCapabilities detect(Context context) {
        boolean supportsManaged = context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
        boolean oemClone = false;
        boolean managed = false;
        // The flags are OR-accumulated over every discovered profile; SYSTEM_CLONE, PRIVATE_SPACE
        // and UNKNOWN profiles set neither flag, and with no other profiles both stay false.
        for (CloneProfile profile : CloneProfile.discover(context)) {
            oemClone |= profile.kind == CloneProfile.Kind.OEM_CLONE;
            managed |= profile.kind == CloneProfile.Kind.MANAGED_WORK;
        }
        return new DeviceCapabilities(supportsManaged, oemClone, managed,
                Build.MANUFACTURER, Build.MODEL);
    }
}

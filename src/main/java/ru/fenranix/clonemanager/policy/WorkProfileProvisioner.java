/*
 * Checks whether this device can create a managed profile and starts the system provisioning flow
 * with this app's admin component. isSupported tests the managed-users feature, and isAllowed
 * builds on that test. start hands the request to the system, whose answer reaches the caller's
 * onActivityResult under REQUEST_PROVISION_PROFILE.
 */
package ru.fenranix.clonemanager.policy;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Starts system provisioning of a managed work profile.
 */
public final class WorkProfileProvisioner {
    /**
     * Request code that callers compare in onActivityResult to recognize the provisioning result.
     */
    public static final int REQUEST_PROVISION_PROFILE = 4310;

    private WorkProfileProvisioner() {}

    public static boolean isSupported(Context context) {
        if (context == null) return false;
        try {
            PackageManager pm = context.getPackageManager();
            return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * On Android 7 and later, the answer from isProvisioningAllowed is returned as is, including
     * false. The check falls back to whether any activity resolves the provisioning intent only
     * when that call throws, on Android below 7, or when there is no DevicePolicyManager.
     */
    public static boolean isAllowed(Context context) {
        if (context == null || !isSupported(context)) return false;
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && dpm != null) {
            try {
                return dpm.isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
            } catch (Throwable ignored) {
                // Fall back to checking whether the provisioning activity resolves.
            }
        }
        try {
            PackageManager pm = context.getPackageManager();
            return pm != null && intent.resolveActivity(pm) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean start(Activity activity) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                CloneDeviceAdminReceiver.component(activity));
        // The skip-encryption extra is only sent from Android 7 up to Android 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, true);
        }
        try {
            // True only means the provisioning activity was started; whether a profile was
            // actually created arrives later through the activity result.
            activity.startActivityForResult(intent, REQUEST_PROVISION_PROFILE);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}

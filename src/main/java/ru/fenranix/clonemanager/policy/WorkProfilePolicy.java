/*
 * Applies the admin policies that the owner app needs inside a managed profile it owns.
 * finishProvisioning runs the full pass, which also names and enables the profile.
 * repairIfProfileOwner runs the same pass without those two steps, and only when this package is
 * the profile owner. Each step in reconcile is tried on its own, and a failure is logged without
 * stopping later steps. The exception is a failed setProfileEnabled, which returns false at once.
 */
package ru.fenranix.clonemanager.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

import java.util.Collections;

import ru.fenranix.clonemanager.R;
import ru.fenranix.clonemanager.work.CloneInstallActivity;

/**
 * Small runtime guard over executable provisioning defaults.
 */
public final class WorkProfilePolicy {
    private static final String TAG = "WorkProfilePolicy";

    private WorkProfilePolicy() {}

    public static boolean finishProvisioning(Context context) {
        return reconcile(context, true);
    }

    public static boolean repairIfProfileOwner(Context context) {
        if (!isProfileOwner(context)) return false;
        return reconcile(context, false);
    }

    public static boolean isProfileOwner(Context context) {
        if (context == null) return false;
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) return false;
        try {
            return dpm.isProfileOwnerApp(context.getPackageName());
        } catch (Throwable t) {
            Log.w(TAG, "profile-owner probe failed", t);
            return false;
        }
    }

    /**
     * Returns true only if the relay activity was enabled, the unknown-sources restriction was
     * cleared and both cross-profile filters were added. Naming the profile, clearing old filters
     * and setting the package allowlist do not affect the result.
     */
    private static boolean reconcile(Context context, boolean finishProvisioning) {
        if (context == null) return false;
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null) return false;
        // Admin component supplied by CloneDeviceAdminReceiver; every DevicePolicyManager call
        // below is made on its behalf.
        ComponentName admin = CloneDeviceAdminReceiver.component(context);

        if (finishProvisioning && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                dpm.setProfileName(admin, context.getString(R.string.work_profile_name));
            } catch (Throwable t) {
                Log.w(TAG, "could not name work profile", t);
            }
        }

        boolean relayEnabled = true;
        try {
            PackageManager pm = context.getPackageManager();
            // DONT_KILL_APP keeps the running process alive while the component's enabled state
            // changes.
            pm.setComponentEnabledSetting(
                    new ComponentName(context, CloneInstallActivity.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Throwable t) {
            relayEnabled = false;
            Log.w(TAG, "could not enable work-profile relay", t);
        }

        // Clear the unknown-sources restriction on every provisioning or policy
        // pass so this APK can install into the managed profile.
        boolean installerAllowed = true;
        try {
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
        } catch (Throwable t) {
            installerAllowed = false;
            Log.w(TAG, "could not allow Clone Manager installs in work profile", t);
        }

        boolean crossProfileFilterOk = true;
        try {
            // Clearing first keeps repeated passes from stacking duplicate filters. A failure here
            // is only logged and does not mark the pass as failed.
            dpm.clearCrossProfileIntentFilters(admin);
        } catch (Throwable t) {
            Log.w(TAG, "could not clear stale work-profile filters", t);
        }
        // Uses &= rather than && so the second filter is still attempted when the first fails. For
        // example, true &= false gives false, and false &= true stays false.
        crossProfileFilterOk &= addParentToManagedFilter(
                dpm, admin, "ru.fenranix.clonemanager.action.INSTALL_CLONE");
        crossProfileFilterOk &= addParentToManagedFilter(
                dpm, admin, "ru.fenranix.clonemanager.action.UNINSTALL_CLONE");

        // Refresh the cross-profile package allowlist on every policy pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                dpm.setCrossProfilePackages(
                        admin, Collections.singleton(context.getPackageName()));
            } catch (Throwable t) {
                Log.w(TAG, "could not refresh cross-profile package allowlist", t);
            }
        }

        if (finishProvisioning) {
            try {
                // Runs after every other policy step has been attempted. Its failure returns false
                // regardless of how the earlier steps went.
                dpm.setProfileEnabled(admin);
            } catch (Throwable t) {
                Log.w(TAG, "could not enable work profile", t);
                return false;
            }
        }
        return relayEnabled && crossProfileFilterOk && installerAllowed;
    }

    /**
     * Lets intents with this action and the DEFAULT category, sent from the managed profile,
     * resolve to activities in the parent user. startActivity adds CATEGORY_DEFAULT to implicit
     * intents, so the filter needs that category for them to match.
     */
    private static boolean addParentToManagedFilter(DevicePolicyManager dpm,
                                                    ComponentName admin,
                                                    String action) {
        try {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            dpm.addCrossProfileIntentFilter(admin, filter,
                    DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "could not route " + action + " into managed profile", t);
            return false;
        }
    }
}

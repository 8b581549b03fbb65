/*
 * Device-admin receiver: component() builds the ComponentName for this class, and the
 * profile-provisioning-complete callback is passed on to WorkProfilePolicy.finishProvisioning.
 */
package ru.fenranix.clonemanager.policy;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class CloneDeviceAdminReceiver extends DeviceAdminReceiver {
    public static ComponentName component(Context c) {
        return new ComponentName(c, CloneDeviceAdminReceiver.class);
    }

    @Override public void onProfileProvisioningComplete(Context context, Intent intent) {
        WorkProfilePolicy.finishProvisioning(context);
    }
}

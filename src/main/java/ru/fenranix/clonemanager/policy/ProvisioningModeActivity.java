/*
 * Answers the provisioning-mode query with the managed-profile mode on Android 10 or later. On
 * Android 12 or later it first cancels when the caller's non-empty list of allowed modes leaves
 * out managed profile. Any other launch, such as an older platform or another action, is
 * cancelled, and the activity always finishes in onCreate.
 */
package ru.fenranix.clonemanager.policy;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

/** Fail-closed compatibility handler for the managed-profile provisioning mode query. */
public final class ProvisioningModeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                request != null &&
                DevicePolicyManager.ACTION_GET_PROVISIONING_MODE.equals(request.getAction());
        if (supported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A missing or empty allowed list is treated as allowing every mode, so the
            // managed-profile answer is still given.
            ArrayList<Integer> allowed = request.getIntegerArrayListExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES);
            // Only a managed profile is offered; cancel if the caller disallows it.
            if (allowed != null && !allowed.isEmpty() &&
                    !allowed.contains(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE)) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }
        if (supported) {
            Intent result = new Intent();
            result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                    DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

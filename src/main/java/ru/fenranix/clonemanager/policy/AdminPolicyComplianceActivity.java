/*
 * Finishes at once in onCreate: on Android 10 or later, a launch with the admin-policy-compliance
 * or provisioning-successful action calls WorkProfilePolicy.repairIfProfileOwner and returns OK,
 * and any other launch returns cancelled.
 */
package ru.fenranix.clonemanager.policy;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/** Обработчик завершения создания управляемого профиля. */
public final class AdminPolicyComplianceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A null intent gives a null action, which matches neither constant and so ends in
        // RESULT_CANCELED.
        String action = intent == null ? null : intent.getAction();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (
                DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE.equals(action) ||
                DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL.equals(action))) {
            WorkProfilePolicy.repairIfProfileOwner(this);
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

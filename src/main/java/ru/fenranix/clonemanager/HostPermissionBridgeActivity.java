/*
 * Asks the host app for an Android runtime permission on behalf of one virtual instance, then
 * records an allow for that permission in the instance through the backend. onCreate resolves the
 * instance and checks the request is valid and declared by the host; a granted permission goes
 * straight to applyVirtualAllow, otherwise the system dialog is shown and
 * onRequestPermissionsResult continues. The backend write runs on a single background thread and
 * posts complete back to the UI thread. complete reports only once, through the caller's
 * ResultReceiver when given or a toast otherwise, and then closes the activity.
 */
package ru.fenranix.clonemanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.fenranix.clonemanager.backend.BackendResult;
import ru.fenranix.clonemanager.backend.VirtualInstanceBackend;
import ru.fenranix.clonemanager.model.VirtualInstance;

public final class HostPermissionBridgeActivity extends Activity {
    /**
     * Only used to match the answer in onRequestPermissionsResult to this request.
     */
    private static final int REQUEST_HOST_PERMISSION = 9142;

    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_PERMISSION = "permission";
    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    public static final int RESULT_APPLIED = 1;
    public static final int RESULT_REJECTED = 2;

    /**
     * Set up per activity instance and shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private VirtualInstanceBackend backend;
    private VirtualInstance instance;
    private String permissionName;
    private ResultReceiver resultReceiver;
    /**
     * Guards complete, so only the first outcome is reported and finish is called just once.
     */
    private boolean completed;

    public static Intent intent(
            Context context,
            VirtualInstance instance,
            String permissionName,
            ResultReceiver receiver
    ) {
        // The instance is passed as package name and user id and found again by the backend in
        // onCreate, since the instance object itself is not put into the intent.
        return new Intent(context, HostPermissionBridgeActivity.class)
                .putExtra(EXTRA_PACKAGE, instance.packageName)
                .putExtra(EXTRA_USER_ID, instance.userId)
                .putExtra(EXTRA_PERMISSION, permissionName)
                .putExtra(EXTRA_RESULT_RECEIVER, receiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backend = new VirtualInstanceBackend(this);
        String packageName = getIntent().getStringExtra(EXTRA_PACKAGE);
        // -1 is used when the extra is missing.
        int userId = getIntent().getIntExtra(EXTRA_USER_ID, -1);
        permissionName = getIntent().getStringExtra(EXTRA_PERMISSION);
        resultReceiver = readReceiver(getIntent());
        instance = backend.find(packageName, userId);
        if (instance == null || permissionName == null || permissionName.trim().isEmpty()) {
            complete(false, getString(R.string.error_permission_request_invalid));
            return;
        }
        // Runtime permissions the host manifest does not declare cannot be granted, so these are
        // refused before any dialog is shown.
        if (!backend.isHostPermissionDeclared(permissionName)) {
            complete(false, getString(R.string.error_host_permission_not_declared));
            return;
        }
        if (checkSelfPermission(permissionName) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            applyVirtualAllow();
        } else if (savedInstanceState == null) {
            // A recreated activity keeps waiting for the request made before it was recreated.
            requestPermissions(requestSet(permissionName), REQUEST_HOST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_HOST_PERMISSION) {
            return;
        }
        // The outcome is read again with checkSelfPermission instead of grantResults, so for the
        // fine and coarse location pair only the requested permission decides success.
        if (checkSelfPermission(permissionName) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            applyVirtualAllow();
        } else {
            complete(false, getString(R.string.error_android_permission_denied));
        }
    }

    private String[] requestSet(String requested) {
        // Recent Android versions expect fine location to be requested together with coarse, so
        // coarse is added when the host declares it.
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(requested)
                && backend.isHostPermissionDeclared(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }
        return new String[]{requested};
    }

    private void applyVirtualAllow() {
        // The backend write is kept off the UI thread, and complete is posted back because it
        // touches the UI and calls finish.
        executor.execute(() -> {
            BackendResult result =
                    backend.setPermission(instance, permissionName, 1);
            runOnUiThread(() -> complete(result.success, result.message));
        });
    }

    private void complete(boolean success, String message) {
        if (completed) {
            return;
        }
        completed = true;
        Bundle response = new Bundle();
        response.putBoolean("success", success);
        response.putString("message", message);
        if (resultReceiver != null) {
            // The bundle carries success and message keys, and the result code is RESULT_APPLIED
            // or RESULT_REJECTED to match.
            resultReceiver.send(success ? RESULT_APPLIED : RESULT_REJECTED, response);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @SuppressWarnings("deprecation")
    private static ResultReceiver readReceiver(Intent intent) {
        // Android 13 and later use the typed getParcelableExtra, and older versions the deprecated
        // untyped form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(EXTRA_RESULT_RECEIVER, ResultReceiver.class);
        }
        return intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}

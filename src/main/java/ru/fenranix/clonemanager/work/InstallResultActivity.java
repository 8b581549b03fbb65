/*
 * Turns a PackageInstaller outcome intent into feedback for the user. When the status asks for
 * user action, handle launches the attached confirmation screen; every other status shows a toast.
 * InstallResultReceiver calls the same handle, and hereCanHost tells whether c is an activity able
 * to start the screen in its own task. Before launch, the screen is pinned to a resolved system
 * component and stripped of URI-grant flags.
 */
package ru.fenranix.clonemanager.work;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import ru.fenranix.clonemanager.R;

/** Shows the outcome the package installer reports, opening its confirmation screen when it asks for one. */
public final class InstallResultActivity extends Activity {

    private static final String TAG = "InstallResult";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Passes true because this is an activity, then finishes at once; the confirmation screen,
        // if any, has already been started from it.
        handle(this, getIntent(), true);
        finish();
    }

    static void handle(Context c, Intent outcome, boolean hereCanHost) {
        if (c == null || outcome == null) return;

        // An intent without a status is treated as a failure.
        int status = outcome.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent screen = outcome.getParcelableExtra(Intent.EXTRA_INTENT);
            if (screen == null) {
                Log.w(TAG, "the system asked for confirmation and attached no screen to show");
                Toast.makeText(c, R.string.error_confirmation_missing, Toast.LENGTH_LONG).show();
                return;
            }
            ComponentName target = systemTarget(c, screen);
            if (target == null) {
                Log.w(TAG, "the attached confirmation screen does not belong to the system");
                Toast.makeText(c, R.string.error_confirmation_missing, Toast.LENGTH_LONG).show();
                return;
            }
            // Clearing the selector and setting the explicit component makes the launch start
            // exactly the verified component instead of resolving the intent again.
            screen.setSelector(null);
            screen.setComponent(target);
            // Removing the grant flags means launching the screen passes on no URI access from
            // this app.
            screen.setFlags(screen.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            // Starting an activity from a non-activity context, such as a receiver, needs
            // NEW_TASK.
            if (!hereCanHost) screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                c.startActivity(screen);
            } catch (Throwable noVehicle) {
                Log.w(TAG, "the install confirmation would not open", noVehicle);
                Toast.makeText(c, R.string.error_confirmation_missing, Toast.LENGTH_LONG).show();
            }
            return;
        }

        String message;
        if (status == PackageInstaller.STATUS_SUCCESS) {
            message = c.getString(R.string.message_done);
        } else {
            // Prefers the installer's own message and falls back to a generic string only when it
            // sent none.
            message = outcome.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.w(TAG, "install reported status " + status + ": " + message);
            if (message == null) message = c.getString(R.string.error_operation_incomplete);
        }
        Toast.makeText(c, message, Toast.LENGTH_LONG).show();
    }

    /** Resolves the screen and returns its component only when a system package provides it. */
    private static ComponentName systemTarget(Context c, Intent screen) {
        PackageManager pm = c.getPackageManager();
        ComponentName target = screen.resolveActivity(pm);
        // Rejects an intent that resolves to nothing or to this app itself.
        if (target == null || c.getPackageName().equals(target.getPackageName())) return null;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(target.getPackageName(), 0);
            // FLAG_SYSTEM marks packages on the system image, including updated ones.
            return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? target : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

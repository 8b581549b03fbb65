/*
 * Carries out an install or uninstall request from an Intent, and only when this app is the
 * profile owner. For an install, the APK URIs come from the intent's ClipData; the first is
 * written as base.apk and the rest as split_N.apk into one PackageInstaller session. That session
 * is committed with a PendingIntent aimed at InstallResultActivity, and any failure while
 * preparing it abandons the session and opens the store listing instead. An uninstall reports
 * through the same result path. Every path ends in finish(), so the activity shows nothing of its
 * own beyond toasts.
 */
package ru.fenranix.clonemanager.work;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.fenranix.clonemanager.R;

/**
 * Installs or removes a package inside the profile this app owns.
 */
public final class CloneInstallActivity extends Activity {

    private static final String TAG = "CloneInstall";
    /**
     * Sentinel for a session that was never created, which release treats as nothing to abandon.
     */
    private static final int NO_SESSION = -1;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        if (dpm == null || !dpm.isProfileOwnerApp(getPackageName())) {
            finishWithMessage(getString(R.string.error_installer_outside_space));
            return;
        }

        Intent request = getIntent();
        String action  = request.getAction();
        String pkg     = request.getStringExtra(WorkProfileProtocol.EXTRA_PACKAGE);

        // The name is checked before it is used in the store URI and in the result action string.
        if (pkg == null || !pkg.matches("[A-Za-z0-9._]+")) {
            finishWithMessage(getString(R.string.error_invalid_package));
            return;
        }

        if (WorkProfileProtocol.ACTION_INSTALL.equals(action)) {
            install(pkg, collectUris(request));
        } else if (WorkProfileProtocol.ACTION_UNINSTALL.equals(action)) {
            uninstall(pkg);
        } else {
            // An unknown action finishes silently.
            finish();
        }
    }

    /**
     * Items without a URI are skipped and the ClipData order is kept, because install treats the
     * first URI as the base APK.
     */
    private List<Uri> collectUris(Intent request) {
        List<Uri> out = new ArrayList<>();
        ClipData clip = request.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) out.add(u);
            }
        }
        return out;
    }

    /** Installs the APKs behind the given URIs, falling back to the store when there are none or they cannot be written. */
    private void install(String pkg, List<Uri> uris) {
        // No ClipData, or no URIs in it, sends the user straight to the store.
        if (uris.isEmpty()) {
            openStore(pkg);
            return;
        }

        PackageInstaller installer = getPackageManager().getPackageInstaller();

        // Declared outside the try so the catch can close and abandon whatever was created before
        // a failure.
        int sessionId = NO_SESSION;
        PackageInstaller.Session session = null;
        try {
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(pkg);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later this asks to install without a prompt; the system may
                // still answer STATUS_PENDING_USER_ACTION, which InstallResultActivity handles.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }

            sessionId = createSession(installer, params);

            session = installer.openSession(sessionId);
            byte[] buf = new byte[65536];

            for (int k = 0; k < uris.size(); k++) {
                Uri uri = uris.get(k);
                // Three URIs give base.apk, split_1.apk and split_2.apk; names must be unique
                // within the session.
                String name = (k == 0) ? "base.apk" : ("split_" + k + ".apk");

                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = session.openWrite(name, 0, -1)) {
                    if (in == null) throw new IllegalStateException("APK is unavailable");
                    int n;
                    while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
                    // Flushes the written bytes to storage before the stream closes and before
                    // commit.
                    session.fsync(out);
                }
            }

            // The outcome arrives later through resultSender; reaching this point only means the
            // session was submitted.
            session.commit(resultSender(sessionId));
        } catch (Throwable prepareFailure) {
            if (session != null) {
                try {
                    session.close();
                } catch (Throwable closeFailure) {
                    prepareFailure.addSuppressed(closeFailure);
                }
            }

            Log.w(TAG, "install of " + pkg + " failed", prepareFailure);

            release(installer, sessionId);

            Toast.makeText(this, R.string.error_apk_prepare_failed, Toast.LENGTH_LONG).show();
            openStore(pkg);
            return;
        }

        // A failure to close after a successful commit still shows the prepare-failed toast and
        // opens the store.
        try {
            if (session != null) {
                session.close();
            }
            Toast.makeText(this, R.string.message_confirm_install, Toast.LENGTH_LONG).show();
            finish();
        } catch (Throwable closeFailure) {
            Log.w(TAG, "install of " + pkg + " failed", closeFailure);
            Toast.makeText(this, R.string.error_apk_prepare_failed, Toast.LENGTH_LONG).show();
            openStore(pkg);
        }
    }

    /** Creates a session; if none can be created, abandons this app's own sessions and tries once more. */
    private int createSession(PackageInstaller installer, PackageInstaller.SessionParams params)
            throws IOException {
        try {
            return installer.createSession(params);
        } catch (IllegalStateException noRoom) {
            Log.w(TAG, "no room for an install session; releasing this app's own", noRoom);

            int freed = 0;
            try {
                // Abandons every session this app owns, including any other install still in
                // progress.
                for (PackageInstaller.SessionInfo mine : installer.getMySessions()) {
                    if (release(installer, mine.getSessionId())) freed++;
                }
            } catch (Throwable cleanupFailure) {
                Log.w(TAG, "could not enumerate this app's install sessions", cleanupFailure);
            }

            // If nothing was freed, the original exception propagates so install falls back to the
            // store.
            if (freed == 0) throw noRoom;
            return installer.createSession(params);
        }
    }

    /** Abandons the session and tells whether it was released. */
    private boolean release(PackageInstaller installer, int sessionId) {
        if (sessionId == NO_SESSION) return false;

        try {
            installer.abandonSession(sessionId);
            return true;
        } catch (Throwable cleanupFailure) {
            Log.w(TAG, "could not release install session " + sessionId, cleanupFailure);
            return false;
        }
    }

    private void uninstall(String pkg) {
        try {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            // The request code comes from the package name's hash, while install uses the session
            // id, so each request gets its own action string and PendingIntent.
            installer.uninstall(pkg, resultSender(pkg.hashCode()));
            Toast.makeText(this, R.string.message_confirm_removal, Toast.LENGTH_LONG).show();
        } catch (Throwable uninstallFailure) {
            Log.w(TAG, "removal of " + pkg + " failed", uninstallFailure);
            Toast.makeText(this, R.string.error_remove_failed, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * Sender through which the installer reports the outcome to InstallResultActivity;
     * mutable so the installer can add its status extras.
     */
    private IntentSender resultSender(int requestCode) {
        // The action includes the request code because PendingIntent matching ignores extras, so
        // different requests yield distinct PendingIntents and FLAG_UPDATE_CURRENT does not merge
        // them.
        Intent report = new Intent(this, InstallResultActivity.class)
                .setAction("ru.fenranix.clonemanager.INSTALL_RESULT_" + requestCode);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        return PendingIntent.getActivity(this, requestCode, report, flags).getIntentSender();
    }

    private void openStore(String pkg) {
        try {
            Intent market = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + pkg));
            // NEW_TASK lets the store run in its own task after this activity finishes.
            market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(market);
        } catch (Throwable noStore) {
            finishWithMessage(getString(R.string.error_no_app_store));
            return;
        }
        finish();
    }

    private void finishWithMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }
}

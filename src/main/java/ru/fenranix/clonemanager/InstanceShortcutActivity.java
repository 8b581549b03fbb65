/*
 * Opens one virtual instance from a launcher shortcut that carries its package name and user id.
 * onCreate hands the lookup and launch to a background thread, which lists the package's
 * instances, launches the one whose userId matches, and turns a missing instance or a thrown error
 * into an error result. The result is posted to the main thread, which shows a toast on failure
 * and closes the activity; onDestroy drops pending posts and stops the executor.
 */
package ru.fenranix.clonemanager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.fenranix.clonemanager.backend.BackendResult;
import ru.fenranix.clonemanager.backend.VirtualInstanceBackend;
import ru.fenranix.clonemanager.model.VirtualInstance;

/** Launcher entry point for one concrete virtual instance. */
public final class InstanceShortcutActivity extends Activity {

    public static final String ACTION_OPEN_INSTANCE = "ru.fenranix.clonemanager.action.OPEN_INSTANCE";
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_USER_ID = "user_id";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getIntent().getStringExtra(EXTRA_PACKAGE);
        int userId = getIntent().getIntExtra(EXTRA_USER_ID, -1);
        executor.execute(() -> {
            BackendResult result = open(packageName, userId);
            main.post(() -> {
                // Skips the toast and a second finish once the activity is already finishing.
                if (isFinishing()) return;
                // The application context is used because the activity closes right after the
                // toast is shown.
                if (!result.success) Toast.makeText(getApplicationContext(), result.message, Toast.LENGTH_LONG).show();
                finish();
            });
        });
    }

    private BackendResult open(String packageName, int userId) {
        try {
            VirtualInstanceBackend backend = new VirtualInstanceBackend(this);
            // The first instance with the same userId is launched, and any later match is ignored.
            for (VirtualInstance instance : backend.list(packageName)) {
                if (instance.userId == userId) {
                    return backend.launch(instance);
                }
            }
            return BackendResult.error(getString(R.string.error_instance_gone));
        } catch (Throwable error) {
            // The error class name is put into the launch-failed message.
            return BackendResult.error(getString(R.string.error_launch_failed, error.getClass().getSimpleName()));
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a result still queued for the main thread, so it does not run against a destroyed
        // activity.
        main.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        super.onDestroy();
    }
}

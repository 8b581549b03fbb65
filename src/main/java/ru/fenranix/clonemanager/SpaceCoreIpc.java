/*
 * Retries a caller-supplied SpaceCore operation when it fails because a Binder peer or the system
 * process died, and rethrows any other failure at once. `call` holds the retry loop, `run` adapts
 * a void action to it by returning null, and `isDeadBinder` decides which failures can be retried
 * by scanning the cause chain. Each retry is logged and, when a context is given, appended to
 * diagnostics before a growing sleep.
 */
package ru.fenranix.clonemanager;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.SystemClock;
import android.util.Log;

public final class SpaceCoreIpc {
    public interface Call<T> {
        T run() throws Throwable;
    }

    public interface Action {
        void run() throws Throwable;
    }

    private static final String TAG = "CloneManager.Space";
    private static final int MAX_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 250L;

    private SpaceCoreIpc() {
    }

    public static <T> T call(Context context, String operation, Call<T> call) throws Throwable {
        Throwable last = null;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                return call.run();
            } catch (Throwable throwable) {
                last = throwable;
                // Other errors escape on the first attempt, and a dead-binder error on the third
                // attempt also escapes, so there are at most two retries.
                if (!isDeadBinder(throwable) || attempt == MAX_ATTEMPTS) {
                    throw throwable;
                }

                // The retry count is shown out of two, so the messages read "retry 1/2" and then
                // "retry 2/2".
                String message = "SpaceCore Binder died during " + operation
                        + "; retry " + attempt + "/" + (MAX_ATTEMPTS - 1);
                Log.w(TAG, message, throwable);
                if (context != null) {
                    SpaceDiagnostics.append(context.getApplicationContext(), message);
                }
                // Backoff grows linearly: 250 ms after the first failure, then 500 ms after the
                // second.
                SystemClock.sleep(RETRY_DELAY_MS * attempt);
            }
        }

        if (last != null) {
            throw last;
        }
        throw new IllegalStateException("SpaceCore operation failed without an error");
    }

    public static void run(Context context, String operation, Action action) throws Throwable {
        call(context, operation, () -> {
            action.run();
            return null;
        });
    }

    // Walks the cause chain (bounded depth) looking for a dead Binder or system.
    public static boolean isDeadBinder(Throwable throwable) {
        // The cap of 12 levels bounds the walk on very long cause chains.
        for (int depth = 0; throwable != null && depth < 12; depth++) {
            if (throwable instanceof DeadObjectException
                    || "android.os.DeadSystemException".equals(throwable.getClass().getName())) {
                return true;
            }
            Throwable cause = throwable.getCause();
            // A throwable that names itself as its cause ends the search instead of looping on the
            // same object.
            if (cause == throwable) {
                return false;
            }
            throwable = cause;
        }
        return false;
    }
}

package ru.fenranix.clonemanager.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

/**
 * Observes managed-profile availability through platform broadcasts.  Callers
 * own the returned registration and must close it to remove the receiver.
 */
public final class ProfileAvailabilityMonitor {
    public interface Listener {
        /** Called after this app has observed a relevant framework broadcast. */
        void onProfileStateChanged(String action);
    }

    /** Close-once lifetime token for the platform receiver. */
    public static final class Registration implements AutoCloseable {
        private final Context context;
        private final BroadcastReceiver receiver;
        private boolean closed;

        Registration(Context context, BroadcastReceiver receiver) {
            this.context = context;
            this.receiver = receiver;
        }

        public boolean isActive() {
            return context != null && receiver != null && !closed;
        }

        /**
         * Idempotent: later calls do nothing, and unregister errors are swallowed.
         */
        @Override public void close() {
            if (closed) return;
            closed = true;
            if (context != null && receiver != null) {
                try {
                    context.unregisterReceiver(receiver);
                } catch (Throwable ignored) {
                    // The receiver is no longer registered.
                }
            }
        }
    }

    private static final String TAG = "ProfileAvailability";

    private ProfileAvailabilityMonitor() {}

    /**
     * Registers for managed-profile availability changes.  The caller owns the
     * returned close-once token.  If the receiver cannot be installed, an inactive
     * registration is returned instead of propagating the platform exception.
     */
    public static Registration register(Context context, final Listener listener) {
        // Null input yields an inactive registration whose close() does nothing.
        if (context == null || listener == null) {
            return new Registration(null, null);
        }
        Context appContext;
        try {
            appContext = context.getApplicationContext();
        } catch (Throwable ignored) {
            appContext = null;
        }
        // The application context keeps the receiver independent of a short-lived caller context.
        // The given context is used when none is available.
        final Context receiverContext = appContext != null ? appContext : context;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            // The action is re-checked so that only the three filtered actions reach the listener.
            @Override public void onReceive(Context ignored, Intent intent) {
                if (intent == null) return;
                String action = intent.getAction();
                if (!isRelevant(action)) return;
                try {
                    listener.onProfileStateChanged(action);
                } catch (Throwable error) {
                    // Keep listener faults from escaping the broadcast callback.
                    Log.w(TAG, "profile-state listener failed", error);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MANAGED_PROFILE_AVAILABLE);
        filter.addAction(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE);
        // This literal also appears in isRelevant; both must stay in step.
        filter.addAction("android.app.action.MANAGED_PROFILE_PROVISIONED");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ requires an explicit export flag for runtime receivers.
                receiverContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                receiverContext.registerReceiver(receiver, filter);
            }
            // Stores the context actually used, because unregistering must go through the same
            // one.
            return new Registration(receiverContext, receiver);
        } catch (Throwable error) {
            // On failure the error is logged and an inactive registration is returned; callers
            // check isActive().
            Log.w(TAG, "could not register profile-state receiver", error);
            return new Registration(null, null);
        }
    }

    static boolean isRelevant(String action) {
        return Intent.ACTION_MANAGED_PROFILE_AVAILABLE.equals(action) ||
                Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE.equals(action) ||
                "android.app.action.MANAGED_PROFILE_PROVISIONED".equals(action);
    }
}

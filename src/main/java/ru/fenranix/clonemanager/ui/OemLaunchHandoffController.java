/*
 * Binds an `OemLaunchHandoff` to a host activity and a dialog window. `attach` registers app-wide
 * lifecycle callbacks, filtered to this activity, and a window-focus listener on the dialog's
 * decor view, and feeds both into the handoff. `launch` arms the handoff, runs the request,
 * reports acceptance or rejection, and schedules a watchdog. Every handoff event is written to
 * diagnostics. The two unverified outcomes also trigger an automatic upload and a panel offering
 * the system launcher. `detach` removes the listeners and disposes the handoff, after which
 * `launch` returns false.
 */
package ru.fenranix.clonemanager.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import ru.fenranix.clonemanager.DiagnosticsUploader;
import ru.fenranix.clonemanager.R;
import ru.fenranix.clonemanager.SpaceDiagnostics;
import ru.fenranix.clonemanager.data.AppRepository;
import ru.fenranix.clonemanager.model.AppEntry;

final class OemLaunchHandoffController {
    /**
     * This delay starts when an accepted request is reported. If no departure is seen in that
     * time, the watchdog yields NO_TRANSITION_UNVERIFIED.
     */
    private static final long WATCHDOG_MS = 1_500L;

    interface LaunchRequest {
        AppRepository.LaunchAttempt run();
    }

    interface Ui {
        boolean isShowing();
        void showProgress(CharSequence message);
        void showStatus(CharSequence message, boolean success);
        void showUnverifiedPanel(CharSequence title, CharSequence message,
                CharSequence actionText, Runnable action);
    }

    private final Activity activity;
    private final AppEntry app;
    private final AppRepository repository;
    private final Handler main;
    private final Ui ui;
    private final OemLaunchHandoff handoff;

    private Application.ActivityLifecycleCallbacks activityLifecycle;
    private ViewTreeObserver dialogFocusObserver;
    private ViewTreeObserver.OnWindowFocusChangeListener dialogFocusListener;
    /**
     * The host activity is assumed resumed until a pause callback says otherwise. The dialog
     * counts as unfocused until `attach` reads its real focus.
     */
    private boolean hostActivityResumed = true;
    private boolean dialogWindowFocused;

    OemLaunchHandoffController(Activity activity, AppEntry app, AppRepository repository,
            Handler main, Ui ui) {
        if (activity == null || app == null || repository == null || main == null || ui == null) {
            throw new IllegalArgumentException("OEM handoff dependencies are required");
        }
        this.activity = activity;
        this.app = app;
        this.repository = repository;
        this.main = main;
        this.ui = ui;
        this.handoff = new OemLaunchHandoff(this::onOemLaunchEvent);
    }

    /**
     * Lifecycle callbacks are registered first. Without a decor view the dialog stays unfocused,
     * so the handoff can never recognise a return for this controller.
     */
    void attach(Window window) {
        attachActivityLifecycle();
        View decor = window == null ? null : window.getDecorView();
        if (decor == null) {
            dialogWindowFocused = false;
            return;
        }
        dialogFocusObserver = decor.getViewTreeObserver();
        dialogFocusListener = hasFocus -> {
            dialogWindowFocused = hasFocus;
            handoff.onDialogFocusChanged(hasFocus);
        };
        dialogFocusObserver.addOnWindowFocusChangeListener(dialogFocusListener);
        // The focus listener fires only on changes, so the current focus is read and pushed into
        // the handoff once by hand.
        dialogWindowFocused = decor.hasWindowFocus();
        handoff.onDialogFocusChanged(dialogWindowFocused);
    }

    void detach() {
        // Removing a listener from a ViewTreeObserver that is no longer alive throws
        // `IllegalStateException`, hence the `isAlive` check.
        if (dialogFocusObserver != null && dialogFocusListener != null && dialogFocusObserver.isAlive()) {
            dialogFocusObserver.removeOnWindowFocusChangeListener(dialogFocusListener);
        }
        dialogFocusObserver = null;
        dialogFocusListener = null;
        detachActivityLifecycle();
        handoff.dispose();
    }

    /**
     * Returns true when this call's request was accepted or an earlier one is still pending, and
     * false on rejection or after `detach`.
     */
    boolean launch(int userId, String route, CharSequence progressMessage,
            CharSequence rejectedMessage, LaunchRequest request) {
        boolean armed = handoff.arm(app.packageName, userId, route,
                hostActivityResumed, dialogWindowFocused);
        if (!armed) {
            // A pending request already owns this handoff; no second request is started.
            if (handoff.isPending()) ui.showProgress(progressMessage);
            // Not armed and not pending can only mean the handoff is disposed, so false is
            // returned.
            return handoff.isPending();
        }
        // The id is captured so a watchdog from an earlier operation cannot time out a later one.
        String currentOperation = handoff.operationId();
        AppRepository.LaunchAttempt attempt;
        try {
            // The request runs synchronously on the caller's thread. Any throwable becomes a
            // failed attempt whose detail names the class, for example
            // "request_exception_SecurityException".
            attempt = request.run();
        } catch (Throwable t) {
            attempt = AppRepository.LaunchAttempt.failed(
                    "request_exception_" + t.getClass().getSimpleName());
        }
        if (attempt == null || !attempt.requestAccepted) {
            handoff.requestRejected(attempt == null ? "null_launch_attempt" : attempt.detail);
            ui.showStatus(rejectedMessage, false);
            return false;
        }
        ui.showProgress(progressMessage);
        handoff.requestAccepted(attempt.detail);
        // Even when the ids match, the timeout acts only if the handoff is still in
        // ACCEPTED_WAITING.
        main.postDelayed(() -> {
            if (currentOperation.equals(handoff.operationId())) {
                handoff.onNoTransitionTimeout();
            }
        }, WATCHDOG_MS);
        return true;
    }

    private void attachActivityLifecycle() {
        // The guard prevents double registration, and resuming is assumed at the moment of
        // attaching.
        if (activityLifecycle != null) return;
        hostActivityResumed = true;
        activityLifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity current) {
                // These callbacks see every activity in the application, so only this controller's
                // activity is tracked.
                if (current != activity) return;
                hostActivityResumed = true;
                handoff.onActivityResumed();
            }

            @Override public void onActivityPaused(Activity current) {
                if (current != activity) return;
                hostActivityResumed = false;
                handoff.onActivityPaused();
            }

            @Override public void onActivityCreated(Activity current, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity current) {}
            @Override public void onActivityStopped(Activity current) {}
            @Override public void onActivitySaveInstanceState(Activity current, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity current) {}
        };
        activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycle);
    }

    private void detachActivityLifecycle() {
        if (activityLifecycle == null) return;
        activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycle);
        activityLifecycle = null;
    }

    /**
     * This is called synchronously from inside the handoff's lock, possibly off the main thread.
     * So only diagnostics run here, and UI work is posted to `main`.
     */
    private void onOemLaunchEvent(OemLaunchHandoff.Event event) {
        if (event == null) return;
        SpaceDiagnostics.appendAsync(activity, event.diagnosticLine());
        if (event.kind != OemLaunchHandoff.EventKind.RETURNED_UNVERIFIED
                && event.kind != OemLaunchHandoff.EventKind.NO_TRANSITION_UNVERIFIED) {
            return;
        }
        // Both unverified kinds share this upload reason.
        DiagnosticsUploader.sendAutomatically(activity, "oem-handoff-returned-unverified");
        main.post(() -> {
            // The dialog may have closed before the posted runnable runs, in which case no panel
            // is shown.
            if (!ui.isShowing()) return;
            int body = event.kind == OemLaunchHandoff.EventKind.RETURNED_UNVERIFIED
                    ? R.string.dialog_oem_launch_unverified_message
                    : R.string.dialog_oem_launch_no_transition_message;
            ui.showUnverifiedPanel(
                    activity.getString(R.string.dialog_oem_launch_unverified_title),
                    activity.getString(body),
                    activity.getString(R.string.action_open_system_launcher),
                    this::openSystemLauncherFallback);
        });
    }

    /**
     * The outcome is always logged, and the user sees an error only when the system-launcher
     * request is null or not accepted.
     */
    private void openSystemLauncherFallback() {
        AppRepository.LaunchAttempt attempt = repository.openSystemLauncher();
        SpaceDiagnostics.appendAsync(activity, "external_handoff fallback=system-home"
                + " requestAccepted=" + (attempt != null && attempt.requestAccepted)
                + " positiveEvidence=false detail="
                + (attempt == null ? "null_attempt" : attempt.detail));
        if (attempt == null || !attempt.requestAccepted) {
            ui.showStatus(activity.getString(R.string.error_open_system_launcher), false);
        }
    }
}

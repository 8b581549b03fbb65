/*
 * Tracks one launch request at a time through `State`, fed by `arm`, the API result calls,
 * activity and dialog-focus callbacks, and a watchdog timeout. Every transition is reported
 * synchronously to the listener as an `Event` snapshot, while the object's lock is held. `arm`
 * must come first: it moves to REQUESTING, and `requestAccepted` or `requestRejected` act only in
 * that state. Departure is latched once per operation. A return counts only when the activity is
 * resumed and the dialog is focused at the same time.
 */
package ru.fenranix.clonemanager.ui;

import java.util.Locale;
import java.util.UUID;

/**
 * Pure state machine for what the delegated host verifiably does after an
 * accepted launch request.  Ordinary host notifications are treated as
 * departure/return signals only and never as positive launch evidence.
 */
public final class OemLaunchHandoff {
    /**
     * REQUESTING, ACCEPTED_WAITING and AWAY are the pending states. The others last until the next
     * `arm`, except DISPOSED, which is permanent.
     */
    public enum State {
        IDLE,
        REQUESTING,
        ACCEPTED_WAITING,
        AWAY,
        RETURNED_UNVERIFIED,
        NO_TRANSITION_UNVERIFIED,
        REQUEST_REJECTED,
        DISPOSED
    }

    public enum EventKind {
        ARMED,
        REQUEST_ACCEPTED,
        AWAY,
        RETURNED_UNVERIFIED,
        NO_TRANSITION_UNVERIFIED,
        REQUEST_REJECTED,
        DEDUPED,
        DISPOSED
    }

    public interface Listener {
        void onEvent(Event event);
    }

    public static final class Event {
        /**
         * Every field is copied from the handoff at emit time, so `state` is the state after the
         * transition that produced the event.
         */
        public final EventKind kind;
        public final State state;
        public final String operationId;
        public final String packageName;
        public final int userId;
        public final String route;
        public final String signal;
        public final String detail;
        /** Ordinary donor/host signals cannot prove an opened target, user or route. */
        public final boolean positiveEvidence = false;

        private Event(EventKind kind, State state, String operationId, String packageName,
                int userId, String route, String signal, String detail) {
            this.kind = kind;
            this.state = state;
            this.operationId = operationId;
            this.packageName = packageName;
            this.userId = userId;
            this.route = route;
            this.signal = signal;
            this.detail = detail;
        }

        /**
         * `clean` maps null or empty values to "none" and replaces line breaks with spaces, so
         * each event always stays one diagnostic line.
         */
        public String diagnosticLine() {
            return "external_handoff op=" + clean(operationId)
                    + " event=" + kind.name().toLowerCase(Locale.ROOT)
                    + " state=" + state.name().toLowerCase(Locale.ROOT)
                    + " package=" + clean(packageName)
                    + " user=" + userId
                    + " route=" + clean(route)
                    + " signal=" + clean(signal)
                    + " positiveEvidence=false"
                    + " detail=" + clean(detail);
        }

        private static String clean(String value) {
            return value == null || value.isEmpty()
                    ? "none"
                    : value.replace('\n', ' ').replace('\r', ' ');
        }
    }

    private final Listener listener;
    private State state = State.IDLE;
    private String operationId = "none";
    private String packageName = "none";
    private int userId = -1;
    private String route = "none";
    /**
     * These two flags mirror the last known activity and dialog-focus values. `arm` seeds them
     * from the caller, and the callbacks update them in every state except DISPOSED.
     */
    private boolean activityResumed;
    private boolean dialogFocused;
    /**
     * `awayObserved` latches the first departure signal of an operation. `returnedDuringRequest`
     * records a return that happened before the API result arrived. `arm` resets both.
     */
    private boolean awayObserved;
    private boolean returnedDuringRequest;

    public OemLaunchHandoff(Listener listener) {
        if (listener == null) throw new IllegalArgumentException("handoff listener is required");
        this.listener = listener;
    }

    /**
     * Returns false if disposed, or if a request is still pending, in which case a DEDUPED event
     * is emitted instead. Each accepted arm gets a fresh operationId, so later timers can tell
     * operations apart.
     */
    public synchronized boolean arm(String packageName, int userId, String route,
            boolean activityResumed, boolean dialogFocused) {
        if (state == State.DISPOSED) return false;
        if (isPendingLocked()) {
            emit(EventKind.DEDUPED, "user-tap", "joined_pending_request");
            return false;
        }
        operationId = "oem-" + UUID.randomUUID();
        this.packageName = emptyToNone(packageName);
        this.userId = userId;
        this.route = emptyToNone(route);
        this.activityResumed = activityResumed;
        this.dialogFocused = dialogFocused;
        awayObserved = false;
        returnedDuringRequest = false;
        state = State.REQUESTING;
        emit(EventKind.ARMED, "user-tap", "requesting");
        return true;
    }

    public synchronized void requestAccepted(String detail) {
        if (state != State.REQUESTING) return;
        // If departure was already seen while requesting, the state goes straight to AWAY instead
        // of ACCEPTED_WAITING.
        state = awayObserved ? State.AWAY : State.ACCEPTED_WAITING;
        emit(EventKind.REQUEST_ACCEPTED, "api-return", detail);
        // Example: arm, then pause (emits AWAY), then resume with focus (sets
        // `returnedDuringRequest`), then `requestAccepted` emits REQUEST_ACCEPTED and then
        // RETURNED_UNVERIFIED. Resumed and focused are re-checked because either may have been
        // lost again since the return.
        if (state == State.AWAY && returnedDuringRequest && activityResumed && dialogFocused) {
            completeReturn("return-before-api-result");
        }
    }

    public synchronized void requestRejected(String detail) {
        if (state != State.REQUESTING) return;
        state = State.REQUEST_REJECTED;
        emit(EventKind.REQUEST_REJECTED, "api-error", detail);
    }

    public synchronized void onActivityPaused() {
        if (state == State.DISPOSED) return;
        activityResumed = false;
        observeAway("activity-paused");
    }

    public synchronized void onActivityResumed() {
        if (state == State.DISPOSED) return;
        activityResumed = true;
        observePossibleReturn("activity-resumed");
    }

    public synchronized void onDialogFocusChanged(boolean focused) {
        if (state == State.DISPOSED) return;
        dialogFocused = focused;
        if (focused) observePossibleReturn("dialog-focus-restored");
        else observeAway("dialog-focus-lost");
    }

    /**
     * This acts only from ACCEPTED_WAITING. If departure was seen, or the operation already
     * finished, the timeout is ignored.
     */
    public synchronized void onNoTransitionTimeout() {
        if (state != State.ACCEPTED_WAITING) return;
        state = State.NO_TRANSITION_UNVERIFIED;
        emit(EventKind.NO_TRANSITION_UNVERIFIED, "watchdog", "no_host_transition_observed");
    }

    /**
     * This can be called more than once. Afterwards every mutator is a no-op and `arm` returns
     * false.
     */
    public synchronized void dispose() {
        if (state == State.DISPOSED) return;
        state = State.DISPOSED;
        emit(EventKind.DISPOSED, "dialog-dismissed", "listeners_detached");
    }

    public synchronized State state() { return state; }

    public synchronized String operationId() { return operationId; }

    public synchronized boolean isPending() { return isPendingLocked(); }

    public boolean positiveEvidence() { return false; }

    /**
     * During REQUESTING this only latches the flag and emits AWAY, while the state stays
     * REQUESTING until the API result decides it. Later departures in the same operation are
     * ignored.
     */
    private void observeAway(String signal) {
        if (state != State.REQUESTING && state != State.ACCEPTED_WAITING) return;
        if (awayObserved) return;
        awayObserved = true;
        if (state == State.ACCEPTED_WAITING) state = State.AWAY;
        emit(EventKind.AWAY, signal, "host_surface_left");
    }

    /**
     * A return is recognised only after a departure and with both flags true. While still
     * requesting, it is deferred to `requestAccepted`.
     */
    private void observePossibleReturn(String signal) {
        if (!awayObserved || !activityResumed || !dialogFocused) return;
        if (state == State.REQUESTING) {
            returnedDuringRequest = true;
            return;
        }
        if (state == State.AWAY) completeReturn(signal);
    }

    private void completeReturn(String signal) {
        if (state != State.AWAY) return;
        state = State.RETURNED_UNVERIFIED;
        emit(EventKind.RETURNED_UNVERIFIED, signal, "host_returned_target_unknown");
    }

    /**
     * The caller must already hold the lock, which the synchronized public methods provide.
     */
    private boolean isPendingLocked() {
        return state == State.REQUESTING || state == State.ACCEPTED_WAITING || state == State.AWAY;
    }

    /**
     * The listener runs on the calling thread inside the lock, so it must not block on this
     * handoff from another thread.
     */
    private void emit(EventKind kind, String signal, String detail) {
        listener.onEvent(new Event(kind, state, operationId, packageName, userId, route, signal, detail));
    }

    private static String emptyToNone(String value) {
        return value == null || value.isEmpty() ? "none" : value;
    }
}

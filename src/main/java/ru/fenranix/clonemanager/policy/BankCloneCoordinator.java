/*
 * Moves a single stored clone request through activation, an optional settings step, install and
 * install verification, writing each phase to the Store before acting on it. Public callbacks and
 * wakes go through scheduleProbe, which posts a delayed fireScheduled on the Scheduler; that hands
 * runProbe to the worker Executor, and runProbe reads the stored phase and a fresh Observation to
 * pick the next step. Each Environment side effect is claimed in the Store from the worker and
 * then run on the Scheduler, and its perform method ends by calling finishProbe, which schedules
 * the next poll. The scheduled and probing flags, the pending wake, the surface flags and a
 * generation counter are shared under one lock; bumping the generation makes posted tasks that are
 * already queued return without acting. Listeners receive immutable Events through Scheduler.post.
 */
package ru.fenranix.clonemanager.policy;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/** Drives one bank clone request at a time through activation, settings, install and verification polling. */
public final class BankCloneCoordinator {
    /**
     * Records which entry point started a step; it is copied into every Event, and polls that
     * finishProbe schedules after a persisted transition use TIMER.
     */
    public enum Trigger {
        USER_TAP,
        TIMER,
        ACTIVITY_RESUME,
        ACTIVITY_PAUSE,
        ACTIVITY_FOCUS,
        DIALOG_ATTACH,
        DIALOG_FOCUS,
        DIALOG_DETACH,
        REFRESH
    }

    /**
     * Outcomes reported to listeners; DEDUPED marks a transition the Store refused because the
     * request had already moved on, or a repeated success for the same operation.
     */
    public enum EventKind {
        STARTED,
        JOINED,
        ACTIVATION_DISPATCHED,
        WAITING,
        SUSPENDED,
        RESUMED,
        SETTINGS_DISPATCHED,
        INSTALL_DISPATCHED,
        SUCCESS,
        RETRYABLE_ERROR,
        CONFLICT,
        DEDUPED
    }

    /**
     * Coarse grouping of retryable failures, derived only from an Event's detail text by
     * retryReason.
     */
    public enum RetryReason {
        REQUEST_NOT_SAVED,
        INSTALL_UNCONFIRMED,
        DISPATCH_INTERRUPTED,
        OTHER
    }

    /**
     * Probe result: COPY_EXISTS ends the operation whatever the phase, READY leads to install, and
     * MISSING or WAITING go to the waiting logic.
     */
    public enum ProfileState { MISSING, WAITING, READY, COPY_EXISTS }

    /**
     * SETTINGS_OPENED leads to SETTINGS_DISPATCHED, ALREADY_READY and REQUESTED lead to
     * WAITING_PROFILE, and FAILED leads to RETRYABLE_ERROR.
     */
    public enum ActivationResult { ALREADY_READY, REQUESTED, SETTINGS_OPENED, FAILED }

    /**
     * Carries every Environment side effect and listener callback, plus the delayed polls and
     * cleanup retries.
     */
    public interface Scheduler {
        void post(Runnable task);
        void postDelayed(Runnable task, long delayMs);
    }

    /**
     * Holds the single current request; writes are compare-and-set against an expected request,
     * and a null or non-CLEARED result means nothing was written.
     */
    public interface Store {
        PendingBankCloneRequest.Request peek();
        /**
         * May hand back the active request for a different target, which is reported as CONFLICT;
         * null means the request could not be saved.
         */
        PendingBankCloneRequest.Request startOrJoin(String packageName, int userId);
        /**
         * Returns null when the write was not applied; callers then peek to tell a stale expected
         * revision apart from a failed write.
         */
        PendingBankCloneRequest.Request advance(
                PendingBankCloneRequest.Request expected,
                PendingBankCloneRequest.Phase next,
                int nextAttempt);
        /**
         * Results used here are CLEARED, STALE (the request changed) and NOT_PERSISTED (the clear
         * could not be written).
         */
        PendingBankCloneRequest.ClearResult clear(PendingBankCloneRequest.Request expected);
        /**
         * Retries clearing a request whose copy is already visible. Defaults to {@link #clear}.
         */
        default PendingBankCloneRequest.ClearResult retryClear(
                PendingBankCloneRequest.Request expected) {
            return clear(expected);
        }
    }

    /**
     * Every call is wrapped by the coordinator, so exceptions become failure results rather than
     * escaping.
     */
    public interface Environment {
        /** Called on the scheduler after the activation claim is persisted. */
        ActivationResult activate(String packageName, int userId);
        /**
         * Runs on the worker inside runProbe; a thrown exception or a null return is turned into a
         * MISSING observation.
         */
        Observation probe(
                String packageName, int userId, PendingBankCloneRequest.Phase currentPhase);
        /** Called on the scheduler after the settings claim is persisted and the interaction surface is checked. */
        ActionResult openSettings(String packageName, int userId);
        /** Called on the scheduler after the install claim is persisted and the interaction surface is checked. */
        ActionResult install(String packageName, int userId);
    }

    /**
     * A null state becomes MISSING, so the probe branches never test for null.
     */
    public static final class Observation {
        public final ProfileState state;
        public final String detail;

        public Observation(ProfileState state, String detail) {
            this.state = state == null ? ProfileState.MISSING : state;
            this.detail = detail;
        }
    }

    /**
     * detail becomes the event detail, falling back to the probe detail when null; message is
     * forwarded on failure and on install success.
     */
    public static final class ActionResult {
        public final boolean success;
        public final String message;
        public final String detail;

        private ActionResult(boolean success, String message, String detail) {
            this.success = success;
            this.message = message;
            this.detail = detail;
        }

        public static ActionResult ok(String detail) {
            return new ActionResult(true, null, detail);
        }

        public static ActionResult ok(String message, String detail) {
            return new ActionResult(true, message, detail);
        }

        public static ActionResult failed(String message, String detail) {
            return new ActionResult(false, message, detail);
        }
    }

    /**
     * Snapshot of the request's id, phase and attempt at the moment of emission, so later store
     * changes do not alter an event already posted.
     */
    public static final class Event {
        public final EventKind kind;
        public final Trigger trigger;
        public final String operationId;
        public final String packageName;
        public final int userId;
        public final PendingBankCloneRequest.Phase phase;
        public final int attempt;
        public final String message;
        public final String detail;

        /**
         * Passes null and -1 so that the package and user are taken from the request.
         */
        Event(
                EventKind kind,
                Trigger trigger,
                PendingBankCloneRequest.Request request,
                String message,
                String detail) {
            this(kind, trigger, request, null, -1, message, detail);
        }

        Event(
                EventKind kind,
                Trigger trigger,
                PendingBankCloneRequest.Request request,
                String packageName,
                int userId,
                String message,
                String detail) {
            this.kind = kind;
            this.trigger = trigger;
            // "none" stands in for every identifying field when an event has no request, for
            // example when the request could not be saved.
            operationId = request == null ? "none" : request.operationId;
            // An explicit package wins, so a CONFLICT event names the target the user tapped while
            // operationId, phase and attempt describe the request that blocked it.
            this.packageName = packageName != null ? packageName
                    : (request == null ? "none" : request.packageName);
            // A negative userId means not given; with no request as well, the field stays -1.
            this.userId = userId >= 0 ? userId : (request == null ? -1 : request.userId);
            this.phase = request == null ? null : request.phase;
            this.attempt = request == null ? 0 : request.attempt;
            this.message = message;
            this.detail = detail;
        }

        /**
         * Builds one key=value line; enum names are lowercased with Locale.ROOT so the text does
         * not change with the device locale, e.g. SUCCESS becomes event=success. message is not
         * part of the line.
         */
        public String diagnosticLine() {
            return "bank_clone op=" + clean(operationId)
                    + " event=" + kind.name().toLowerCase(Locale.ROOT)
                    + " package=" + clean(packageName)
                    + " user=" + userId
                    + " attempt=" + attempt
                    + " state=" + (phase == null ? "none" : phase.name().toLowerCase(Locale.ROOT))
                    + " trigger=" + (trigger == null ? "none" : trigger.name().toLowerCase(Locale.ROOT))
                    + " outcome=" + clean(detail);
        }

        /**
         * Matches on the detail string alone, e.g. "settings_dispatch_interrupted" ends with the
         * suffix and maps to DISPATCH_INTERRUPTED, while a null detail maps to OTHER.
         */
        public RetryReason retryReason() {
            if ("request_not_saved".equals(detail)) return RetryReason.REQUEST_NOT_SAVED;
            if ("installer_returned_without_copy".equals(detail)) {
                return RetryReason.INSTALL_UNCONFIRMED;
            }
            if (detail != null && detail.endsWith("_dispatch_interrupted")) {
                return RetryReason.DISPATCH_INTERRUPTED;
            }
            return RetryReason.OTHER;
        }

        /**
         * Turns null or empty into "none" and CR/LF into spaces, so a value cannot split a
         * diagnostic line.
         */
        private static String clean(String value) {
            if (value == null || value.isEmpty()) return "none";
            return value.replace('\n', ' ').replace('\r', ' ');
        }
    }

    /**
     * Called on the Scheduler, because dispatchEvent posts every delivery.
     */
    public interface Listener { void onEvent(Event event); }

    /**
     * Gap between waiting polls, and between cleanup retries after a confirmed copy.
     */
    private static final long POLL_MS = 700L;
    /**
     * Short first poll after activation reports the profile as requested or already ready.
     */
    private static final long FIRST_POLL_MS = 150L;
    /**
     * Poll gap after settings or install is dispatched, and the retry delay after a result write
     * fails on the same revision.
     */
    private static final long INSTALL_VERIFY_POLL_MS = 1_500L;
    private static final long SIDE_EFFECT_WATCHDOG_MS = INSTALL_VERIFY_POLL_MS;
    /**
     * Cap for settings-wait polls: a request stored at attempt 7 computes next 8 and stops with an
     * error.
     */
    private static final int MAX_ATTEMPT = 8;
    /**
     * Install verification stops when the next attempt reaches 40: attempts 1 to 39 are stored at
     * 1.5 s apart, so about 60 s of polling, not counting probe time, before INSTALL_UNCONFIRMED.
     */
    private static final int MAX_INSTALL_VERIFY_ATTEMPT = 40;
    /**
     * A failed clear after a visible copy is retried at most three times, each POLL_MS after the
     * previous one.
     */
    private static final int MAX_CONFIRMED_COPY_CLEANUP_RETRIES = 3;
    /**
     * On WAITING_PROFILE the first unready probe stores attempt 1, and the second computes 2 and
     * opens settings.
     */
    private static final int SETTINGS_FALLBACK_ATTEMPT = 2;

    private final Store store;
    private final Environment environment;
    private final Executor worker;
    private final Scheduler scheduler;
    /**
     * Guards every mutable field below, except the listener list.
     */
    private final Object lock = new Object();
    /**
     * Copy-on-write lets listeners be added or removed while a posted delivery iterates.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The four surface flags are combined by interactionAvailableLocked, and no side effect or
     * probe starts while they say unavailable.
     */
    private boolean activityResumed;
    private boolean activityFocused;
    private boolean dialogAttached;
    private boolean dialogFocused;
    private boolean destroyed;
    /**
     * True while a delayed fireScheduled is posted and not yet fired; a second schedule request is
     * dropped while it is set.
     */
    private boolean scheduled;
    /**
     * True from fireScheduled, or from a side-effect claim, until finishProbe; wakes in that
     * window are parked rather than scheduled.
     */
    private boolean probing;
    /**
     * Set when a wake arrives mid-probe; finishProbe replays it at once with pendingWakeTrigger.
     */
    private boolean wakePending;
    /**
     * Keeps SUSPENDED from repeating while the surface stays unavailable; it is reset when the
     * surface returns.
     */
    private boolean suspensionReported;
    private Trigger pendingWakeTrigger;
    /**
     * Last operation that got SUCCESS; later copy confirmations for the same id are reported as
     * DEDUPED.
     */
    private String confirmedSuccessOperationId;
    /**
     * operationId and revision of the request whose clear is being retried; -1 and null mean no
     * cleanup is pending.
     */
    private String cleanupOperationId;
    private long cleanupRevision = -1L;
    private int cleanupRetryCount;
    /**
     * Bumped to invalidate posted fireScheduled and runProbe tasks; a task acts only if its
     * captured value still equals this one.
     */
    private long scheduleGeneration;

    public BankCloneCoordinator(
            Store store,
            Environment environment,
            Executor worker,
            Scheduler scheduler) {
        if (store == null || environment == null || worker == null || scheduler == null) {
            throw new IllegalArgumentException("bank clone coordinator dependencies are required");
        }
        this.store = store;
        this.environment = environment;
        this.worker = worker;
        this.scheduler = scheduler;
    }

    public void addListener(Listener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (listener != null) listeners.remove(listener);
    }

    /**
     * Returns at once; the Store call and any dispatch happen on the worker.
     */
    public void startOrJoin(String packageName, int userId) {
        worker.execute(() -> startOrJoinOnWorker(packageName, userId));
    }

    /**
     * A null trigger is treated as REFRESH, and the probe is requested with no delay.
     */
    public void wake(Trigger trigger) {
        scheduleProbe(trigger != null ? trigger : Trigger.REFRESH, 0L);
    }

    /**
     * Each surface callback changes flags under the lock through updateSurface, which reports
     * SUSPENDED or RESUMED when availability flips.
     */
    public void onActivityResumed() {
        updateSurface(Trigger.ACTIVITY_RESUME, () -> activityResumed = true);
    }

    public void onActivityPaused() {
        updateSurface(Trigger.ACTIVITY_PAUSE, () -> activityResumed = false);
    }

    public void onActivityWindowFocusChanged(boolean hasFocus) {
        updateSurface(Trigger.ACTIVITY_FOCUS, () -> activityFocused = hasFocus);
    }

    /**
     * Attaching a dialog moves availability onto the dialog's focus, whatever the activity's focus
     * is.
     */
    public void onDialogAttached(boolean hasFocus) {
        updateSurface(Trigger.DIALOG_ATTACH, () -> {
            dialogAttached = true;
            dialogFocused = hasFocus;
        });
    }

    public void onDialogFocusChanged(boolean hasFocus) {
        updateSurface(Trigger.DIALOG_FOCUS, () -> dialogFocused = hasFocus);
    }

    /**
     * Detaching returns availability to the activity's own focus flag.
     */
    public void onDialogDetached() {
        updateSurface(Trigger.DIALOG_DETACH, () -> {
            dialogAttached = false;
            dialogFocused = false;
        });
    }

    /**
     * Bumping the generation makes every posted probe task return; clearing listeners means events
     * already posted reach no one, since deliveries read the list when they run.
     */
    public void destroy() {
        synchronized (lock) {
            destroyed = true;
            scheduled = false;
            probing = false;
            wakePending = false;
            pendingWakeTrigger = null;
            scheduleGeneration++;
        }
        listeners.clear();
    }

    /**
     * Runs on the worker; on success it either dispatches activation, reopens settings, or
     * schedules an immediate probe.
     */
    private void startOrJoinOnWorker(String packageName, int userId) {
        if (isDestroyed()) return;
        PendingBankCloneRequest.Request request = store.startOrJoin(packageName, userId);
        if (request == null) {
            emitForTarget(
                    EventKind.RETRYABLE_ERROR,
                    Trigger.USER_TAP,
                    null,
                    packageName,
                    userId,
                    null,
                    "request_not_saved");
            return;
        }
        // The store kept another target's request active, so this tap is refused and nothing is
        // scheduled.
        if (!packageName.equals(request.packageName) || userId != request.userId) {
            emitForTarget(
                    EventKind.CONFLICT,
                    Trigger.USER_TAP,
                    request,
                    packageName,
                    userId,
                    null,
                    "another_request_active_" + request.packageName + "_user_" + request.userId);
            return;
        }
        // A fresh request goes straight to activation instead of waiting for a probe.
        if (request.phase == PendingBankCloneRequest.Phase.NEW) {
            emit(EventKind.STARTED, Trigger.USER_TAP, request, null, "new_operation");
            dispatchActivation(request);
            return;
        }
        emit(EventKind.JOINED, Trigger.USER_TAP, request, null, "joined_existing");
        // A joined request at attempt 7 or more in SETTINGS_DISPATCHED has hit or nearly hit the
        // settings cap; handleWaiting leaves the phase there when it gives up, so a new tap
        // reopens settings with the attempt reset to 0.
        if (request.phase == PendingBankCloneRequest.Phase.SETTINGS_DISPATCHED
                && request.attempt >= (MAX_ATTEMPT - 1)) {
            dispatchSettings(
                    request,
                    0,
                    Trigger.USER_TAP,
                    "settings_retry_user_requested");
            return;
        }
        // Any other phase is left to a probe, which reads the stored phase and decides.
        scheduleProbe(Trigger.USER_TAP, 0L);
    }

    /**
     * Runs on the worker; if the surface is unavailable the request stays NEW, so the next probe
     * on a restored surface retries activation.
     */
    private void dispatchActivation(PendingBankCloneRequest.Request request) {
        if (!interactionAvailable()) {
            emitSuspended(
                    Trigger.USER_TAP,
                    request,
                    "activation_waiting_for_foreground");
            return;
        }
        // The claim is written before the side effect, so if activation never records its result a
        // later probe finds ACTIVATION_CLAIMED and recovers.
        PendingBankCloneRequest.Request claimed = store.advance(
                request,
                PendingBankCloneRequest.Phase.ACTIVATION_CLAIMED,
                request.attempt);
        // A stale claim means the request moved on, so an immediate probe picks up the new phase;
        // a failed write on the same revision stops here after reporting RETRYABLE_ERROR.
        if (claimed == null) {
            if (!emitTransitionMiss(
                    Trigger.USER_TAP,
                    request,
                    "activation_stale",
                    "activation_claim_not_persisted")) {
                scheduleProbe(Trigger.USER_TAP, 0L);
            }
            return;
        }
        // Marks the coordinator as busy so wakes arriving during the side effect are parked, and
        // cancels any posted probe.
        holdProbeForSideEffect();
        scheduler.post(() -> performActivation(claimed));
    }

    /**
     * Runs on the Scheduler; the surface is checked again because focus may have changed between
     * the claim and this post.
     */
    private void performActivation(PendingBankCloneRequest.Request request) {
        if (!interactionAvailable()) {
            // Rolls the claim back to NEW so activation is retried later; if that write misses,
            // the event shows whatever the store now holds.
            PendingBankCloneRequest.Request waiting = store.advance(
                    request,
                    PendingBankCloneRequest.Phase.NEW,
                    request.attempt);
            // -1 schedules nothing new, but finishProbe still replays a parked wake.
            finishProbe(-1L, Trigger.USER_TAP);
            emitSuspended(
                    Trigger.USER_TAP,
                    waiting != null ? waiting : store.peek(),
                    waiting != null ? "activation_not_dispatched" : "activation_claim_stale");
            return;
        }
        ActivationResult result;
        // Any throwable counts as FAILED, so the claim is never left without a result event.
        try {
            result = environment.activate(request.packageName, request.userId);
        } catch (Throwable throwable) {
            result = ActivationResult.FAILED;
        }
        // Detail is the lowercased result name, e.g. "settings_opened"; a null result shows as
        // "null" and is then handled like REQUESTED.
        emit(
                EventKind.ACTIVATION_DISPATCHED,
                Trigger.USER_TAP,
                request,
                null,
                String.valueOf(result).toLowerCase(Locale.ROOT));
        if (result == ActivationResult.FAILED) {
            fail(request, Trigger.USER_TAP, null, "activation_failed");
            finishProbe(-1L, Trigger.USER_TAP);
            return;
        }
        PendingBankCloneRequest.Phase nextPhase = result == ActivationResult.SETTINGS_OPENED
                ? PendingBankCloneRequest.Phase.SETTINGS_DISPATCHED
                : PendingBankCloneRequest.Phase.WAITING_PROFILE;
        // The attempt restarts at 0 for the waiting or settings phase that follows.
        PendingBankCloneRequest.Request changed = store.advance(request, nextPhase, 0);
        if (changed == null) {
            // On the same revision the claim is still stored, so a timer probe after 1.5 s hands
            // it to recoverInterruptedClaim; on a stale revision only a parked wake is replayed.
            boolean sameRevision = emitTransitionMiss(
                    Trigger.USER_TAP,
                    request,
                    "activation_result_stale",
                    "activation_result_not_persisted");
            finishProbe(
                    sameRevision ? INSTALL_VERIFY_POLL_MS : -1L,
                    sameRevision ? Trigger.TIMER : Trigger.USER_TAP);
            return;
        }
        if (nextPhase == PendingBankCloneRequest.Phase.SETTINGS_DISPATCHED) {
            emit(
                    EventKind.SETTINGS_DISPATCHED,
                    Trigger.USER_TAP,
                    changed,
                    null,
                    "opened_by_activation");
            // Settings are open, so the next probe comes at the slower verification interval.
            finishProbe(INSTALL_VERIFY_POLL_MS, Trigger.TIMER);
        } else {
            emit(
                    EventKind.WAITING,
                    Trigger.USER_TAP,
                    changed,
                    null,
                    result == ActivationResult.ALREADY_READY
                            ? "activation_already_ready"
                            : "activation_requested");
            // The profile may already exist, so the first check comes after only 150 ms.
            finishProbe(FIRST_POLL_MS, Trigger.TIMER);
        }
    }

    /**
     * Unavailable surface: report suspension once and post nothing, with generation 0 as the
     * no-post marker. Mid-probe: park the wake. Already scheduled: drop the request, so its delay
     * and trigger are lost. Otherwise post with a new generation.
     */
    private void scheduleProbe(Trigger trigger, long delayMs) {
        final boolean emitSuspension;
        final long generation;
        synchronized (lock) {
            if (destroyed) return;
            if (!interactionAvailableLocked()) {
                emitSuspension = !suspensionReported;
                suspensionReported = true;
                generation = 0L;
            } else if (probing) {
                wakePending = true;
                pendingWakeTrigger = trigger;
                return;
            } else if (scheduled) {
                return;
            } else {
                emitSuspension = false;
                suspensionReported = false;
                scheduled = true;
                generation = ++scheduleGeneration;
            }
        }
        // The suspension event reads the store on the worker and emits nothing when there is no
        // request.
        if (emitSuspension) {
            emitSurfaceStateFromStore(trigger, false, "foreground_unavailable");
            return;
        }
        if (generation == 0L) return;
        // A negative delay is clamped to 0.
        scheduler.postDelayed(
                () -> fireScheduled(generation, trigger),
                Math.max(0L, delayMs));
    }

    /**
     * Runs on the Scheduler; a destroyed coordinator, a cleared scheduled flag or a newer
     * generation means this post was superseded.
     */
    private void fireScheduled(long generation, Trigger trigger) {
        final boolean emitSuspension;
        synchronized (lock) {
            if (destroyed || !scheduled || generation != scheduleGeneration) return;
            scheduled = false;
            if (!interactionAvailableLocked()) {
                emitSuspension = true;
                suspensionReported = true;
            } else {
                emitSuspension = false;
                // probing is set before the worker hop, so wakes arriving in between are parked
                // instead of posting a second probe.
                probing = true;
            }
        }
        if (emitSuspension) {
            // Focus was lost after the probe was posted; the probe is dropped and the next restore
            // schedules a new one.
            emitSurfaceStateFromStore(trigger, false, "focus_lost_before_poll");
            return;
        }
        worker.execute(() -> runProbe(generation, trigger));
    }

    /**
     * Runs on the worker and checks the generation again, since destroy or a side-effect claim may
     * have advanced it while the task sat in the queue.
     */
    private void runProbe(long generation, Trigger trigger) {
        synchronized (lock) {
            if (destroyed || !probing || generation != scheduleGeneration) return;
        }
        // The surface can change while the task waits in the worker queue; the probe ends without
        // rescheduling.
        if (!interactionAvailable()) {
            finishProbe(-1L, trigger);
            emitSuspended(trigger, store.peek(), "focus_lost_in_worker_queue");
            return;
        }
        PendingBankCloneRequest.Request current = store.peek();
        // With no stored request, polling stops until a new start or wake.
        if (current == null) {
            finishProbe(-1L, trigger);
            return;
        }
        // The probe is finished before dispatching, so the activation claim starts from cleared
        // flags and its hold governs what runs next.
        if (current.phase == PendingBankCloneRequest.Phase.NEW) {
            finishProbe(-1L, trigger);
            dispatchActivation(current);
            return;
        }
        Observation observation;
        try {
            // A thrown exception becomes MISSING with a detail such as
            // "probe_failed_IllegalStateException".
            observation = environment.probe(current.packageName, current.userId, current.phase);
        } catch (Throwable throwable) {
            observation = new Observation(
                    ProfileState.MISSING,
                    "probe_failed_" + throwable.getClass().getSimpleName());
        }
        if (observation == null) observation = new Observation(ProfileState.MISSING, "probe_null");
        // A visible copy ends the operation from any phase, including the error phases checked
        // below.
        if (observation.state == ProfileState.COPY_EXISTS) {
            completeConfirmedCopy(current, trigger, observation.detail);
            return;
        }
        // INSTALL_UNCONFIRMED and RETRYABLE_ERROR are re-reported on each probe but schedule no
        // further poll.
        if (current.phase == PendingBankCloneRequest.Phase.INSTALL_UNCONFIRMED) {
            emit(
                    EventKind.RETRYABLE_ERROR,
                    trigger,
                    current,
                    null,
                    "installer_returned_without_copy");
            finishProbe(-1L, trigger);
            return;
        }
        if (current.phase == PendingBankCloneRequest.Phase.RETRYABLE_ERROR) {
            emit(EventKind.RETRYABLE_ERROR, trigger, current, null, "retry_required");
            finishProbe(-1L, trigger);
            return;
        }
        // A claim found by a probe means the side effect never stored its result, for example
        // after the result write failed on the same revision.
        if (isClaimed(current.phase)) {
            recoverInterruptedClaim(current, trigger, observation);
            return;
        }
        if (current.phase == PendingBankCloneRequest.Phase.INSTALL_DISPATCHED) {
            verifyInstall(current, trigger, observation.detail);
            return;
        }
        // READY from WAITING_PROFILE or SETTINGS_DISPATCHED goes straight to install.
        boolean profileReady = observation.state == ProfileState.READY;
        if (profileReady) {
            dispatchInstall(current, trigger, observation.detail);
            return;
        }
        handleWaiting(current, trigger, observation.detail);
    }

    /**
     * Clears the request once a copy is visible and reports success, deduplicated by operation and
     * by any pending cleanup.
     */
    private void completeConfirmedCopy(
            PendingBankCloneRequest.Request request,
            Trigger trigger,
            String probeDetail) {
        // A retry loop already owns this revision, so clearing again here would only race with it.
        if (cleanupPendingFor(request)) {
            emit(
                    EventKind.DEDUPED,
                    trigger,
                    request,
                    null,
                    "copy_success_cleanup_already_pending");
            finishProbe(-1L, trigger);
            return;
        }
        PendingBankCloneRequest.ClearResult cleared = store.clear(request);
        // Another writer changed the request after it was read, so the copy is not credited here.
        if (cleared == PendingBankCloneRequest.ClearResult.STALE) {
            emit(EventKind.DEDUPED, trigger, request, null, "copy_success_stale");
            finishProbe(-1L, trigger);
            return;
        }
        // The request could not be removed, so background retries start while success is still
        // reported below.
        if (cleared == PendingBankCloneRequest.ClearResult.NOT_PERSISTED) {
            beginConfirmedCopyCleanup(request, trigger);
        }
        // The copy is visible, so success is reported once per operation even when the store
        // could not clear the request yet.
        emit(
                markConfirmedSuccess(request)
                        ? EventKind.SUCCESS : EventKind.DEDUPED,
                trigger,
                request,
                null,
                cleared == PendingBankCloneRequest.ClearResult.CLEARED
                        ? probeDetail : "copy_visible_cleanup_pending");
        // Polling stops after a visible copy, whatever the clear result was.
        finishProbe(-1L, trigger);
    }

    /**
     * Matches on operationId and revision together, so a newer revision of the same operation is
     * not treated as already pending.
     */
    private boolean cleanupPendingFor(PendingBankCloneRequest.Request request) {
        synchronized (lock) {
            return request != null
                    && request.operationId.equals(cleanupOperationId)
                    && request.revision == cleanupRevision;
        }
    }

    /**
     * Only the most recent operation id is kept, so the check guards against repeats of that one
     * operation.
     */
    private boolean markConfirmedSuccess(PendingBankCloneRequest.Request request) {
        synchronized (lock) {
            if (request.operationId.equals(confirmedSuccessOperationId)) return false;
            confirmedSuccessOperationId = request.operationId;
            return true;
        }
    }

    /**
     * Records which request is being cleaned and resets the retry count before the first delayed
     * attempt.
     */
    private void beginConfirmedCopyCleanup(
            PendingBankCloneRequest.Request request,
            Trigger trigger) {
        synchronized (lock) {
            if (destroyed) return;
            cleanupOperationId = request.operationId;
            cleanupRevision = request.revision;
            cleanupRetryCount = 0;
        }
        postConfirmedCopyCleanup(request, trigger);
    }

    /**
     * The delay runs on the Scheduler, and the Store call then moves to the worker, where every
     * other store access in this class also runs.
     */
    private void postConfirmedCopyCleanup(
            final PendingBankCloneRequest.Request request,
            final Trigger trigger) {
        scheduler.postDelayed(
                () -> worker.execute(() -> retryConfirmedCopyCleanup(request, trigger)),
                POLL_MS);
    }

    /**
     * Returns at once when destroyed or when the tracked cleanup has been finished or replaced by
     * another request.
     */
    private void retryConfirmedCopyCleanup(
            PendingBankCloneRequest.Request request,
            Trigger trigger) {
        synchronized (lock) {
            if (destroyed
                    || !request.operationId.equals(cleanupOperationId)
                    || request.revision != cleanupRevision) return;
        }
        PendingBankCloneRequest.ClearResult cleared = store.retryClear(request);
        if (cleared == PendingBankCloneRequest.ClearResult.STALE) {
            finishConfirmedCopyCleanup(request);
            emit(EventKind.DEDUPED, trigger, request, null, "copy_cleanup_stale");
            return;
        }
        if (cleared == PendingBankCloneRequest.ClearResult.CLEARED) {
            finishConfirmedCopyCleanup(request);
            emit(EventKind.DEDUPED, trigger, request, null, "copy_cleanup_complete");
            return;
        }
        boolean retry;
        synchronized (lock) {
            // Count after each NOT_PERSISTED: 1 and 2 are below 3 and post again; the third
            // failure stops, so retryClear runs at most three times.
            retry = ++cleanupRetryCount < MAX_CONFIRMED_COPY_CLEANUP_RETRIES;
        }
        if (retry) {
            postConfirmedCopyCleanup(request, trigger);
            return;
        }
        // Giving up drops the tracking, so a later probe that still sees the copy can attempt the
        // clear again; it then reports DEDUPED because success is already marked.
        finishConfirmedCopyCleanup(request);
        emit(
                EventKind.DEDUPED,
                trigger,
                request,
                null,
                "copy_success_cleanup_not_persisted");
    }

    /**
     * Clears only when the tracked request still matches, so a cleanup started for a newer request
     * is kept.
     */
    private void finishConfirmedCopyCleanup(PendingBankCloneRequest.Request request) {
        synchronized (lock) {
            if (request.operationId.equals(cleanupOperationId)
                    && request.revision == cleanupRevision) {
                cleanupOperationId = null;
                cleanupRevision = -1L;
                cleanupRetryCount = 0;
            }
        }
    }

    /**
     * Phases written just before each Environment side effect is posted.
     */
    private static boolean isClaimed(PendingBankCloneRequest.Phase phase) {
        return phase == PendingBankCloneRequest.Phase.ACTIVATION_CLAIMED
                || phase == PendingBankCloneRequest.Phase.SETTINGS_CLAIMED
                || phase == PendingBankCloneRequest.Phase.INSTALL_CLAIMED;
    }

    /**
     * An interrupted install claim, or any claim while the profile is not READY, becomes
     * RETRYABLE_ERROR with a "_dispatch_interrupted" detail; an activation or settings claim with
     * a READY profile moves to WAITING_PROFILE at attempt 0 and goes on to install.
     */
    private void recoverInterruptedClaim(
            PendingBankCloneRequest.Request request,
            Trigger trigger,
            Observation observation) {
        if (request.phase == PendingBankCloneRequest.Phase.INSTALL_CLAIMED
                || observation.state != ProfileState.READY) {
            fail(
                    request,
                    trigger,
                    null,
                    request.phase == PendingBankCloneRequest.Phase.ACTIVATION_CLAIMED
                            ? "activation_dispatch_interrupted"
                            : request.phase == PendingBankCloneRequest.Phase.SETTINGS_CLAIMED
                            ? "settings_dispatch_interrupted"
                            : "installer_dispatch_interrupted");
            finishProbe(-1L, trigger);
            return;
        }
        PendingBankCloneRequest.Request waiting = store.advance(
                request,
                PendingBankCloneRequest.Phase.WAITING_PROFILE,
                0);
        // The claim cannot be converted, so the probe ends without dispatching and only a parked
        // wake is replayed.
        if (waiting == null) {
            emitTransitionMiss(
                    trigger,
                    request,
                    "claim_ready_transition_stale",
                    "claim_ready_transition_not_persisted");
            finishProbe(-1L, trigger);
            return;
        }
        dispatchInstall(waiting, trigger, "claim_recovered_profile_ready");
    }

    /**
     * Each probe without a copy stores one more attempt and polls again after 1.5 s, until the
     * next attempt reaches 40.
     */
    private void verifyInstall(PendingBankCloneRequest.Request request, Trigger trigger, String detail) {
        int nextAttempt = request.attempt + 1;
        if (nextAttempt >= MAX_INSTALL_VERIFY_ATTEMPT) {
            PendingBankCloneRequest.Request updated = store.advance(
                    request,
                    PendingBankCloneRequest.Phase.INSTALL_UNCONFIRMED,
                    nextAttempt);
            if (updated == null) {
                emitTransitionMiss(
                        trigger,
                        request,
                        "install_timeout_stale",
                        "install_timeout_not_persisted");
            } else {
                emit(
                        EventKind.RETRYABLE_ERROR,
                        trigger,
                        updated,
                        null,
                        "installer_returned_without_copy");
            }
            finishProbe(-1L, trigger);
            return;
        }
        PendingBankCloneRequest.Request updated = store.advance(
                request,
                PendingBankCloneRequest.Phase.INSTALL_DISPATCHED,
                nextAttempt);
        if (updated == null) {
            emitTransitionMiss(
                    trigger,
                    request,
                    "install_verify_stale",
                    "install_verification_not_persisted");
        } else {
            emit(
                    EventKind.WAITING,
                    trigger,
                    updated,
                    null,
                    "install_verification_pending_" + cleanDetail(detail));
        }
        // A missed write schedules nothing new; finishProbe replays only a parked wake.
        finishProbe(updated == null ? -1L : INSTALL_VERIFY_POLL_MS, Trigger.TIMER);
    }

    /**
     * Gives "unknown" for a null or empty detail, e.g. "install_verification_pending_unknown".
     */
    private static String cleanDetail(String detail) {
        return detail == null || detail.isEmpty() ? "unknown" : detail;
    }

    /**
     * Two tracks: after settings, poll every POLL_MS up to the attempt cap; otherwise wait one
     * poll on WAITING_PROFILE and then fall back to opening settings.
     */
    private void handleWaiting(PendingBankCloneRequest.Request request, Trigger trigger, String detail) {
        int nextAttempt = request.attempt + 1;
        if (request.phase == PendingBankCloneRequest.Phase.SETTINGS_DISPATCHED) {
            // The phase is left at SETTINGS_DISPATCHED with its last stored attempt, and
            // startOrJoinOnWorker checks for that state to reopen settings on the next tap.
            if (nextAttempt >= MAX_ATTEMPT) {
                emit(
                        EventKind.RETRYABLE_ERROR,
                        trigger,
                        request,
                        null,
                        "settings_returned_profile_unavailable");
                finishProbe(-1L, trigger);
                return;
            }
            PendingBankCloneRequest.Request updated = store.advance(
                    request,
                    PendingBankCloneRequest.Phase.SETTINGS_DISPATCHED,
                    nextAttempt);
            if (updated == null) {
                emitTransitionMiss(
                        trigger,
                        request,
                        "settings_wait_stale",
                        "settings_wait_not_persisted");
            } else {
                emit(EventKind.WAITING, trigger, updated, null, detail);
            }
            finishProbe(updated == null ? -1L : POLL_MS, Trigger.TIMER);
            return;
        }
        // The second unready probe opens settings, claiming with the computed attempt.
        if (nextAttempt >= SETTINGS_FALLBACK_ATTEMPT) {
            dispatchSettings(request, nextAttempt, trigger, detail);
            return;
        }
        PendingBankCloneRequest.Request updated = store.advance(
                request,
                PendingBankCloneRequest.Phase.WAITING_PROFILE,
                nextAttempt);
        if (updated == null) {
            emitTransitionMiss(trigger, request, "wait_stale", "wait_not_persisted");
        } else {
            emit(EventKind.WAITING, trigger, updated, null, detail);
        }
        finishProbe(updated == null ? -1L : POLL_MS, Trigger.TIMER);
    }

    /**
     * Same claim-then-post pattern as activation, reached from a probe or from a user join.
     */
    private void dispatchSettings(
            PendingBankCloneRequest.Request request,
            int nextAttempt,
            Trigger trigger,
            String probeDetail) {
        if (!interactionAvailable()) {
            finishProbe(-1L, trigger);
            emitSuspended(
                    trigger,
                    request,
                    "settings_waiting_for_foreground");
            return;
        }
        // The claim keeps the computed attempt; performSettings resets it to 0 once settings
        // actually open.
        PendingBankCloneRequest.Request claimed = store.advance(
                request,
                PendingBankCloneRequest.Phase.SETTINGS_CLAIMED,
                nextAttempt);
        if (claimed == null) {
            emitTransitionMiss(trigger, request, "settings_stale", "settings_claim_not_persisted");
            finishProbe(-1L, trigger);
            return;
        }
        holdProbeForSideEffect();
        scheduler.post(() -> performSettings(claimed, trigger, probeDetail));
    }

    private void performSettings(
            PendingBankCloneRequest.Request request,
            Trigger trigger,
            String probeDetail) {
        // Rolls back to WAITING_PROFILE, not SETTINGS_DISPATCHED, so a later probe waits and
        // reopens settings.
        if (!interactionAvailable()) {
            PendingBankCloneRequest.Request waiting = store.advance(
                    request,
                    PendingBankCloneRequest.Phase.WAITING_PROFILE,
                    request.attempt);
            finishProbe(-1L, trigger);
            emitSuspended(
                    trigger,
                    waiting != null ? waiting : store.peek(),
                    waiting != null ? "settings_not_dispatched" : "settings_claim_stale");
            return;
        }
        ActionResult result;
        try {
            result = environment.openSettings(request.packageName, request.userId);
        } catch (Throwable throwable) {
            // A thrown exception becomes a failure with a detail such as
            // "settings_failed_ActivityNotFoundException".
            result = ActionResult.failed(
                    null,
                    "settings_failed_" + throwable.getClass().getSimpleName());
        }
        // A null or unsuccessful result moves the claim to RETRYABLE_ERROR and stops polling.
        if (result == null || !result.success) {
            fail(request, trigger, result == null ? null : result.message,
                    result == null ? "settings_result_null" : result.detail);
            finishProbe(-1L, trigger);
            return;
        }
        PendingBankCloneRequest.Request updated = store.advance(
                request,
                PendingBankCloneRequest.Phase.SETTINGS_DISPATCHED,
                0);
        // As after activation, a same-revision miss leaves the claim stored for a timer probe
        // after 1.5 s to recover.
        if (updated == null) {
            boolean sameRevision = emitTransitionMiss(
                    trigger,
                    request,
                    "settings_result_stale",
                    "settings_result_not_persisted");
            finishProbe(
                    sameRevision ? INSTALL_VERIFY_POLL_MS : -1L,
                    sameRevision ? Trigger.TIMER : trigger);
            return;
        }
        // Environment detail wins; otherwise the probe detail that led here is reported.
        emit(
                EventKind.SETTINGS_DISPATCHED,
                trigger,
                updated,
                null,
                result.detail != null ? result.detail : probeDetail);
        finishProbe(INSTALL_VERIFY_POLL_MS, Trigger.TIMER);
    }

    /**
     * The install claim keeps the current attempt; performInstall resets it to 0 on success.
     */
    private void dispatchInstall(
            PendingBankCloneRequest.Request request,
            Trigger trigger,
            String profileDetail) {
        if (!interactionAvailable()) {
            finishProbe(-1L, trigger);
            emitSuspended(trigger, request, "install_waiting_for_foreground");
            return;
        }
        PendingBankCloneRequest.Request claimed = store.advance(
                request,
                PendingBankCloneRequest.Phase.INSTALL_CLAIMED,
                request.attempt);
        if (claimed == null) {
            emitTransitionMiss(trigger, request, "install_stale", "install_claim_not_persisted");
            finishProbe(-1L, trigger);
            return;
        }
        holdProbeForSideEffect();
        scheduler.post(() -> performInstall(claimed, trigger, profileDetail));
    }

    /**
     * Runs on the Scheduler and mirrors performSettings, but success leads to INSTALL_DISPATCHED
     * and verification polling.
     */
    private void performInstall(
            PendingBankCloneRequest.Request request,
            Trigger trigger,
            String profileDetail) {
        if (!interactionAvailable()) {
            // Backs out to WAITING_PROFILE so a later READY probe claims install again.
            PendingBankCloneRequest.Request waiting = store.advance(
                    request,
                    PendingBankCloneRequest.Phase.WAITING_PROFILE,
                    request.attempt);
            finishProbe(-1L, trigger);
            emitSuspended(
                    trigger,
                    waiting != null ? waiting : store.peek(),
                    waiting != null ? "install_not_dispatched" : "install_claim_stale");
            return;
        }
        ActionResult result;
        try {
            result = environment.install(request.packageName, request.userId);
        } catch (Throwable throwable) {
            result = ActionResult.failed(
                    null,
                    "install_failed_" + throwable.getClass().getSimpleName());
        }
        // A null result gives detail "install_result_null"; otherwise the Environment's message
        // and detail go to the error event.
        if (result == null || !result.success) {
            fail(request, trigger, result == null ? null : result.message,
                    result == null ? "install_result_null" : result.detail);
            finishProbe(-1L, trigger);
            return;
        }
        PendingBankCloneRequest.Request updated = store.advance(
                request,
                PendingBankCloneRequest.Phase.INSTALL_DISPATCHED,
                0);
        if (updated == null) {
            boolean sameRevision = emitTransitionMiss(
                    trigger,
                    request,
                    "install_result_stale",
                    "install_result_not_persisted");
            finishProbe(
                    sameRevision ? INSTALL_VERIFY_POLL_MS : -1L,
                    sameRevision ? Trigger.TIMER : trigger);
            return;
        }
        // Unlike settings, the installer's message is forwarded on success too.
        emit(
                EventKind.INSTALL_DISPATCHED,
                trigger,
                updated,
                result.message,
                result.detail != null ? result.detail : profileDetail);
        finishProbe(INSTALL_VERIFY_POLL_MS, Trigger.TIMER);
    }

    /**
     * Keeps the attempt unchanged; RETRYABLE_ERROR ends polling until a wake, a resume or a user
     * tap.
     */
    private void fail(PendingBankCloneRequest.Request request, Trigger trigger, String message, String detail) {
        PendingBankCloneRequest.Request updated = store.advance(
                request,
                PendingBankCloneRequest.Phase.RETRYABLE_ERROR,
                request.attempt);
        if (updated == null) {
            emitTransitionMiss(trigger, request, "error_stale", "error_not_persisted");
        } else {
            emit(EventKind.RETRYABLE_ERROR, trigger, updated, message, detail);
        }
    }

    /**
     * Called after advance or clear wrote nothing: a same-revision store means the write itself
     * failed and gives RETRYABLE_ERROR, anything else is stale and gives DEDUPED; the returned
     * flag lets callers decide whether to retry.
     */
    private boolean emitTransitionMiss(
            Trigger trigger,
            PendingBankCloneRequest.Request expected,
            String staleDetail,
            String notPersistedDetail) {
        PendingBankCloneRequest.Request current = store.peek();
        boolean sameRevision = PendingBankCloneRequest.sameRevision(current, expected);
        // The current request is preferred, so a stale event shows the phase that superseded the
        // expected one.
        emit(
                sameRevision ? EventKind.RETRYABLE_ERROR : EventKind.DEDUPED,
                trigger,
                current != null ? current : expected,
                null,
                sameRevision ? notPersistedDetail : staleDetail);
        return sameRevision;
    }

    /**
     * Releases the probe; a parked wake wins and runs at once with its own trigger, e.g. a wake
     * during install turns the 1.5 s verification delay into an immediate probe. Otherwise a delay
     * of 0 or more schedules the next poll and -1 stops.
     */
    private void finishProbe(long delayMs, Trigger currentTrigger) {
        Trigger nextTrigger = null;
        synchronized (lock) {
            probing = false;
            if (destroyed) {
                wakePending = false;
                pendingWakeTrigger = null;
                return;
            }
            if (wakePending) {
                nextTrigger = pendingWakeTrigger != null ? pendingWakeTrigger : Trigger.REFRESH;
                wakePending = false;
                pendingWakeTrigger = null;
            }
        }
        if (nextTrigger != null) scheduleProbe(nextTrigger, 0L);
        else if (delayMs >= 0L) scheduleProbe(currentTrigger, delayMs);
    }

    /**
     * Invalidates any posted probe and keeps probing set across the Scheduler hop, so the perform
     * method's finishProbe is the only exit.
     */
    private void holdProbeForSideEffect() {
        synchronized (lock) {
            scheduled = false;
            scheduleGeneration++;
            if (!destroyed) probing = true;
        }
    }

    /**
     * Applies the flag change under the lock and compares availability before and after; only a
     * real flip emits an event.
     */
    private void updateSurface(Trigger trigger, Runnable update) {
        final boolean emitSuspension;
        final boolean emitResume;
        synchronized (lock) {
            if (destroyed) return;
            boolean wasAvailable = interactionAvailableLocked();
            update.run();
            boolean available = interactionAvailableLocked();
            if (wasAvailable && !available) {
                // Losing the surface cancels a posted but unfired probe; a probe already running
                // checks availability again on its own.
                if (scheduled) {
                    scheduled = false;
                    scheduleGeneration++;
                }
                emitSuspension = !suspensionReported;
                suspensionReported = true;
                emitResume = false;
            } else if (!wasAvailable && available) {
                emitResume = true;
                emitSuspension = false;
                suspensionReported = false;
            } else {
                emitSuspension = false;
                emitResume = false;
            }
        }
        if (emitSuspension) {
            emitSurfaceStateFromStore(trigger, false, "interaction_surface_lost");
        }
        if (emitResume) {
            emitSurfaceStateFromStore(trigger, true, "interaction_surface_restored");
        }
    }

    /**
     * The store is read on the worker; with no request nothing is emitted, and a restore then
     * schedules no probe.
     */
    private void emitSurfaceStateFromStore(Trigger trigger, boolean resumed, String outcome) {
        worker.execute(() -> {
            if (isDestroyed()) return;
            PendingBankCloneRequest.Request current = store.peek();
            if (current == null) return;
            if (resumed) {
                emit(EventKind.RESUMED, trigger, current, null, outcome);
                // A restored surface resumes polling at once with the surface trigger.
                scheduleProbe(trigger, 0L);
            } else {
                emitSuspended(trigger, current, outcome);
            }
        });
    }

    private boolean interactionAvailable() {
        synchronized (lock) {
            return interactionAvailableLocked();
        }
    }

    /**
     * The dialog's focus decides while one is attached: resumed, focused activity with an
     * unfocused dialog gives false.
     */
    private boolean interactionAvailableLocked() {
        if (destroyed || !activityResumed) return false;
        return dialogAttached ? dialogFocused : activityFocused;
    }

    private boolean isDestroyed() {
        synchronized (lock) {
            return destroyed;
        }
    }

    private void emitSuspended(Trigger trigger, PendingBankCloneRequest.Request request, String outcome) {
        emit(EventKind.SUSPENDED, trigger, request, null, outcome);
    }

    private void emit(EventKind kind, Trigger trigger, PendingBankCloneRequest.Request request, String message, String detail) {
        dispatchEvent(new Event(kind, trigger, request, message, detail));
    }

    private void emitForTarget(
            EventKind kind,
            Trigger trigger,
            PendingBankCloneRequest.Request request,
            String packageName,
            int userId,
            String message,
            String detail) {
        dispatchEvent(
                new Event(kind, trigger, request, packageName, userId, message, detail));
    }

    /**
     * Every delivery is posted, so listeners run on the Scheduler in post order and see the
     * listener list as it is at run time.
     */
    private void dispatchEvent(Event event) {
        scheduler.post(() -> {
            for (Listener listener : listeners) listener.onEvent(event);
        });
    }
}

/*
 * Decides whether a launched virtual instance really reached its interface, then keeps watching it
 * for a while after success. watch builds a Watch that works through the main Handler. Each sample
 * reads the backend's running state, the main process handle and the guest's last recorded
 * sighting on the background executor, and then evaluate applies the deadlines and stage rules on
 * the main thread. In parallel, FileObservers on the app files directory and the external Log
 * directory, plus a binder death recipient on the main process, can start a short restart-grace
 * confirmation that ends the wait early. Launch verdicts go through finish, which an atomic flag
 * lets act only once; a successful answer switches to a vigil that reports a later death through
 * onVigilResult.
 */
package ru.fenranix.clonemanager.ui;

import android.app.Activity;
import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.fenranix.clonemanager.DiagnosticsUploader;
import ru.fenranix.clonemanager.GuestLiveness;
import ru.fenranix.clonemanager.LaunchFailureSignal;
import ru.fenranix.clonemanager.R;
import ru.fenranix.clonemanager.SpaceDiagnostics;
import ru.fenranix.clonemanager.backend.VirtualInstanceBackend;
import ru.fenranix.clonemanager.model.VirtualInstance;
import ru.fenranix.clonemanager.policy.RouteMemory;
import ru.fenranix.clonemanager.space.GuestModules;

/**
 * Observes a launch and decides whether the guest actually reached the screen.
 *
 * It polls the backend and the stages the guest has recorded; crash signals and
 * the death of the main process binder cut the wait short.
 */
public final class InstanceLaunchWatcher {
    /**
     * The first sample is posted with no delay, so the first backend poll happens on the next pass
     * of the main looper.
     */
    private static final long FIRST_SAMPLE_DELAY_MS = 0L;
    /**
     * Each poll re-posts itself after its background round trip, so the real period is this
     * interval plus the time the background query takes.
     */
    private static final long SAMPLE_INTERVAL_MS = 900L;
    // How long an alive process may go without its guest announcing itself.
    private static final long START_TIMEOUT_MS = 16_000L;
    // Extra time, granted once, for a guest that was created but has not drawn yet.
    private static final long GUEST_GRACE_MS = 14_000L;
    // A resumed guest must still be resumed after this delay to count as alive.
    private static final long SURVIVAL_DELAY_MS = 3_000L;
    /**
     * Delay between a vigil death verdict and its automatic diagnostics upload.
     */
    private static final long EXIT_REASON_SETTLE_MS = 2_500L;
    // After a successful answer, keep watching this long that the clone stays alive.
    private static final long VIGIL_MS = 120_000L;
    /**
     * Poll period during the vigil; with VIGIL_MS this gives roughly 60 samples over two minutes.
     */
    private static final long VIGIL_INTERVAL_MS = 2_000L;
    /**
     * Crash events stamped up to this long before the launch began still count as part of it; the
     * same margin sets the age floor for native crash files that already exist.
     */
    private static final long FAST_EVENT_LOOKBACK_MS = 1_500L;
    /**
     * After a fast death signal, the watcher waits this long for a replacement main process before
     * it confirms the death.
     */
    static final long MAIN_RESTART_GRACE_MS = 700L;
    /**
     * Target time from a fast death signal to its verdict; going over it only adds a diagnostics
     * line and does not change the verdict.
     */
    static final long FAST_VERDICT_BUDGET_MS = 1_000L;

    /**
     * Both methods are called from tasks running on the main Handler.
     */
    public interface Callback {
        void onResult(@NonNull Outcome outcome);

        /** Delivers a fact discovered after the ordinary launch answer, normally
         * the death of a clone that had reached its interface. */
        default void onVigilResult(@NonNull Outcome outcome) {}
    }

    /**
     * Immutable verdict: alive outcomes never offer diagnostics and dead outcomes always do.
     */
    public static final class Outcome {
        public final boolean success;
        public final String message;
        /** Set for failed launches, where diagnostics can be offered. */
        public final boolean offerDiagnostics;

        private Outcome(boolean success, String message, boolean offerDiagnostics) {
            this.success = success;
            this.message = message;
            this.offerDiagnostics = offerDiagnostics;
        }

        static Outcome alive(String message) {
            return new Outcome(true, message, false);
        }

        static Outcome dead(String message) {
            return new Outcome(false, message, true);
        }
    }

    private InstanceLaunchWatcher() {
    }

    /**
     * A null instance returns without starting anything, so the callback is never called. The
     * Watch is not returned, so callers can neither query it nor cancel it.
     */
    public static void watch(@NonNull Activity host, @NonNull VirtualInstanceBackend backend,
                             @Nullable VirtualInstance instance, @NonNull Handler main,
                             @NonNull ExecutorService background, @NonNull Callback callback) {
        if (instance == null) {
            return;
        }
        new Watch(host, backend, instance, main, background, callback).start();
    }

    /**
     * State machine for one launch. It is its own Runnable, so main.removeCallbacks(this) cancels
     * pending polls without touching the other posted lambdas. Mutable fields are changed from
     * main-thread tasks. The exceptions are modules and fastObserversStopped, which are volatile
     * because background or observer threads also read or write them.
     */
    private static final class Watch implements Runnable {
        @NonNull
        private final VirtualInstanceBackend backend;
        @NonNull
        private final VirtualInstance instance;
        @NonNull
        private final Handler main;
        @NonNull
        private final ExecutorService executor;
        @NonNull
        private final Context appContext;
        /**
         * Cleared when the vigil starts. run and evaluate dereference it only while vigil is
         * false, and code that runs during the vigil uses appContext instead.
         */
        @Nullable
        private Activity activity;
        /**
         * Has the same lifetime as activity. During the vigil only the weak reference in
         * vigilCallback remains.
         */
        @Nullable
        private Callback callback;
        @Nullable
        private WeakReference<Callback> vigilCallback;
        @NonNull
        private final SpaceDiagnostics.Launch launch;
        /**
         * The last successful /proc module sample of the guest package. It is written from the
         * executor, read on the main thread, and is the preferred source of the guest pid.
         */
        @Nullable
        private volatile GuestModules.Snapshot modules;
        /**
         * The main process currently linked to mainDeathRecipient; it is replaced when a different
         * pid or binder object is observed.
         */
        @Nullable
        private VirtualInstanceBackend.ProcessHandle mainProcess;

        /**
         * Uptime deadline for the launch answer: START_TIMEOUT_MS after start, extended by
         * GUEST_GRACE_MS at most once.
         */
        private long deadline;
        private long vigilDeadline;
        private boolean extended;
        /**
         * The seen flags stay set across samples, so a later sample with the process gone can be
         * classed as a death rather than a timeout.
         */
        private boolean seenRunning;
        private boolean seenCreated;
        private boolean seenResumed;
        private boolean vigil;
        /**
         * Once true, the crash observers ignore new files; volatile because FileObserver callbacks
         * read it on their own thread.
         */
        private volatile boolean fastObserversStopped;
        /**
         * Whether the pending fast death is backed by a crash file; such evidence stops a
         * still-alive original process from cancelling the death.
         */
        private boolean pendingFatalEvidence;
        @Nullable
        private String pendingDeathSource;
        @NonNull
        private final AtomicBoolean answered = new AtomicBoolean(false);
        @NonNull
        private final LaunchDeathGate deathGate = new LaunchDeathGate();
        @Nullable
        private FileObserver javaCrashObserver;
        @Nullable
        private FileObserver nativeCrashObserver;
        @Nullable
        private File javaCrashDirectory;
        @Nullable
        private File nativeCrashDirectory;
        @Nullable
        private IBinder.DeathRecipient mainDeathRecipient;

        Watch(@NonNull Activity host, @NonNull VirtualInstanceBackend backend,
              @NonNull VirtualInstance instance, @NonNull Handler main,
              @NonNull ExecutorService executor, @NonNull Callback callback) {
            this.activity = host;
            this.backend = backend;
            this.instance = instance;
            this.main = main;
            this.executor = executor;
            this.callback = callback;
            this.appContext = host.getApplicationContext();
            this.launch = SpaceDiagnostics.beginLaunch(appContext, instance.packageName, instance.userId);
        }

        /**
         * Sets the answer deadline, logs the request, arms the crash observers (which also scan
         * files already present) and then queues the first sample.
         */
        void start() {
            deadline = SystemClock.uptimeMillis() + START_TIMEOUT_MS;
            SpaceDiagnostics.append(appContext, launch, -1, "launch requested");
            startFastObservers();
            main.postDelayed(this, FIRST_SAMPLE_DELAY_MS);
        }

        @Override
        public void run() {
            // After the answer only the vigil keeps polling, so stale posts are dropped here.
            if (answered.get() && !vigil) {
                return;
            }
            // A closing host activity ends the watch quietly: no verdict, no callback, and the
            // observers are released.
            if (!vigil && activity.isFinishing()) {
                answered.set(true);
                stopFastObservers();
                return;
            }
            // Backend and /proc queries run off the main thread; their results go back to evaluate
            // on main, so state changes stay on one thread.
            executor.execute(() -> {
                final boolean running = backend.isRunning(instance);
                final VirtualInstanceBackend.ProcessHandle observedMain =
                        backend.mainProcess(instance);
                final GuestLiveness.Sighting sighting = GuestLiveness.lastSighting(
                        appContext, instance.userId, instance.packageName);
                // Modules are sampled only while the process is running. A failed sample keeps the
                // previous one, so diagnostics after a death still show the last modules seen.
                if (running) {
                    final GuestModules.Snapshot sample = GuestModules.snapshot(
                            new File("/proc"), instance.packageName, android.os.Process.myPid());
                    if (sample != null) {
                        modules = sample;
                    }
                }
                main.post(() -> evaluate(running, sighting, observedMain));
            });
        }

        /**
         * Example traces. Running but the guest is never created: polls every 900 ms until 16 s,
         * then no-guest (code 3). Created but never resumed: the deadline is extended once to 30
         * s, then no-window (code 2). Resumed: one more sample after 3 s, and if that sample still
         * shows it resumed, alive (code 0) and the vigil starts.
         */
        private void evaluate(boolean running, @NonNull GuestLiveness.Sighting sighting,
                              @Nullable VirtualInstanceBackend.ProcessHandle observedMain) {
            // Attaching happens during the vigil too, so a restarted main process stays watched
            // for death.
            if (observedMain != null) {
                attachMainProcess(observedMain);
            }
            if (vigil) {
                keepVigil(running);
                return;
            }
            if (answered.get()) {
                return;
            }
            if (activity.isFinishing()) {
                answered.set(true);
                stopFastObservers();
                return;
            }
            // The extension adds to the original deadline, not to the current time: a guest
            // created at 10 s still gets 30 s in total from start.
            if (!extended && sighting.guestCreated() && !sighting.guestResumed()) {
                // The guest was created but has not drawn yet: allow the extra
                // time once.
                extended = true;
                deadline += GUEST_GRACE_MS;
            }
            final boolean patienceSpent =
                    SystemClock.uptimeMillis() >= deadline;
            if (!running) {
                // Checked before the deadline: a vanished process after any sign of a guest is a
                // death, even with patience left.
                if (seenResumed || seenCreated || sighting.guestCreated()) {
                    // The process was alive and something began. That is a death,
                    // not a timeout.
                    finish(Outcome.dead(activity.getString(
                            R.string.error_launch_died, instance.name)), "started then died", 1);
                    return;
                }
                // The process was seen alive in an earlier sample and never produced a guest, so
                // this counts as a failed spawn rather than a timeout.
                if (seenRunning) {
                    // Host was alive, guest never spoke, and now nothing is
                    // running: the spawn died before the guest existed.
                    finish(Outcome.dead(activity.getString(
                            R.string.error_launch_no_guest, instance.name)),
                            "process died before the guest was created", 3);
                    return;
                }
                // Before any sign of life and before the deadline, a missing process may simply
                // not have spawned yet.
                if (!patienceSpent) {
                    main.postDelayed(this, SAMPLE_INTERVAL_MS);
                    return;
                }
                finish(Outcome.dead(activity.getString(
                        R.string.error_launch_not_running, instance.name)), "never started", 4);
                return;
            }
            seenRunning = true;
            // Remembering creation lets a later sample with the process gone report a death rather
            // than a missing guest.
            seenCreated |= sighting.guestCreated();
            if (!sighting.guestResumed()) {
                if (!patienceSpent) {
                    main.postDelayed(this, SAMPLE_INTERVAL_MS);
                    return;
                }
                if (sighting.guestCreated()) {
                    finish(Outcome.dead(activity.getString(
                            R.string.error_launch_no_window, instance.name)),
                            "guest created but nothing was drawn", 2);
                } else {
                    // An empty stage is logged as "none" so the diagnostics line never ends in an
                    // empty value.
                    finish(Outcome.dead(activity.getString(
                            R.string.error_launch_no_guest, instance.name)),
                            "process alive but the guest never started (stage="
                                    + (sighting.stage.isEmpty() ? "none" : sighting.stage)
                                    + ")", 3);
                }
                return;
            }
            // The first resumed sample only schedules a survival check after SURVIVAL_DELAY_MS; it
            // does not answer yet.
            if (!seenResumed) {
                seenResumed = true;
                main.postDelayed(this, SURVIVAL_DELAY_MS);
                return;
            }
            // Success needs an earlier resumed sample and a current one. finish leaves the crash
            // observers and the death recipient in place for the vigil.
            finish(Outcome.alive(activity.getString(
                    R.string.message_instance_running, instance.name)), "alive", 0);
            beginVigil();
        }

        /**
         * A handle with the same pid and the same binder object only gets a liveness check. Any
         * other main handle swaps the recipient and starts a new gate generation, which clears the
         * evidence from the previous process. A binder found dead, before or after linking, starts
         * death confirmation at once.
         */
        private void attachMainProcess(@NonNull VirtualInstanceBackend.ProcessHandle observed) {
            if (observed == null || observed.binder == null
                    || !LaunchDeathGate.isMainProcess(instance.packageName, observed.processName)) {
                return;
            }
            if (answered.get() && !vigil) {
                return;
            }
            final VirtualInstanceBackend.ProcessHandle current = mainProcess;
            // Binders are compared by reference, so a new binder object for the same pid is
            // treated as a new process.
            if (current != null && current.pid == observed.pid && current.binder == observed.binder) {
                if (!binderAlive(observed.binder)) {
                    beginDeathConfirmation(observed.pid, deathGate.generation(), "main binder already dead", false);
                }
                return;
            }
            // Unlinking reads the previous mainProcess, so it must run before the field is
            // replaced.
            unlinkMainDeathRecipient();
            mainProcess = observed;
            pendingFatalEvidence = false;
            pendingDeathSource = null;
            final int generation = deathGate.attach(observed.pid);
            // The recipient is called on a binder thread and only posts to main. It carries its
            // own generation, so the gate can tell its report apart from one about a later
            // process.
            final IBinder.DeathRecipient recipient = () -> main.post(() ->
                    beginDeathConfirmation(observed.pid, generation, "main process binder death", false));
            mainDeathRecipient = recipient;
            try {
                observed.binder.linkToDeath(recipient, 0);
                SpaceDiagnostics.append(appContext, launch, observed.pid,
                        "main process death monitor attached process=" + observed.processName
                                + " generation=" + generation);
                // Covers a death that happens between the backend query and linkToDeath.
                if (!binderAlive(observed.binder)) {
                    beginDeathConfirmation(observed.pid, generation, "main binder died while attaching", false);
                }
            } catch (RemoteException ignored) {
                // linkToDeath throws RemoteException when the binder's process is already gone.
                beginDeathConfirmation(observed.pid, generation, "main binder was already dead", false);
            } catch (Throwable cannotWatch) {
                // Any other failure only disables the fast path; polling still reaches a verdict.
                SpaceDiagnostics.append(appContext, launch, observed.pid,
                        "main process death monitor unavailable "
                                + cannotWatch.getClass().getSimpleName());
            }
        }

        /**
         * A second signal for an already pending generation only merges its crash evidence and
         * keeps the first source. Otherwise the gate must accept the mark. Ordinary polling is
         * then cancelled so no sample races the confirmation, which runs MAIN_RESTART_GRACE_MS
         * later.
         */
        private void beginDeathConfirmation(int pid, int generation, @NonNull String source,
                                            boolean crashEvidence) {
            if (answered.get() && !vigil) {
                return;
            }
            // A non-positive pid or generation cannot identify an attached process.
            if (generation <= 0 || pid <= 0) {
                return;
            }
            if (deathGate.hasPendingDeath(generation)) {
                pendingFatalEvidence |= crashEvidence;
                if (pendingDeathSource == null) {
                    pendingDeathSource = source;
                }
                return;
            }
            final long now = SystemClock.uptimeMillis();
            if (!deathGate.markDeath(pid, generation, now)) {
                return;
            }
            pendingFatalEvidence = crashEvidence;
            pendingDeathSource = source;
            main.removeCallbacks(this);
            SpaceDiagnostics.append(appContext, launch, pid,
                    "fast main death observed source=" + source + " generation=" + generation
                            + " restartGraceMs=" + MAIN_RESTART_GRACE_MS);
            main.postDelayed(() -> confirmMainDeath(generation), MAIN_RESTART_GRACE_MS);
        }

        /**
         * First stage: stops if the death was cancelled or replaced in the meantime; otherwise it
         * queries the backend for the current main process and sighting off the main thread.
         */
        private void confirmMainDeath(int generation) {
            if (!deathGate.hasPendingDeath(generation)) {
                return;
            }
            executor.execute(() -> {
                final VirtualInstanceBackend.ProcessHandle replacement =
                        backend.mainProcess(instance);
                final GuestLiveness.Sighting sighting = GuestLiveness.lastSighting(
                        appContext, instance.userId, instance.packageName);
                main.post(() -> confirmMainDeath(generation, replacement, sighting));
            });
        }

        /**
         * A live main process that the gate calls a replacement is adopted and polling resumes. An
         * original process still alive without crash evidence cancels the wake-up. Otherwise the
         * death is confirmed once the grace has passed: if canConfirm refuses at 650 ms after the
         * death, the retry is posted 700 − 650 = 50 ms later.
         */
        private void confirmMainDeath(int generation,
                                      @Nullable VirtualInstanceBackend.ProcessHandle replacement,
                                      @Nullable GuestLiveness.Sighting sighting) {
            if (!deathGate.hasPendingDeath(generation)) {
                return;
            }
            final VirtualInstanceBackend.ProcessHandle expectedMain = mainProcess;
            if (replacement != null
                    && LaunchDeathGate.isMainProcess(instance.packageName, replacement.processName)
                    && binderAlive(replacement.binder)) {
                final boolean newProcess = deathGate.isReplacement(
                        replacement.pid,
                        expectedMain == null ? null : expectedMain.binder,
                        replacement.binder);
                if (newProcess) {
                    final int oldPid = deathGate.mainPid();
                    final long restartLatency = SystemClock.uptimeMillis() - deathGate.deathAtMillis();
                    SpaceDiagnostics.append(appContext, launch, replacement.pid,
                            "main process restart accepted oldPid=" + oldPid
                                    + " newPid=" + replacement.pid + " withinMs=" + restartLatency);
                    attachMainProcess(replacement);
                    scheduleAfterFastCheck();
                    return;
                }
                // With crash evidence, an original process that still answers does not cancel the
                // death; the code falls through to confirmation.
                if (!pendingFatalEvidence) {
                    SpaceDiagnostics.append(appContext, launch, replacement.pid,
                            "fast death wakeup cancelled: original main process is still alive");
                    deathGate.cancelPendingDeath();
                    pendingDeathSource = null;
                    scheduleAfterFastCheck();
                    return;
                }
            }
            final long now = SystemClock.uptimeMillis();
            if (!deathGate.canConfirm(generation, now, MAIN_RESTART_GRACE_MS)) {
                final long remaining = MAIN_RESTART_GRACE_MS
                        - Math.max(0L, now - deathGate.deathAtMillis());
                // The lower bound of 1 ms keeps the retry a real delayed post even when the
                // remainder is zero or negative.
                main.postDelayed(() -> confirmMainDeath(generation), Math.max(1L, remaining));
                return;
            }
            final long latency = now - deathGate.deathAtMillis();
            final String source = pendingDeathSource == null ? "process death" : pendingDeathSource;
            SpaceDiagnostics.append(appContext, launch, deathGate.mainPid(),
                    "fast main death confirmed source=" + source
                            + " verdictLatencyMs=" + latency
                            + " budgetMs=" + FAST_VERDICT_BUDGET_MS);
            if (latency > FAST_VERDICT_BUDGET_MS) {
                SpaceDiagnostics.append(appContext, launch, deathGate.mainPid(),
                        "fast verdict latency budget exceeded");
            }
            // During the vigil, a confirmed death ends the vigil instead of giving a launch
            // verdict.
            if (vigil) {
                finishVigilDeath();
                return;
            }
            if (answered.get()) {
                return;
            }
            // Same rule as in evaluate: any sign that the guest began makes this a death after
            // start (code 1); otherwise it is no guest (code 3).
            if (seenResumed || seenCreated || (sighting != null && sighting.guestCreated())) {
                finish(Outcome.dead(activity.getString(
                        R.string.error_launch_died, instance.name)), "started then died", 1);
                return;
            }
            finish(Outcome.dead(activity.getString(
                    R.string.error_launch_no_guest, instance.name)),
                    "main process died before the guest was created", 3);
        }

        /**
         * Resumes normal polling after a fast check that gave no verdict, and clears the evidence
         * so the next death starts fresh. Removing before posting keeps at most one poll pending.
         */
        private void scheduleAfterFastCheck() {
            pendingFatalEvidence = false;
            pendingDeathSource = null;
            main.removeCallbacks(this);
            if (vigil) {
                main.postDelayed(this, VIGIL_INTERVAL_MS);
            } else if (!answered.get()) {
                main.post(this);
            }
        }

        /**
         * Needs both the local liveness flag and a ping round trip; any exception counts as dead.
         */
        private static boolean binderAlive(@Nullable IBinder binder) {
            try {
                return binder != null && binder.isBinderAlive() && binder.pingBinder();
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Each observer starts watching before it lists the existing files, so a file written
         * between the two steps is seen, though it may be inspected twice. All existing Java
         * signal files are inspected and later filtered by event time; native files are first
         * filtered by modification time.
         */
        private void startFastObservers() {
            try {
                final File java = javaCrashDirectory = appContext.getFilesDir();
                if (java != null) {
                    final String path = java.getAbsolutePath();
                    javaCrashObserver = new FileObserver(path,
                            FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
                        @Override
                        public void onEvent(int event, @Nullable String name) {
                            if (LaunchFailureSignal.isSignalName(name)) {
                                inspectJavaCrashSignal(new File(java, name));
                            }
                        }
                    };
                    javaCrashObserver.startWatching();
                    final File[] existing = java.listFiles();
                    if (existing != null) {
                        for (File file : existing) {
                            if (LaunchFailureSignal.isSignalName(file.getName())) {
                                inspectJavaCrashSignal(file);
                            }
                        }
                    }
                }
            } catch (Throwable cannotWatch) {
                SpaceDiagnostics.append(appContext, launch, guestPid(),
                        "java fatal observer unavailable "
                                + cannotWatch.getClass().getSimpleName());
            }
            try {
                nativeCrashDirectory = appContext.getExternalFilesDir("Log");
                // The Log directory is created if missing, so there is something to watch.
                if (nativeCrashDirectory != null
                        && (nativeCrashDirectory.isDirectory() || nativeCrashDirectory.mkdirs())) {
                    final File log = nativeCrashDirectory;
                    final String path = log.getAbsolutePath();
                    nativeCrashObserver = new FileObserver(path,
                            FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
                        @Override
                        public void onEvent(int event, @Nullable String name) {
                            if (NativeLaunchCrash.isNativeName(name)) {
                                inspectNativeCrash(new File(log, name));
                            }
                        }
                    };
                    nativeCrashObserver.startWatching();
                    final File[] existing = log.listFiles();
                    if (existing != null) {
                        // With a launch start of 10 000 ms, the floor is 8 500 ms, and files last
                        // modified before that are skipped.
                        final long floor = launch.startedAtMillis - FAST_EVENT_LOOKBACK_MS;
                        for (File file : existing) {
                            if (NativeLaunchCrash.isNativeName(file.getName())
                                    && file.lastModified() >= floor) {
                                inspectNativeCrash(file);
                            }
                        }
                    }
                }
            } catch (Throwable cannotWatch) {
                SpaceDiagnostics.append(appContext, launch, guestPid(),
                        "native tombstone observer unavailable "
                                + cannotWatch.getClass().getSimpleName());
            }
        }

        /**
         * The file is read on the executor. Its event is passed on only if it matches this
         * instance's user and package, comes from the main process and falls within the launch
         * window.
         */
        private void inspectJavaCrashSignal(@NonNull File file) {
            if (fastObserversStopped) {
                return;
            }
            executor.execute(() -> {
                final LaunchFailureSignal.Event event = LaunchFailureSignal.read(file);
                if (event == null || event.userId != instance.userId
                        || !instance.packageName.equals(event.packageName)
                        || !event.isMainProcess()
                        || !LaunchDeathGate.eventBelongsToLaunch(
                        event.atMillis, launch.startedAtMillis, FAST_EVENT_LOOKBACK_MS)) {
                    return;
                }
                main.post(() -> onJavaFatal(event));
            });
        }

        /**
         * If the crashed pid is the attached main process, confirmation starts at once with crash
         * evidence. Otherwise the current main process is queried. A live process with another pid
         * means the crash came from an earlier process and is logged as stale. A live process with
         * the same pid is attached and then confirmed. With no live process, the crashed pid
         * becomes the new gate target.
         */
        private void onJavaFatal(@NonNull LaunchFailureSignal.Event event) {
            if (answered.get() && !vigil) {
                return;
            }
            if (event.pid == deathGate.mainPid() && deathGate.generation() > 0) {
                beginDeathConfirmation(event.pid, deathGate.generation(), event.kind, true);
                return;
            }
            executor.execute(() -> {
                final VirtualInstanceBackend.ProcessHandle live = backend.mainProcess(instance);
                main.post(() -> {
                    if (answered.get() && !vigil) {
                        return;
                    }
                    if (live != null && binderAlive(live.binder)) {
                        attachMainProcess(live);
                        if (live.pid != event.pid) {
                            SpaceDiagnostics.append(appContext, launch, live.pid,
                                    "stale java fatal ignored oldPid=" + event.pid
                                            + " replacementPid=" + live.pid);
                            return;
                        }
                        beginDeathConfirmation(event.pid, deathGate.generation(), event.kind, true);
                    } else {
                        // With no live binder to link, a fresh generation is started for the
                        // crashed pid alone. The old recipient is unlinked before mainProcess is
                        // cleared, because unlinking reads that field.
                        unlinkMainDeathRecipient();
                        mainProcess = null;
                        final int generation = deathGate.attach(event.pid);
                        beginDeathConfirmation(event.pid, generation, event.kind, true);
                    }
                });
            });
        }

        private void inspectNativeCrash(@NonNull File file) {
            if (fastObserversStopped) {
                return;
            }
            // Reads the tombstone off the main thread; only the package and the launch time window
            // filter it here.
            executor.execute(() -> {
                final NativeLaunchCrash.Event event = NativeLaunchCrash.read(file, instance.packageName);
                if (event == null
                        || !LaunchDeathGate.eventBelongsToLaunch(
                        event.atMillis, launch.startedAtMillis, FAST_EVENT_LOOKBACK_MS)) {
                    return;
                }
                main.post(() -> onNativeFatal(event));
            });
        }

        /**
         * Same as onJavaFatal except when no live main process is found. In that case the
         * tombstone alone is not taken as proof; an immediate poll is requested and evaluate
         * decides.
         */
        private void onNativeFatal(@NonNull NativeLaunchCrash.Event event) {
            if (answered.get() && !vigil) {
                return;
            }
            if (event.pid == deathGate.mainPid() && deathGate.generation() > 0) {
                beginDeathConfirmation(event.pid, deathGate.generation(),
                        "engine native tombstone", true);
                return;
            }
            executor.execute(() -> {
                final VirtualInstanceBackend.ProcessHandle live = backend.mainProcess(instance);
                main.post(() -> {
                    if (answered.get() && !vigil) {
                        return;
                    }
                    if (live != null && binderAlive(live.binder)) {
                        attachMainProcess(live);
                        if (live.pid != event.pid) {
                            SpaceDiagnostics.append(appContext, launch, live.pid,
                                    "stale native tombstone ignored oldPid=" + event.pid
                                            + " replacementPid=" + live.pid);
                            return;
                        }
                        beginDeathConfirmation(event.pid, deathGate.generation(),
                                "engine native tombstone", true);
                    } else {
                        SpaceDiagnostics.append(appContext, launch, event.pid,
                                "native tombstone needs instance correlation; immediate probe pid=" + event.pid);
                        // Removing before posting keeps at most one poll pending; the poll is
                        // posted only while a verdict can still matter.
                        main.removeCallbacks(this);
                        if (vigil || !answered.get()) {
                            main.post(this);
                        }
                    }
                });
            });
        }

        /**
         * The field is cleared first, so a repeated call does nothing; unlink failures are
         * ignored.
         */
        private void unlinkMainDeathRecipient() {
            final VirtualInstanceBackend.ProcessHandle observer = mainProcess;
            final IBinder.DeathRecipient recipient = mainDeathRecipient;
            mainDeathRecipient = null;
            if (observer == null || observer.binder == null || recipient == null) {
                return;
            }
            try {
                observer.binder.unlinkToDeath(recipient, 0);
            } catch (Throwable ignored) {
            }
        }

        /**
         * Runs once; it also cancels pending polls and unlinks the death recipient.
         */
        private void stopFastObservers() {
            if (fastObserversStopped) {
                return;
            }
            fastObserversStopped = true;
            main.removeCallbacks(this);
            unlinkMainDeathRecipient();
            try {
                if (javaCrashObserver != null) {
                    javaCrashObserver.stopWatching();
                }
            } catch (Throwable ignored) {
            }
            try {
                if (nativeCrashObserver != null) {
                    nativeCrashObserver.stopWatching();
                }
            } catch (Throwable ignored) {
            }
            javaCrashObserver = null;
            nativeCrashObserver = null;
        }

        /**
         * The single exit for the launch answer; compareAndSet makes a second verdict a no-op. A
         * failure logs the module snapshot and releases the observers, while a success keeps them
         * for the vigil. Diagnostics, route memory and the upload are recorded even when the host
         * activity is finishing and the callback is skipped.
         */
        private void finish(@NonNull Outcome outcome, @NonNull String verdict, int routeOutcome) {
            if (!answered.compareAndSet(false, true)) {
                return;
            }
            main.removeCallbacks(this);
            final int pid = guestPid();
            SpaceDiagnostics.append(appContext, launch, pid, "instance launch verdict=" + verdict);
            if (!outcome.success) {
                appendModules();
                stopFastObservers();
            }
            SpaceDiagnostics.append(appContext, launch, pid,
                    "route verdict=" + routeOutcomeName(routeOutcome));
            RouteMemory.record(
                    activity, instance.packageName, routeOutcome);
            // Spaces in the verdict become dashes, so "never started" is sent as
            // "launch-never-started".
            DiagnosticsUploader.sendAutomatically(
                    activity, "launch-" + verdict.replace(' ', '-'));
            if (activity.isFinishing()) {
                return;
            }
            callback.onResult(outcome);
        }

        private void beginVigil() {
            // Keep watching a clone that drew, to catch it dying later; the
            // host activity and callback are no longer held strongly.
            vigil = true;
            // The weak reference must be taken before callback is cleared.
            vigilCallback = new WeakReference<>(callback);
            callback = null;
            activity = null;
            vigilDeadline = SystemClock.uptimeMillis() + VIGIL_MS;
            main.postDelayed(this, VIGIL_INTERVAL_MS);
        }

        /**
         * A process still running at the vigil deadline counts as survival; any sample without the
         * process counts as a death.
         */
        private void keepVigil(boolean running) {
            if (running) {
                if (SystemClock.uptimeMillis() >= vigilDeadline) {
                    vigil = false;
                    SpaceDiagnostics.append(appContext, launch, guestPid(),
                            "instance vigil verdict=survived watched=" + (VIGIL_MS / 1000L) + "s");
                    // A clone that drew and then held through the whole
                    // window proved this route works, and may be remembered
                    // as working.
                    RouteMemory.recordRouteSurvived(
                            appContext, instance.packageName, 1, VIGIL_MS);
                    stopFastObservers();
                    notifyVigil(Outcome.alive(appContext.getString(
                            R.string.message_instance_running, instance.name)));
                    return;
                }
                main.postDelayed(this, VIGIL_INTERVAL_MS);
                return;
            }
            finishVigilDeath();
        }

        /**
         * The vigil flag stops a double report when a poll and a fast confirmation both detect the
         * death. Example for alive-for: 30 s left of 120 s gives (120 000 − 30 000) / 1000 = 90 s.
         */
        private void finishVigilDeath() {
            if (!vigil) {
                return;
            }
            vigil = false;
            stopFastObservers();
            SpaceDiagnostics.append(appContext, launch, guestPid(),
                    "instance vigil verdict=died-after-drawing alive-for="
                            + ((VIGIL_MS - (vigilDeadline - SystemClock.uptimeMillis())) / 1000L) + "s");
            appendModules();
            // Records route outcome 1, the same code as a death after start.
            RouteMemory.record(appContext, instance.packageName, 1);
            notifyVigil(Outcome.dead(appContext.getString(
                    R.string.error_launch_died_after_drawing, instance.name)));
            // The ordinary verdict already sent its report; this one follows
            // the later death after a short delay.
            main.postDelayed(() -> DiagnosticsUploader.sendAutomatically(
                    appContext, "launch-died-after-drawing"), EXIT_REASON_SETTLE_MS);
        }

        /**
         * Clears the reference, so each vigil result is delivered at most once; nothing happens if
         * the callback has been collected.
         */
        private void notifyVigil(@NonNull Outcome outcome) {
            final WeakReference<Callback> reference = vigilCallback;
            vigilCallback = null;
            final Callback target = reference == null ? null : reference.get();
            if (target != null) {
                target.onVigilResult(outcome);
            }
        }

        /**
         * Prefers the pid from the last module sample, then the attached main process, and gives
         * -1 when neither is known.
         */
        private int guestPid() {
            final GuestModules.Snapshot snapshot = modules;
            if (snapshot != null) {
                return snapshot.pid;
            }
            final VirtualInstanceBackend.ProcessHandle observed = mainProcess;
            return observed == null ? -1 : observed.pid;
        }

        @NonNull
        private static String routeOutcomeName(int code) {
            switch (code) {
                case 0:
                    return "drew";
                case 1:
                    return "guest-died";
                case 2:
                    return "guest-blank";
                case 3:
                    return "no-guest";
                case 4:
                    return "nothing";
                default:
                    // Codes outside 0 to 4 are still logged, as "code-" followed by the number.
                    return "code-" + code;
            }
        }

        /**
         * Writes nothing if no module sample was ever taken.
         */
        private void appendModules() {
            final GuestModules.Snapshot snapshot = modules;
            if (snapshot == null) {
                return;
            }
            SpaceDiagnostics.append(appContext, launch, snapshot.pid, snapshot.describe());
            for (String module : snapshot.modules) {
                SpaceDiagnostics.append(appContext, launch, snapshot.pid, "module " + module);
            }
        }
    }
}

/*
 * Sets up the process's Application object and brings the virtualisation engine up once per
 * instance, with the timing chosen by process role. Host processes start an engine server link and
 * run the init when the link reports ready, guest processes run it from onCreate, and all other
 * processes run it straight from attachBaseContext. initialiseEngine configures FCore, installs
 * guest lifecycle callbacks and records diagnostics. It then publishes the outcome through the
 * static spaceCoreReady flag and releases the engineInitDone latch. Other threads call
 * awaitEngineInit to wait on that latch with a timeout, while the main thread runs the init
 * itself.
 */
package ru.fenranix.clonemanager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenvolix.lib.FCore;
import com.zenvolix.lib.abs.ApplicationCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.fenranix.clonemanager.space.ClientTransactionCompat;
import ru.fenranix.clonemanager.space.ContextIdentity;
import ru.fenranix.clonemanager.space.EngineServerLink;
import ru.fenranix.clonemanager.space.GuestAuthEnvironmentProbe;
import ru.fenranix.clonemanager.space.GuestCameraCompat;
import ru.fenranix.clonemanager.space.GuestLocationPermissionProbe;
import ru.fenranix.clonemanager.space.GuestSyscallRepair;
import ru.fenranix.clonemanager.space.GuestTaskDecor;
import ru.fenranix.clonemanager.space.GuestTextAudit;
import ru.fenranix.clonemanager.space.GuestUidIdentity;
import ru.fenranix.clonemanager.space.LocationMasterCompat;
import ru.fenranix.clonemanager.space.LocationMasterTrace;
import ru.fenranix.clonemanager.space.PineRuntimeGuard;
import ru.fenranix.clonemanager.space.SettingsProviderCompat;

/**
 * Also intercepts receiver registration and the engine daemon's foreground start, because the
 * engine's calls pass through this context.
 */
public final class CloneManagerApp extends Application {

    private static final String TAG = "CloneManager.Space";
    // The engine's daemon service, whose foreground start is deferred off the main thread.
    private static final String DAEMON_SERVICE_CLASS = "com.zenvolix.lib.system.server.DaemonService";

    /**
     * Set in attachBaseContext so that the static awaitEngineInit can reach the running
     * Application.
     */
    private static volatile CloneManagerApp instance;
    /**
     * True only after a fully successful initialiseEngine run; cleared on failure and by
     * reportEngineUnavailable.
     */
    private static volatile boolean spaceCoreReady;
    /**
     * Count of one, so the first countDown releases every waiter; later countDown calls do
     * nothing.
     */
    private static final CountDownLatch engineInitDone = new CountDownLatch(1);
    /**
     * Guards initialiseEngine so that its body runs at most once per Application, whichever of its
     * callers gets there first.
     */
    private final AtomicBoolean engineInitStarted = new AtomicBoolean();

    // From API 33 on, runtime receivers registered through this context are not exported.
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
                : super.registerReceiver(receiver, filter);
    }

    /**
     * Same rule as the two-argument overload, applied when a permission and handler are given.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? super.registerReceiver(receiver, filter, broadcastPermission, scheduler,
                RECEIVER_NOT_EXPORTED)
                : super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        // The host process brings the engine up once its server link is ready.
        if (EngineServerLink.isHostProcess(base)) {
            // Opens a new diagnostic session and writes its description as the first entry for
            // this host run.
            SpaceDiagnostics.append(base, "diagnostic session started " + SpaceDiagnostics.beginSession(base).describe());
            // The ready and unavailable callbacks are registered before start(), so a link that
            // becomes ready at once still has a handler to report to.
            EngineServerLink.get().whenReady(this::initialiseEngine, this::reportEngineUnavailable);
            EngineServerLink.get().start(this);
            return;
        }
        if (EngineServerLink.isGuestProcess()) {
            // Guest processes initialise the engine in onCreate.
            return;
        }
        // Processes that are neither host nor guest initialise here, before onCreate.
        initialiseEngine();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Guest processes deferred the engine bring-up from attachBaseContext to here.
        if (EngineServerLink.isGuestProcess()) {
            initialiseEngine();
        }
    }

    /**
     * Returns whether the engine is ready, waiting at most timeoutMillis off the main thread. A
     * true flag returns at once without touching the latch.
     */
    public static boolean awaitEngineInit(long timeoutMillis) {
        if (spaceCoreReady) {
            return true;
        }
        CloneManagerApp app = instance;
        // The main thread never blocks on the latch. It runs the init itself instead; if the init
        // already started, compareAndSet makes that a no-op and the current flag is returned.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            if (app != null) {
                app.initialiseEngine();
            }
            return spaceCoreReady;
        }
        long started = System.currentTimeMillis();
        try {
            // A timeout returns false and logs which process was still waiting.
            if (!engineInitDone.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                String detail = "engine init unfinished after " + timeoutMillis + "ms in "
                        + EngineServerLink.currentProcessName();
                Log.w(TAG, detail);
                if (app != null) {
                    SpaceDiagnostics.append(app, detail);
                }
                return false;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status that await cleared, so callers higher up can still see
            // it.
            Thread.currentThread().interrupt();
            return false;
        }
        long waitMs = System.currentTimeMillis() - started;
        // Only noticeable waits are logged. A wait from 1000 to 1120 ms gives waitMs of 120, which
        // is written; a 30 ms wait is not.
        if (waitMs > 50 && app != null) {
            SpaceDiagnostics.append(app, "waited " + waitMs + "ms for engine init, ready=" + spaceCoreReady);
        }
        return spaceCoreReady;
    }

    /**
     * Failure path of the server link's whenReady. It marks the engine as not ready and logs the
     * link's state.
     */
    private void reportEngineUnavailable() {
        spaceCoreReady = false;
        String detail = "engine unavailable, SpaceCore not initialised: " + EngineServerLink.get().describe();
        Log.e(TAG, detail);
        SpaceDiagnostics.append(this, detail);
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        ComponentName component = service.getComponent();
        // Only the daemon service started on the main thread takes the deferred path; other
        // services and other threads go straight to the platform.
        if (component != null && DAEMON_SERVICE_CLASS.equals(component.getClassName())
                && android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            // Defer the daemon's foreground start to a later main-thread message. A refusal
            // is retried as a plain start; if that fails too, it is only logged.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                try {
                    super.startForegroundService(service);
                    SpaceDiagnostics.append(this, "engine daemon foreground start delivered");
                } catch (Throwable error) {
                    SpaceDiagnostics.append(this, "engine daemon foreground start refused ("
                            + error.getClass().getSimpleName() + "), starting plainly");
                    try {
                        super.startService(service);
                    } catch (Throwable plainError) {
                        Log.w(TAG, "engine daemon could not be started", plainError);
                        SpaceDiagnostics.append(this, "engine daemon not started: " + plainError);
                    }
                }
            });
            SpaceDiagnostics.append(this, "engine daemon foreground start deferred off the blocked main thread");
            // The caller gets the component at once, before the posted start has run or possibly
            // failed.
            return component;
        }
        return super.startForegroundService(service);
    }

    /**
     * Applies FCore's titles, native compat setup and FCore.init, then sets engine options and
     * guest callbacks, in that order. It reports the result to the link and the diagnostics log,
     * and always releases engineInitDone on both success and failure.
     */
    private void initialiseEngine() {
        // Only the first caller proceeds; later or concurrent calls return without waiting for the
        // result.
        if (!engineInitStarted.compareAndSet(false, true)) {
            return;
        }
        long attachStarted = System.currentTimeMillis();
        try {
            Context baseContext = getBaseContext();
            FCore.get().setCustomForegroundTitle(baseContext.getString(R.string.app_name));
            FCore.get().setCustomForegroundDesc(baseContext.getString(R.string.notification_runtime_active));
            // The returned flag must be handed back to restoreAfterInitialization so that the two
            // calls stay paired.
            boolean pineInstalled = SpaceCoreNativeCompat.installForInitialization();
            long coreInitStarted = System.currentTimeMillis();
            ContextIdentity.record(this, "before FCore.init");
            if (EngineServerLink.isGuestProcess()) {
                GuestCameraCompat.primeHostIdentity(this);
            }
            PineRuntimeGuard.record(this, "before-fcore-init");
            LocationMasterTrace.install(this);
            try {
                // The finally block restores the native state and records identity even when init
                // throws. The exception then reaches the outer catch.
                FCore.get().init(this, true);
            } finally {
                SpaceCoreNativeCompat.restoreAfterInitialization(pineInstalled);
                String uidDiagnostic = SpaceCoreNativeCompat.binderUidGuardStatus();
                if (uidDiagnostic != null) {
                    SpaceDiagnostics.append(this, uidDiagnostic);
                }
                ContextIdentity.record(this, "after FCore.init");
                PineRuntimeGuard.record(this, "after-fcore-init");
            }
            LocationMasterCompat.scheduleCacheState(this, "after-fcore-init");
            // Measures only from the native setup through FCore.init and its cleanup, not the
            // title setup before it; attachMs below covers the whole method.
            long coreInitMs = System.currentTimeMillis() - coreInitStarted;
            FCore.get().setEnableLauncherView(false);
            FCore.get().setAllowSystemInteraction(true);
            FCore.get().setVisitExternalApp(true);
            FCore.get().setAutoPreloadApplication(false);
            FCore.get().setAutoPreloadApplicationCount(0);
            FCore.get().setAutoForeground(false);
            FCore.get().enableOptRule(false);
            // Runs for each guest application bind. Before creation it sets up host-side compat
            // and identity. After creation it attaches liveness, crash, settings, task and probe
            // hooks to the guest Application.
            FCore.get().setApplicationCallback(new ApplicationCallback() {
                @Override
                public void beforeCreateApplication(String packageName, String processName, int userId) {
                    String detail = "beforeCreateApplication package=" + packageName
                            + " process=" + processName + " user=" + userId;
                    Log.i(TAG, detail);
                    SpaceDiagnostics.append(CloneManagerApp.this, detail);
                    ContextIdentity.record(CloneManagerApp.this, "before guest bind " + packageName);
                    GuestLiveness.mark(CloneManagerApp.this, userId, packageName, "starting");
                    SettingsProviderCompat.restoreAfterHooks(CloneManagerApp.this);
                    ClientTransactionCompat.install(CloneManagerApp.this);
                    GuestSyscallRepair.arm(CloneManagerApp.this, "before guest bind " + packageName);
                    GuestUidIdentity.align(CloneManagerApp.this, "before guest bind " + packageName);
                    GuestTextAudit.run(CloneManagerApp.this, "before guest bind " + packageName);
                }

                @Override
                public void afterCreatedApplication(Application clientApplication, String packageName, String processName, int userId) {
                    String detail = "afterCreatedApplication package=" + packageName
                            + " process=" + processName + " user=" + userId
                            + " app=" + clientApplication.getClass().getName();
                    Log.i(TAG, detail);
                    SpaceDiagnostics.append(CloneManagerApp.this, detail);
                    ContextIdentity.record(CloneManagerApp.this, "after guest bind (host context) " + packageName);
                    ContextIdentity.record(CloneManagerApp.this, clientApplication, "after guest bind (guest context) " + packageName);
                    GuestLiveness.mark(CloneManagerApp.this, userId, packageName, "created");
                    GuestLiveness.watchActivities(clientApplication, CloneManagerApp.this, packageName, userId);
                    GuestCrashRecorder.install(
                            CloneManagerApp.this, packageName, processName, userId);
                    SettingsProviderCompat.verifyUnderGuestIdentity(clientApplication, CloneManagerApp.this, "afterCreatedApplication");
                    SettingsProviderCompat.prewarmCriticalKeys(clientApplication, CloneManagerApp.this);
                    SettingsProviderCompat.guardAfterBind(clientApplication, CloneManagerApp.this);
                    SettingsProviderCompat.guardActivityLaunches(clientApplication, CloneManagerApp.this);
                    GuestTaskDecor.install(clientApplication, CloneManagerApp.this, packageName, userId);
                    GuestLocationPermissionProbe.schedule(clientApplication, CloneManagerApp.this, userId, packageName);
                    GuestAuthEnvironmentProbe.install(clientApplication, CloneManagerApp.this, userId, packageName);
                }
            });
            // Only the host process reports a successful init to the server link.
            if (FCore.isHost()) {
                EngineServerLink.get().noteEngineInitialised(coreInitMs, null);
            }
            String summary = "SpaceCore initialized role=" + EngineServerLink.processRole(this)
                    + " host=" + FCore.isHost() + " client=" + FCore.isClient()
                    + " server=" + FCore.isServer()
                    + " coreInitMs=" + coreInitMs
                    + " attachMs=" + (System.currentTimeMillis() - attachStarted);
            Log.i(TAG, summary);
            // Set only after every step above succeeded, and before the latch is released, so
            // released waiters read true.
            spaceCoreReady = true;
            SpaceDiagnostics.append(this, summary);
        } catch (Throwable throwable) {
            try {
                spaceCoreReady = false;
                Log.e(TAG, "SpaceCore initialization failed", throwable);
                EngineServerLink.get().noteEngineInitialised(
                        System.currentTimeMillis() - attachStarted,
                        throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
                SpaceDiagnostics.append(
                        this,
                        "SpaceCore initialization failed after "
                                + (System.currentTimeMillis() - attachStarted)
                                + "ms "
                                + throwable.getClass().getName()
                                + ": "
                                + throwable.getMessage());
                ContextIdentity.record(this, "at SpaceCore init failure");
            } finally {
                // In finally so that waiters are released even if the failure reporting itself
                // throws.
                engineInitDone.countDown();
            }
            // Returns here so the success countDown below is not reached on the failure path.
            return;
        }
        // Success path: releases awaitEngineInit callers after spaceCoreReady has become true.
        engineInitDone.countDown();
    }

    /**
     * Reads the flag without waiting; use awaitEngineInit to block until init finishes.
     */
    public static boolean isSpaceCoreReady() {
        return spaceCoreReady;
    }
}

package ru.fenranix.clonemanager.space;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.fenranix.clonemanager.SpaceDiagnostics;

/**
 * Keeps a binding to {@link EngineBootstrapService} open and tells listeners how the engine server is doing.
 *
 * <p>Deaths of the server are counted and the start timers are re-armed; a dead binding is rebound.
 * {@link #awaitReady(long)} and {@link #whenReady(Runnable, Runnable)} let callers wait for the server.
 */
public final class EngineServerLink {

    private static final String TAG = "CloneManager.Space";

    /** After this long in the starting state the state is reported as slow. */
    private static final long SLOW_NOTICE_MS = 45_000L;

    /** After this long in the starting state the start is given up as failed. */
    private static final long START_TIMEOUT_MS = 180_000L;

    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_FAILED = 3;

    private static final EngineServerLink INSTANCE = new EngineServerLink();

    public static EngineServerLink get() {
        return INSTANCE;
    }

    private final Object lock = new Object();
    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private int state = STATE_IDLE;
    private String detail = "not started";
    private boolean bindRequested;
    private Context appContext;
    private long requestedAt;
    private long readyAt;
    private int deaths;
    private boolean slow;

    /**
     * Runs on the main thread. It only marks the start as slow; the deadline still decides
     * failure.
     */
    private final Runnable slowNotice = () -> {
        if (stateOf() != STATE_STARTING) return;
        synchronized (lock) {
            slow = true;
            detail = "still starting after " + (SLOW_NOTICE_MS / 1000) + "s";
        }
        report("engine server slow: " + (SLOW_NOTICE_MS / 1000) + "s and still starting");
        notifyListeners();
    };

    /**
     * Timers are not cancelled on connect, so this checks the state and does nothing once the
     * server is up.
     */
    private final Runnable deadline = () -> {
        if (stateOf() == STATE_STARTING) {
            fail("no connection within " + (START_TIMEOUT_MS / 1000) + "s");
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            long took;
            synchronized (lock) {
                readyAt = SystemClock.elapsedRealtime();
                took = readyAt - requestedAt;
                state = STATE_READY;
                detail = "server up in " + took + "ms"
                        + (deaths == 0 ? "" : " after " + deaths + " restart(s)");
                // Wakes threads blocked in awaitReady.
                lock.notifyAll();
            }
            String line = "engine server connected in " + took + "ms";
            Log.i(TAG, line);
            report(line);
            notifyListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            long alive;
            int count;
            // The binding is kept on a disconnect. With BIND_AUTO_CREATE the system restarts the
            // service and calls onServiceConnected again, so only the state and timers are reset.
            synchronized (lock) {
                deaths++;
                count = deaths;
                // -1 means no connection since the last reset, which lifetime prints as "before it
                // answered".
                alive = readyAt == 0 ? -1 : SystemClock.elapsedRealtime() - readyAt;
                readyAt = 0;
                state = STATE_STARTING;
                slow = false;
                // Reset so the next "server up in" time counts from this death, not from the first
                // bind.
                requestedAt = SystemClock.elapsedRealtime();
                detail = "server died " + lifetime(alive) + ", restarting (" + count + ")";
            }
            String line = "engine server died " + lifetime(alive) + " deaths=" + count;
            Log.w(TAG, line);
            report(line);
            // Re-armed so a restart that never comes still ends in FAILED after START_TIMEOUT_MS.
            armStartTimers();
            notifyListeners();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            long alive;
            int count;
            Context context;
            synchronized (lock) {
                deaths++;
                count = deaths;
                alive = readyAt == 0 ? -1 : SystemClock.elapsedRealtime() - readyAt;
                readyAt = 0;
                state = STATE_STARTING;
                slow = false;
                requestedAt = SystemClock.elapsedRealtime();
                detail = "binding died " + lifetime(alive) + ", rebinding (" + count + ")";
                context = appContext;
            }
            String line = "engine binding died " + lifetime(alive) + " deaths=" + count;
            Log.w(TAG, line);
            report(line);
            notifyListeners();
            // A dead binding is unbound before it is bound again.
            release(context);
            armStartTimers();
            // Without a recorded context there is nothing to rebind with.
            if (context == null) fail("binding died before a context was recorded");
            else bindNow(context);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            Context context;
            synchronized (lock) {
                context = appContext;
            }
            // The binding is dropped and no rebind is tried.
            release(context);
            fail("service returned no binder");
        }
    };

    private EngineServerLink() {
    }

    /** Binds the server process. Only the first call has any effect. */
    public void start(Context context) {
        // The application context is kept so the binding does not depend on the caller's lifetime.
        // When there is none, the given context is used.
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        synchronized (lock) {
            // Later calls stop here even after a failure, so start never retries.
            if (bindRequested) return;
            bindRequested = true;
            appContext = app;
            state = STATE_STARTING;
            requestedAt = SystemClock.elapsedRealtime();
            detail = "bind requested";
        }
        // The bind itself is done on the main thread.
        Context bound = app;
        main.post(() -> bindNow(bound));
        // Armed at once, so both timeouts count from the request, not from when the posted bind
        // runs.
        armStartTimers();
    }

    private void armStartTimers() {
        // Removing first leaves at most one pending copy of each timer, so every arm restarts both
        // clocks.
        main.removeCallbacks(slowNotice);
        main.removeCallbacks(deadline);
        main.postDelayed(slowNotice, SLOW_NOTICE_MS);
        main.postDelayed(deadline, START_TIMEOUT_MS);
    }

    private void bindNow(Context context) {
        boolean bound;
        try {
            Intent intent = new Intent(context, EngineBootstrapService.class);
            bound = context.bindService(intent, connection,
                    Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
        } catch (Throwable t) {
            SpaceDiagnostics.append(context, "engine bind threw " + t);
            bound = false;
        }
        if (!bound) {
            // The connection is unbound even after a refused bind before the state is failed.
            release(context);
            fail("bindService refused the request");
            return;
        }
        Log.i(TAG, "engine bind requested");
        SpaceDiagnostics.append(context, "engine bind requested");
    }

    private void release(Context context) {
        if (context == null) return;
        try {
            context.unbindService(connection);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs {@code onReady} on the main thread once the server is up, or {@code onDead} once it has failed.
     */
    public void whenReady(Runnable onReady, Runnable onDead) {
        // The array lets the lambda refer to itself so it can remove itself once the state
        // settles.
        final Runnable[] holder = new Runnable[1];
        holder[0] = () -> {
            int current = stateOf();
            if (current == STATE_READY || current == STATE_FAILED) {
                // Only the copy that removes the listener goes on, so a second posted copy does
                // not run the callback again.
                if (!listeners.remove(holder[0])) return;
                if (current == STATE_READY) onReady.run(); else onDead.run();
            }
        };
        addListener(holder[0]);
        // The state may already have settled before the listener was added.
        int current = stateOf();
        if (current == STATE_READY || current == STATE_FAILED) main.post(holder[0]);
    }

    private static String lifetime(long ms) {
        return ms < 0 ? "before it answered" : "after " + ms + "ms";
    }

    private void fail(String why) {
        // Also wakes awaitReady waiters, which then return false.
        synchronized (lock) {
            // A failure never overrides a server that is already up.
            if (state == STATE_READY) return;
            state = STATE_FAILED;
            detail = why;
            lock.notifyAll();
        }
        Log.w(TAG, "engine server unavailable: " + why);
        report("engine server unavailable: " + why);
        notifyListeners();
    }

    public int stateOf() {
        synchronized (lock) {
            return state;
        }
    }

    public boolean isReady() {
        return stateOf() == STATE_READY;
    }

    public String describe() {
        synchronized (lock) {
            String where;
            switch (state) {
                case STATE_IDLE: where = "idle"; break;
                case STATE_STARTING:
                    where = slow ? "still starting" : "starting";
                    break;
                case STATE_READY: where = "ready"; break;
                default: where = "failed"; break;
            }
            // The waiting time is shown only while starting.
            long waited = state == STATE_STARTING && requestedAt != 0
                    ? SystemClock.elapsedRealtime() - requestedAt : -1;
            return "engine " + where + " (" + detail + ")"
                    + (waited < 0 ? "" : ", waiting " + waited + "ms")
                    + (initialisedMs < 0 ? ", core init pending"
                    : ", core init " + initialisedMs + "ms")
                    + (initFailure == null ? "" : " FAILED: " + initFailure);
        }
    }

    /**
     * Guarded by lock like the fields above. -1 means init has not been reported yet.
     */
    private long initialisedMs = -1;
    private String initFailure;

    /** Records how the engine's {@code init} went, for {@link #describe()}. */
    public void noteEngineInitialised(long millis, String failure) {
        synchronized (lock) {
            initialisedMs = millis;
            initFailure = failure;
        }
        notifyListeners();
    }

    /**
     * The current process name: from API 28 the one Android gives the application (the same name
     * cmdline shows), below that read from {@code /proc/self/cmdline}.
     */
    public static String currentProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName();
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            // Only the first 256 bytes are read. The name ends at the first NUL, which separates
            // the arguments in cmdline.
            byte[] buf = new byte[256];
            int n = in.read(buf);
            if (n <= 0) return null;
            int end = 0;
            while (end < n && buf[end] != 0) end++;
            return new String(buf, 0, end, "UTF-8").trim();
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /** True for the package's main process, or when the process name cannot be read. */
    public static boolean isHostProcess(Context context) {
        String name = currentProcessName();
        // An unreadable name counts as the host, so host-only work still runs.
        return name == null || name.equals(context.getPackageName());
    }

    /** True when the process name carries the engine's guest marker {@code :sc}. */
    public static boolean isGuestProcess() {
        String name = currentProcessName();
        return name != null && name.contains(":sc");
    }

    /** One word that says what kind of process this is, for messages that must be self-explanatory. */
    public static String processRole(Context context) {
        // A process that is neither host nor guest is reported as server.
        return isHostProcess(context) ? "host" : isGuestProcess() ? "guest" : "server";
    }

    /**
     * Blocks until the server is up or has failed, or the timeout passes. Must not be called on the main thread.
     */
    public boolean awaitReady(long timeoutMs) {
        // Connection callbacks and both timers run on the main thread. Blocking it would stop the
        // state from changing until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("awaitReady must not be called on the main thread");
        }
        // The deadline is fixed once, so spurious wakeups only shorten the remaining wait.
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        synchronized (lock) {
            while (state != STATE_READY && state != STATE_FAILED) {
                long left = deadline - SystemClock.elapsedRealtime();
                if (left <= 0) return false;
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller, and an interrupt counts as
                    // not ready.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            // FAILED ends the wait as soon as it is set, with false.
            return state == STATE_READY;
        }
    }

    public void addListener(Runnable listener) {
        // addIfAbsent keeps one copy per listener, so one remove clears it.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        // Listeners are posted, not called, so they always run on the main thread and never under
        // lock.
        for (Runnable listener : listeners) main.post(listener);
    }

    private void report(String line) {
        Context context;
        synchronized (lock) {
            context = appContext;
        }
        if (context != null) SpaceDiagnostics.append(context, line);
    }
}

/*
 * Runs diagnostic collection tasks on a shared pool of two daemon threads and returns their string
 * results in argument order. collect submits every task first, then waits on each future in turn,
 * so a result's index matches its task regardless of finishing order. An optional listener is told
 * of each result as soon as its task ends, on the worker thread. A task failure comes out of
 * Future.get as an ExecutionException, and an interrupt while waiting cancels all submitted
 * futures.
 */
package ru.fenranix.clonemanager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs independent diagnostic collectors in bounded parallel. */
public final class DiagnosticsParallel {
    private static final AtomicInteger THREAD_IDS = new AtomicInteger();
    /**
     * At most two tasks run at once across all callers; daemon threads do not keep the JVM alive,
     * and the counter gives each thread a distinct name.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable,
            "diagnostics-collect-" + THREAD_IDS.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    public interface Work { String run() throws Throwable; }

    public interface ResultListener { void onResult(int index, String value); }

    private DiagnosticsParallel() {}

    public static String[] collect(Work... work) throws Exception {
        return collect(null, work);
    }

    public static String[] collect(final ResultListener listener, Work... work) throws Exception {
        // Null or empty input returns an empty array without touching the pool.
        if (work == null || work.length == 0) return new String[0];
        @SuppressWarnings("unchecked")
        Future<String>[] futures = new Future[work.length];
        try {
            for (int i = 0; i < work.length; i++) {
                final Work task = work[i];
                final int index = i;
                futures[i] = EXECUTOR.submit(new Callable<String>() {
                    @Override public String call() throws Exception {
                        try {
                            // A null task yields "" instead of failing, so its slot in the result
                            // is still filled.
                            String value = task == null ? "" : task.run();
                            notifyResult(listener, index, value);
                            return value;
                        } catch (Exception exception) {
                            throw exception;
                        } catch (Throwable throwable) {
                            throw new Exception(throwable);
                        }
                    }
                });
            }
            String[] values = new String[work.length];
            // Waiting in index order; the first task failure throws here, and the other tasks are
            // not cancelled in that case, only on interrupt.
            for (int i = 0; i < futures.length; i++) {
                values[i] = futures[i].get();
            }
            return values;
        } catch (InterruptedException exception) {
            for (Future<String> future : futures) {
                if (future != null) future.cancel(true);
            }
            // The interrupt flag is restored before rethrowing so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            throw exception;
        }
    }

    /**
     * Runs on a pool thread, so with two workers two listener calls can overlap.
     */
    private static void notifyResult(ResultListener listener, int index, String value) {
        if (listener == null) return;
        try {
            listener.onResult(index, value);
        } catch (Throwable ignored) {
            // Listener failures must not fail data collection.
        }
    }
}

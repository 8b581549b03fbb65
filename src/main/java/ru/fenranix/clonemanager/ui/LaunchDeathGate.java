package ru.fenranix.clonemanager.ui;

/**
 * State model for the death of a launch's main process, tracked per launch generation so that
 * deaths from earlier attempts are not taken for failures of the current one.
 */
final class LaunchDeathGate {
    private int generation;
    /**
     * -1 means no process is attached, and below it, no death is pending.
     */
    private int mainPid = -1;
    private int pendingGeneration = -1;
    private long deathAtMillis = -1L;

    /** Starts a new launch generation and clears any death left behind by a previous attempt. */
    int attach(int processId) {
        // Callbacks carrying an older generation number are rejected by markDeath, hasPendingDeath
        // and canConfirm.
        generation++;
        mainPid = processId;
        pendingGeneration = -1;
        deathAtMillis = -1L;
        return generation;
    }

    /** Records a death only for the currently attached main process of the current generation. */
    boolean markDeath(int processId, int callbackGeneration, long nowMillis) {
        if (processId <= 0 || processId != mainPid || callbackGeneration != generation) {
            return false;
        }
        pendingGeneration = callbackGeneration;
        deathAtMillis = nowMillis;
        return true;
    }

    /** True when a death from this launch is still pending for the current generation. */
    boolean hasPendingDeath(int callbackGeneration) {
        return pendingGeneration == callbackGeneration && callbackGeneration == generation;
    }

    /** Confirmation is accepted only after the grace period since the recorded death has elapsed. */
    boolean canConfirm(int callbackGeneration, long nowMillis, long graceMillis) {
        // For example, with a death at 1000 ms and a grace of 1500 ms, confirmation is accepted
        // from 2500 ms onward.
        return hasPendingDeath(callbackGeneration)
                && deathAtMillis >= 0L
                && nowMillis - deathAtMillis >= graceMillis;
    }

    /**
     * Whether {@code processId} is a process distinct from the attached one: either another PID,
     * or the same PID with a thread object different from the one recorded earlier.
     */
    boolean isReplacement(int processId, Object thread, Object currentThread) {
        if (processId <= 0 || currentThread == null) return false;
        // A different positive PID always counts as a replacement, whatever the thread arguments
        // are.
        if (processId != mainPid) return true;
        return thread != null && thread != currentThread;
    }

    void cancelPendingDeath() {
        pendingGeneration = -1;
        deathAtMillis = -1L;
    }

    int generation() { return generation; }

    int mainPid() { return mainPid; }

    long deathAtMillis() { return deathAtMillis; }

    /** The main process is the one whose name equals the package name. */
    static boolean isMainProcess(String processName, String packageName) {
        return processName != null && processName.equals(packageName);
    }

    /** Accepts an event only if it is not older than the launch, allowing for the given slack. */
    static boolean eventBelongsToLaunch(long eventTime, long launchTime, long launchSlackMillis) {
        // A negative slack counts as 0. For example, with a launch at 10000 and a slack of 500,
        // events from 9500 onward are accepted.
        return eventTime >= launchTime - Math.max(0L, launchSlackMillis);
    }

    /** True only when a complete latency observation fits inside the budget. */
    static boolean withinLatencyBudget(long startedAtMillis, long observedAtMillis,
                                       long budgetMillis) {
        // A negative start means the start was never recorded. An observation earlier than the
        // start is rejected.
        return startedAtMillis >= 0L
                && observedAtMillis >= startedAtMillis
                && observedAtMillis - startedAtMillis <= budgetMillis;
    }
}

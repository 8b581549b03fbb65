/*
 * Immutable outcome of a clone operation, built only through four static factories so that
 * success, message, reason code and duplicate flag always come in fixed combinations. Callers
 * check success first, then reason or duplicate.
 */
package ru.fenranix.clonemanager.backend;

public final class BackendResult {
    public static final int REASON_NONE = 0;
    public static final int REASON_PLATFORM_ISOLATION_REQUIRED = 1;

    public final boolean success;
    public final String message;
    /**
     * REASON_PLATFORM_ISOLATION_REQUIRED comes only from platformIsolationRequired, which also
     * sets success to false.
     */
    public final int reason;
    public final boolean duplicate;

    private BackendResult(boolean success, String message, int reason, boolean duplicate) {
        this.success = success;
        this.message = message;
        this.reason = reason;
        this.duplicate = duplicate;
    }

    public static BackendResult ok(String message) {
        return new BackendResult(true, message, REASON_NONE, false);
    }

    /**
     * Success stays true with duplicate set, so a caller that checks only success treats the call
     * as done.
     */
    public static BackendResult duplicateLaunch(String message) {
        return new BackendResult(true, message, REASON_NONE, true);
    }

    public static BackendResult error(String message) {
        return new BackendResult(false, message, REASON_NONE, false);
    }

    public static BackendResult platformIsolationRequired(String message) {
        return new BackendResult(false, message, REASON_PLATFORM_ISOLATION_REQUIRED, false);
    }
}

/*
 * Keeps at most one pending clone request in a private SharedPreferences file, with a revision
 * number as a compare-and-swap serial. startOrJoin() returns the stored request unless there is
 * none or it is in a restartable phase. advance() moves a request to a new phase only for a caller
 * holding the current revision, and the clear methods remove it only for the matching operation
 * and revision. Public methods other than save() are synchronized on the class, and every read
 * goes through peekLocked(), which drops corrupt or expired records and upgrades records lacking
 * an operation id or revision.
 */
package ru.fenranix.clonemanager.policy;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Persisted, revisioned record of a pending bank-app clone request, so that
 * repeated starts join the existing operation instead of creating a new one.
 */
public final class PendingBankCloneRequest {
    public enum Phase {
        NEW,
        ACTIVATION_CLAIMED,
        WAITING_PROFILE,
        SETTINGS_CLAIMED,
        SETTINGS_DISPATCHED,
        INSTALL_CLAIMED,
        INSTALL_DISPATCHED,
        INSTALL_UNCONFIRMED,
        RETRYABLE_ERROR
    }

    public enum ClearResult {
        /** The matching revision was committed to no longer be pending. */
        CLEARED,
        /** The clearing write was not committed. */
        NOT_PERSISTED,
        /** The given operation does not match the current request. */
        STALE
    }

    /**
     * Immutable snapshot of the stored record; advance() builds a new instance with revision + 1
     * instead of changing this one.
     */
    public static final class Request {
        public final String operationId;
        public final String packageName;
        public final int userId;
        public final long startedAt;
        public final Phase phase;
        public final int attempt;
        /** Durable compare-and-swap serial. */
        public final long revision;

        Request(String operationId, String pkg, int userId, long startedAt,
                Phase phase, int attempt, long revision) {
            this.operationId = operationId;
            this.packageName = pkg;
            this.userId = userId;
            this.startedAt = startedAt;
            this.phase = phase;
            this.attempt = attempt;
            this.revision = revision;
        }
    }

    private static final String PREFS = "pending_bank_clone_v1";
    private static final String KEY_OPERATION = "operation";
    private static final String KEY_PACKAGE = "package";
    private static final String KEY_USER = "user";
    private static final String KEY_STARTED = "started";
    private static final String KEY_PHASE = "phase";
    private static final String KEY_ATTEMPT = "attempt";
    private static final String KEY_REVISION = "revision";
    /**
     * Thirty minutes; a record older than this, or with a start time in the future, is discarded
     * on read.
     */
    private static final long MAX_AGE_MS = 30L * 60L * 1000L;

    private PendingBankCloneRequest() {}

    /**
     * May return an existing request for a different package or user, so callers must compare. A
     * fresh request starts at phase NEW, attempt 0 and revision 1. Returns null for invalid input
     * or a failed write.
     */
    public static synchronized Request startOrJoin(Context c, String pkg, int userId) {
        if (!valid(c, pkg, userId)) return null;
        Request current = peekLocked(c);
        // RETRYABLE_ERROR and INSTALL_UNCONFIRMED are the only phases that a new start replaces
        // with a new operation.
        if (current != null && current.phase != Phase.RETRYABLE_ERROR
                && current.phase != Phase.INSTALL_UNCONFIRMED) return current;
        long now = System.currentTimeMillis();
        Request request = new Request(newOperationId(now), pkg, userId, now,
                Phase.NEW, 0, 1L);
        return write(c, request) ? request : null;
    }

    /**
     * True only when the joined or created request belongs to this exact package and user; a
     * pending request for another app makes this return false and leaves that request in place.
     */
    public static boolean save(Context c, String pkg, int userId) {
        Request current = startOrJoin(c, pkg, userId);
        return current != null && pkg.equals(current.packageName) &&
                userId == current.userId;
    }

    public static synchronized Request peek(Context c) {
        return peekLocked(c);
    }

    public static synchronized Request advance(Context c, Request expected,
            Phase phase, int attempt) {
        if (c == null || expected == null || phase == null || attempt < 0) return null;
        Request current = peekLocked(c);
        // A stale snapshot, for example one holding revision 3 after another caller has already
        // written revision 4, makes this return null.
        if (!sameRevision(current, expected)) return null;
        // Within the same phase, a lower attempt number is refused so that a late caller cannot
        // move the count backwards; a change of phase accepts any non-negative attempt.
        if (phase == current.phase && attempt < current.attempt) return null;
        Request next = new Request(current.operationId, current.packageName,
                current.userId, current.startedAt, phase, attempt, current.revision + 1L);
        return write(c, next) ? next : null;
    }

    public static synchronized boolean clearIfOperation(Context c, String operationId, long revision) {
        return clearIfOperationResult(c, operationId, revision) == ClearResult.CLEARED;
    }

    public static synchronized ClearResult clearIfOperationResult(Context c,
            String operationId, long revision) {
        if (c == null || operationId == null || operationId.isEmpty()) return ClearResult.STALE;
        Request current = peekLocked(c);
        if (current == null || !operationId.equals(current.operationId) ||
                current.revision != revision) return ClearResult.STALE;
        return clearLocked(c) ? ClearResult.CLEARED : ClearResult.NOT_PERSISTED;
    }

    /**
     * Retries a clear after a failed commit.  Clears when no valid request is
     * pending or when the exact operation and revision are still current.
     */
    public static synchronized ClearResult retryClearAfterPersistenceFailure(
            Context c, String operationId, long revision) {
        if (c == null || operationId == null || operationId.isEmpty()) return ClearResult.STALE;
        Request current = peekLocked(c);
        // Unlike clearIfOperationResult, an absent record (already cleared, expired or unreadable)
        // is not treated as stale, so the clear is attempted again.
        if (current != null && (!operationId.equals(current.operationId) ||
                current.revision != revision)) {
            return ClearResult.STALE;
        }
        return clearLocked(c) ? ClearResult.CLEARED : ClearResult.NOT_PERSISTED;
    }

    public static synchronized void clear(Context c) {
        clearLocked(c);
    }

    private static Request peekLocked(Context c) {
        if (c == null) return null;
        try {
            SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String pkg = p.getString(KEY_PACKAGE, null);
            long userLong = p.getLong(KEY_USER, -1L);
            long started = p.getLong(KEY_STARTED, 0L);
            // Corrupt, negative, or expired persisted values are discarded.
            if (pkg == null || pkg.isEmpty() || userLong < 0L || userLong > Integer.MAX_VALUE) {
                clearLocked(c);
                return null;
            }
            long now = System.currentTimeMillis();
            if (started <= 0L || now < started || now - started > MAX_AGE_MS) {
                clearLocked(c);
                return null;
            }
            String operation = p.getString(KEY_OPERATION, null);
            long revision = p.getLong(KEY_REVISION, 0L);
            long attemptLong = p.getLong(KEY_ATTEMPT, 0L);
            Phase phase = parsePhase(p.getString(KEY_PHASE, null));
            // A record without an operation id, or with a revision below 1, is taken as an older
            // format. It gets a legacy- id, revision 1, phase WAITING_PROFILE and attempt 0, and
            // is then written back.
            boolean migrated = operation == null || operation.isEmpty() || revision < 1L;
            if (migrated) {
                operation = "legacy-" + newOperationId(started);
                revision = 1L;
                phase = Phase.WAITING_PROFILE;
                attemptLong = 0L;
            }
            if (attemptLong < 0L || attemptLong > Integer.MAX_VALUE) {
                clearLocked(c);
                return null;
            }
            Request request = new Request(operation, pkg, (int) userLong, started,
                    phase, (int) attemptLong, revision);
            // If rewriting a migrated record fails, the caller gets no request rather than one
            // whose id was never stored.
            if (migrated && !write(c, request)) return null;
            return request;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Writes all seven keys through one editor so the record is replaced together; returns false
     * on an exception or a failed commit.
     */
    private static boolean write(Context c, Request request) {
        try {
            return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_OPERATION, request.operationId)
                    .putString(KEY_PACKAGE, request.packageName)
                    .putLong(KEY_USER, request.userId)
                    .putLong(KEY_STARTED, request.startedAt)
                    .putString(KEY_PHASE, request.phase.name())
                    .putLong(KEY_ATTEMPT, request.attempt)
                    .putLong(KEY_REVISION, request.revision)
                    // commit keeps the write synchronous and reports its outcome.
                    .commit();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Removes only this record's keys; returns false for a null context, an exception or a failed
     * commit.
     */
    private static boolean clearLocked(Context c) {
        if (c == null) return false;
        try {
            return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove(KEY_OPERATION)
                    .remove(KEY_PACKAGE)
                    .remove(KEY_USER)
                    .remove(KEY_STARTED)
                    .remove(KEY_PHASE)
                    .remove(KEY_ATTEMPT)
                    .remove(KEY_REVISION)
                    // Synchronous so the caller knows whether the clear was persisted.
                    .commit();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Compares the identity fields as well as the revision, so an equal revision number from a
     * different operation does not match.
     */
    static boolean sameRevision(Request current, Request expected) {
        return current != null && expected != null &&
                current.revision == expected.revision &&
                current.operationId.equals(expected.operationId) &&
                current.packageName.equals(expected.packageName) &&
                current.userId == expected.userId;
    }

    private static Phase parsePhase(String raw) {
        if (raw == null) return Phase.WAITING_PROFILE;
        try {
            return Phase.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return Phase.WAITING_PROFILE;
        }
    }

    private static boolean valid(Context c, String pkg, int userId) {
        return c != null && pkg != null && !pkg.trim().isEmpty() && userId >= 0;
    }

    private static String newOperationId(long startedAt) {
        // Hex of the start time plus a random UUID, so two requests started in the same
        // millisecond still get different ids.
        return Long.toHexString(startedAt) + "-" + UUID.randomUUID();
    }
}

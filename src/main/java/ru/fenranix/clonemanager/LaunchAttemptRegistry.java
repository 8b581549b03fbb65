package ru.fenranix.clonemanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-local single-flight gate for launches of one {@code userId +
 * package}. A second attempt within {@link #DUPLICATE_WINDOW_MS} of the
 * current one is refused; an older attempt is replaced.
 */
public final class LaunchAttemptRegistry {

    public static final long DUPLICATE_WINDOW_MS = 8000L;

    private static final Object LOCK = new Object();
    private static final Map<String, Attempt> ACTIVE = new HashMap<>();
    private static long sequence;

    private LaunchAttemptRegistry() {}

    /** Reserve a launch, or report the unexpired attempt that owns it. */
    public static Reservation begin(int userId, String packageName, long nowMs) {
        String key = key(userId, packageName);
        if (key == null) {
            return new Reservation(false, "", 0L);
        }
        synchronized (LOCK) {
            Attempt existing = ACTIVE.get(key);
            if (existing != null) {
                long age = nowMs - existing.startedAt;
                if (age >= 0L && age < DUPLICATE_WINDOW_MS) {
                    return new Reservation(false, existing.token, age);
                }
                ACTIVE.remove(key);
            }
            String token = Long.toString(Math.max(0L, nowMs), Character.MAX_RADIX)
                    + "-" + Long.toString(++sequence, Character.MAX_RADIX);
            ACTIVE.put(key, new Attempt(token, nowMs));
            return new Reservation(true, token, 0L);
        }
    }

    /** True while the token is still the latest owner. */
    public static boolean isCurrent(int userId, String packageName, String token) {
        if (token == null || token.isEmpty()) {
            return false;
        }
        String key = key(userId, packageName);
        if (key == null) {
            return false;
        }
        synchronized (LOCK) {
            Attempt attempt = ACTIVE.get(key);
            return attempt != null && token.equals(attempt.token);
        }
    }

    /** Token of the latest launch owner, or an empty string. */
    public static String currentToken(int userId, String packageName) {
        String key = key(userId, packageName);
        if (key == null) {
            return "";
        }
        synchronized (LOCK) {
            Attempt attempt = ACTIVE.get(key);
            return attempt == null ? "" : attempt.token;
        }
    }

    /** Release only the same token; a newer click must not be clobbered. */
    public static boolean complete(int userId, String packageName, String token) {
        if (token == null || token.isEmpty()) {
            return false;
        }
        String key = key(userId, packageName);
        if (key == null) {
            return false;
        }
        synchronized (LOCK) {
            Attempt attempt = ACTIVE.get(key);
            if (attempt == null || !token.equals(attempt.token)) {
                return false;
            }
            ACTIVE.remove(key);
            return true;
        }
    }

    /** Clears all attempts and the token sequence; meant for tests. */
    public static void resetForTests() {
        synchronized (LOCK) {
            ACTIVE.clear();
            sequence = 0L;
        }
    }

    private static String key(int userId, String packageName) {
        if (userId < 0 || packageName == null || packageName.isEmpty()) {
            return null;
        }
        return userId + "\u0000" + packageName;
    }

    public static final class Reservation {
        public final boolean accepted;
        public final String token;
        public final long ageMs;

        private Reservation(boolean accepted, String token, long ageMs) {
            this.accepted = accepted;
            this.token = token == null ? "" : token;
            this.ageMs = Math.max(0L, ageMs);
        }
    }

    private static final class Attempt {
        final String token;
        final long startedAt;

        Attempt(String token, long startedAt) {
            this.token = token;
            this.startedAt = startedAt;
        }
    }
}

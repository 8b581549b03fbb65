/*
 * Writes at most TRACE_LIMIT lines per process, each comparing the client result and the
 * replacement result of one proxied call. install() must run first to store a context; until then
 * recordProxy drops every call without counting it. Lines are queued through
 * SpaceDiagnostics.appendAsync, and all errors are swallowed.
 */
package ru.fenranix.clonemanager.space;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import ru.fenranix.clonemanager.SpaceDiagnostics;

/**
 * Traces the engine's location proxy (called there on API 36 only): what the guest got from the client call and what
 * the user-mapped replacement call would have returned. Bounded, asynchronous, never throws.
 */
public final class LocationMasterTrace {
    private static final String MARKER = "location master api36";
    /** Only the first calls of a process are traced. */
    private static final int TRACE_LIMIT = 24;
    /**
     * Counts calls made after install, including those past the limit. Because it is atomic,
     * concurrent callers never trace more than TRACE_LIMIT lines between them.
     */
    private static final AtomicInteger TRACED = new AtomicInteger();
    private static volatile Context appContext;

    private LocationMasterTrace() {
    }

    public static void install(Context context) {
        try {
            Context application = context.getApplicationContext();
            // The given context is kept when it has no application context or asking for one
            // throws.
            appContext = application != null ? application : context;
        } catch (Throwable ignored) {
            appContext = context;
        }
    }

    public static void recordProxy(Method method, Object requestedUserArg, Object mappedUserArg,
                                   Object clientResult, Throwable clientError,
                                   Object replacementResult, Throwable replacementError) {
        try {
            Context context = appContext;
            if (context == null || TRACED.incrementAndGet() > TRACE_LIMIT) {
                return;
            }
            // Results are compared as strings, and an error becomes "error:" plus its simple class
            // name. So same=true also when both calls fail with the same exception class, or when
            // their toString values are equal.
            String client = clientError != null ? "error:" + clientError.getClass().getSimpleName() : String.valueOf(clientResult);
            String replacement = replacementError != null
                    ? "error:" + replacementError.getClass().getSimpleName() : String.valueOf(replacementResult);
            SpaceDiagnostics.appendAsync(context, MARKER + " stage=proxy method="
                    + (method == null ? "unknown" : method.getName())
                    + " user=" + requestedUserArg + " mapped=" + mappedUserArg
                    + " client=" + client + " replacement=" + replacement
                    + " same=" + Objects.equals(client, replacement));
        } catch (Throwable ignored) {
        }
    }
}

package ru.fenranix.clonemanager.space;

/**
 * What a bootstrap attempt concludes about the engine, as an integer state derived from observed facts.
 */
public final class EngineVerdict {

    public static final int READY = 0;
    public static final int STARTING = 1;
    public static final int SYSTEM_ONLY = 2;
    public static final int FAILED = 3;

    private EngineVerdict() {
    }

    /**
     * A reload is needed when it is forced, or when nothing is loaded and a load was requested.
     */
    public static boolean needsReload(boolean loaded, boolean requested, boolean force) {
        // force=true reloads even when loaded. loaded=false with requested=false does not reload.
        return force || (!loaded && requested);
    }

    /** Maps the observed facts to one of the verdict constants. */
    public static int of(boolean engineReady, boolean retryable,
                         boolean appproxyAlive, boolean zenvolixAlive, boolean systemProxyAlive) {
        if (engineReady) {
            return READY;
        }
        if (retryable) {
            return STARTING;
        }
        // With neither appproxy nor zenvolix alive, the engine may not be up yet, so the result is
        // STARTING rather than FAILED.
        if (!appproxyAlive && !zenvolixAlive) {
            return STARTING;
        }
        // A live system proxy alone gives SYSTEM_ONLY, never READY.
        return systemProxyAlive ? SYSTEM_ONLY : FAILED;
    }
}

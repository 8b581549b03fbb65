/*
 * Contract for a backend that toggles a package's copy and reports readiness.
 */
package ru.fenranix.clonemanager.backend;

public interface CloneBackend {
    String name();
    boolean isReady();
    BackendResult setCloned(String packageName, boolean cloned);
    String diagnostics();
}

package ru.fenranix.clonemanager.backend;

import ru.fenranix.clonemanager.model.CloneProfile;

/**
 * Vendor-specific clone backend. supports says whether the profile belongs to this adapter;
 * isReady says whether management calls can be made now.
 */
public interface OemCloneAdapter {
    String id();
    boolean supports(CloneProfile profile);
    boolean isReady();
    BackendResult setCloned(String packageName, boolean cloned);
    /** Readback of an existing firmware-owned clone copy without
     *  creating or mutating it. Null when unknown for this firmware. */
    String existingCopyAlias(String packageName);
    String diagnostics();
}

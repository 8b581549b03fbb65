/*
 * Routes copy operations to a backend chosen by the profile's kind. OEM clone profiles go to the
 * first registered adapter that both supports the profile and is ready. Managed work profiles go
 * to the single work profile backend, and any other kind is reported as an error. canModify
 * applies the same adapter test without making a change. Adapters are created once in the
 * constructor and kept in an unmodifiable list.
 */
package ru.fenranix.clonemanager.backend;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.fenranix.clonemanager.R;
import ru.fenranix.clonemanager.model.CloneProfile;

/**
 * Facade that dispatches to the appropriate backend for a profile kind:
 *  1. OEM clone area — the registered OEM adapters (OplusNativeBackend);
 *  2. managed work profile — WorkProfileBackend.
 */
public final class CloneController {

    private final Context context;
    private final List<OemCloneAdapter> oemAdapters;
    private final WorkProfileBackend workProfileBackend;

    public CloneController(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the given context only when getApplicationContext returns null.
        this.context = app != null ? app : context;
        List<OemCloneAdapter> adapters = new ArrayList<OemCloneAdapter>();
        adapters.add(new OplusNativeBackend(this.context));
        oemAdapters = Collections.unmodifiableList(adapters);
        workProfileBackend = new WorkProfileBackend(this.context);
    }

    public BackendResult setCloned(CloneProfile profile, String packageName, boolean cloned) {
        if (profile == null) {
            return BackendResult.error(context.getString(R.string.error_profile_not_found));
        }
        if (profile.kind == CloneProfile.Kind.OEM_CLONE) {
            for (OemCloneAdapter adapter : oemAdapters) {
                if (adapter.supports(profile) && adapter.isReady()) {
                    // The first matching adapter wins, so list order decides which one handles a
                    // profile when several support it.
                    return adapter.setCloned(packageName, cloned);
                }
            }
            // Reached both when no adapter supports the profile and when the supporting adapters
            // are not ready, so the two cases give the same message.
            return BackendResult.error(context.getString(R.string.error_profile_not_manageable));
        }
        if (profile.kind == CloneProfile.Kind.MANAGED_WORK) {
            return workProfileBackend.setCloned(packageName, cloned);
        }
        return BackendResult.error(context.getString(R.string.error_profile_not_manageable));
    }

    public String existingCopyAlias(final CloneProfile profile, String packageName) {
        if (profile == null || profile.kind != CloneProfile.Kind.OEM_CLONE) return null;
        for (OemCloneAdapter adapter : oemAdapters) {
            if (!adapter.supports(profile)) continue;
            // Unlike setCloned, readiness is not required here. An adapter that returns null or
            // empty lets the next adapter answer.
            String alias = adapter.existingCopyAlias(packageName);
            if (alias != null && !alias.isEmpty()) return alias;
        }
        return null;
    }

    public boolean canModify(CloneProfile profile) {
        if (profile == null) return false;
        if (profile.kind == CloneProfile.Kind.OEM_CLONE) {
            for (OemCloneAdapter adapter : oemAdapters) {
                if (adapter.supports(profile) && adapter.isReady()) return true;
            }
            return false;
        }
        if (profile.kind == CloneProfile.Kind.MANAGED_WORK) return workProfileBackend.canModify(profile);
        return false;
    }

    /** Whether the work profile backend reports the profile as paused or locked. */
    public boolean isPausedOrLocked(CloneProfile profile) {
        // Asked of the work profile backend for every profile kind, OEM clone profiles included.
        return workProfileBackend.isPausedOrLocked(profile);
    }

    public String diagnostics() {
        StringBuilder text = new StringBuilder();
        text.append("== OEM ADAPTERS ==\n");
        for (OemCloneAdapter adapter : oemAdapters) {
            // Each adapter section is headed by its id and followed by its own report. The work
            // profile report is appended last, with no trailing newline.
            text.append("-- ").append(adapter.id()).append(" --\n");
            text.append(adapter.diagnostics()).append('\n');
        }
        text.append("== WORK PROFILE ==\n").append(workProfileBackend.diagnostics());
        return text.toString();
    }
}

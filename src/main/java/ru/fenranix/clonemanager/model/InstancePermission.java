/*
 * Holds one permission for a cloned instance: its name and label, whether the host app declares it
 * and holds it, and the instance's mode, which modeLabelRes turns into a status string resource.
 */
package ru.fenranix.clonemanager.model;

import ru.fenranix.clonemanager.R;

public final class InstancePermission {

    public static final int MODE_HOST = 0;
    public static final int MODE_ALLOW = 1;
    public static final int MODE_DENY = 2;

    public final String permissionName;
    public final String label;
    public final boolean hostDeclared;
    public final boolean hostGranted;
    public final int mode;

    public InstancePermission(String permissionName, String label, int mode,
                              boolean hostDeclared, boolean hostGranted) {
        this.permissionName = permissionName;
        this.label = label;
        this.mode = mode;
        this.hostDeclared = hostDeclared;
        this.hostGranted = hostGranted;
    }

    /**
     * Allow mode reports whether the host really holds the grant, and deny ignores the host. Host
     * mode or any other int falls back to the host's grant; e.g. mode 1 with hostGranted false
     * gives permission_state_allowed_missing.
     */
    public int modeLabelRes() {
        if (mode == MODE_ALLOW) {
            return hostGranted
                    ? R.string.permission_state_allowed
                    : R.string.permission_state_allowed_missing;
        }
        if (mode == MODE_DENY) {
            return R.string.permission_state_denied;
        }
        return hostGranted
                ? R.string.permission_state_host_allowed
                : R.string.permission_state_host_not_granted;
    }
}

// Stand-in for the engine's per-user, per-package permission table: granted is stored as 0,
// denied as -1, and a revoked permission has no entry.
package com.zenvolix.lib.common;

import java.util.HashMap;
import java.util.Map;

public class FPermission {
    private final Map<String, Integer> states = new HashMap<>();

    public boolean isGrantedPermission(String permission) {
        Integer state = states.get(permission);
        return state != null && state == 0;
    }

    public boolean isDeniedPermission(String permission) {
        Integer state = states.get(permission);
        return state != null && state == -1;
    }

    public void grantedPermission(String permission) {
        states.put(permission, 0);
    }

    public void deniedPermission(String permission) {
        states.put(permission, -1);
    }

    public void revokePermission(String permission) {
        states.remove(permission);
    }

    public Integer getPermission(String permission) {
        return states.get(permission);
    }
}

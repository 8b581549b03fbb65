// Stand-in for a phone firmware's multi-app (app clone) manager, which the OEM route finds by
// reflection. On a phone the firmware's own class is used; this one is on the tests' class path
// only. It keeps which packages have a clone copy and the clone profile's user id.
package com.oplus.multiapp;

import java.util.HashSet;
import java.util.Set;

public final class OplusMultiAppManager {
    private static final OplusMultiAppManager INSTANCE = new OplusMultiAppManager();

    /** The user id of the firmware's clone profile; the tests set it as the system would. */
    public static volatile int multiAppUserId = -1;

    private final Set<String> cloned = new HashSet<>();

    private OplusMultiAppManager() {
    }

    public static OplusMultiAppManager getInstance() {
        return INSTANCE;
    }

    public boolean isMultiAppUserId(int userId) {
        return userId >= 0 && userId == multiAppUserId;
    }

    /** 1 makes a clone copy of the package, 0 removes it; returns 0, or -1 without a clone profile. */
    public synchronized int setMultiAppStatus(String packageName, int status) {
        if (multiAppUserId < 0) return -1;
        if (status == 1) cloned.add(packageName); else cloned.remove(packageName);
        return 0;
    }

    public synchronized String getMultiAppAlias(String packageName) {
        return cloned.contains(packageName) ? packageName + " (clone)" : null;
    }
}

/*
 * Lists the device's other user profiles that this app can see and labels each one with a kind.
 * discover walks UserManager.getUserProfiles, skips the calling user, and classifies each handle
 * through describe. describe asks OemCloneDetector first, then the platform's declared user type,
 * then two managed-profile checks. The list is sorted by kind, so preferred simply takes the first
 * entry. find repeats the same walk for one user id and never throws, and each display name is a
 * string resource chosen by kind.
 */
package ru.fenranix.clonemanager.model;

import android.content.Context;
import android.content.pm.LauncherApps;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.fenranix.clonemanager.R;

/**
 * A second Android profile/user on this device.
 */
public final class CloneProfile {

    /**
     * Ranked by priority in this order, OEM_CLONE first and UNKNOWN last; UNKNOWN is the fallback
     * when no check recognizes a profile.
     */
    public enum Kind {
        OEM_CLONE,
        SYSTEM_CLONE,
        MANAGED_WORK,
        PRIVATE_SPACE,
        UNKNOWN
    }

    /**
     * Taken from identifier(handle); discover does not filter on it, so it can be -1 when the id
     * cannot be read.
     */
    public final int userId;
    public final UserHandle handle;
    public final Kind kind;
    public final String displayName;

    public CloneProfile(int userId, UserHandle handle, Kind kind, String displayName) {
        this.userId = userId;
        this.handle = handle;
        this.kind = kind;
        this.displayName = displayName;
    }

    public static List<CloneProfile> discover(Context context) {
        List<CloneProfile> result = new ArrayList<>();
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (launcherApps == null || userManager == null) {
            return result;
        }

        for (UserHandle handle : userManager.getUserProfiles()) {
            int userId = identifier(handle);
            // The user running this app is never reported as a profile.
            if (handle.equals(Process.myUserHandle())) {
                continue;
            }
            result.add(describe(context, launcherApps, handle, userId));
        }
        // Collections.sort is stable, so two profiles of the same kind keep the order in which
        // getUserProfiles returned them.
        Collections.sort(result, (left, right) ->
                Integer.compare(priority(left.kind), priority(right.kind)));
        return result;
    }

    public static CloneProfile find(Context context, int userId) {
        // Negative ids are rejected first because identifier returns -1 for unreadable handles,
        // and such a handle would otherwise match a request for -1.
        if (context == null || userId < 0) {
            return null;
        }
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (launcherApps == null || userManager == null) {
            return null;
        }
        try {
            for (UserHandle handle : userManager.getUserProfiles()) {
                if (handle == null || handle.equals(Process.myUserHandle())) {
                    continue;
                }
                int candidateId = identifier(handle);
                if (candidateId == userId) {
                    return describe(context, launcherApps, handle, candidateId);
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached when no other profile has this id, and also after any error during the walk,
        // since every Throwable is swallowed.
        return null;
    }

    public static CloneProfile preferred(Context context) {
        List<CloneProfile> profiles = discover(context);
        // Takes the highest-ranked kind, so an OEM clone wins over a system clone, which wins over
        // a work profile; null when there is no other profile.
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    private static CloneProfile describe(Context context, LauncherApps launcherApps,
                                         UserHandle handle, int userId) {
        Kind kind = classify(context, launcherApps, handle, userId);
        return new CloneProfile(userId, handle, kind, label(context, kind));
    }

    private static Kind classify(Context context, LauncherApps launcherApps,
                                 UserHandle handle, int userId) {
        // The first hit wins: the OEM APIs, then the declared user type, then this app's own
        // launcher activities in that profile, then isManagedProfile.
        if (OemCloneDetector.isOemCloneProfile(handle, userId)) {
            return Kind.OEM_CLONE;
        }
        Kind declared = declaredType(launcherApps, handle);
        if (declared != null) {
            return declared;
        }
        try {
            // A launcher activity of this app's own package inside that profile is taken as a
            // managed work profile; a RuntimeException from the lookup moves on to the next check.
            if (!launcherApps.getActivityList(context.getPackageName(), handle).isEmpty()) {
                return Kind.MANAGED_WORK;
            }
        } catch (RuntimeException ignored) {
        }
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (userManager != null && isManagedProfile(userManager, userId)) {
            return Kind.MANAGED_WORK;
        }
        return Kind.UNKNOWN;
    }

    private static Kind declaredType(LauncherApps launcherApps, UserHandle handle) {
        try {
            // getLauncherUserInfo and getUserType are looked up by reflection, so where they are
            // absent the failure is swallowed and null is returned.
            java.lang.reflect.Method getInfo = LauncherApps.class.getMethod(
                    "getLauncherUserInfo", UserHandle.class);
            Object info = getInfo.invoke(launcherApps, handle);
            if (info == null) {
                return null;
            }
            java.lang.reflect.Method getType = info.getClass().getMethod("getUserType");
            Object type = getType.invoke(info);
            // Calling equals on the constants tolerates a null or non-String type, and any other
            // type string falls through to null so that classify keeps trying.
            if (USER_TYPE_CLONE.equals(type)) {
                return Kind.SYSTEM_CLONE;
            }
            if (USER_TYPE_PRIVATE.equals(type)) {
                return Kind.PRIVATE_SPACE;
            }
            if (USER_TYPE_MANAGED.equals(type)) {
                return Kind.MANAGED_WORK;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static boolean isManagedProfile(UserManager userManager, int userId) {
        try {
            // A missing method, an access error or a non-Boolean result all count as not managed.
            java.lang.reflect.Method method = UserManager.class.getMethod(
                    "isManagedProfile", int.class);
            Object result = method.invoke(userManager, userId);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int priority(Kind kind) {
        switch (kind) {
            case OEM_CLONE:
                return 0;
            case SYSTEM_CLONE:
                return 1;
            case MANAGED_WORK:
                return 2;
            case PRIVATE_SPACE:
                return 3;
            case UNKNOWN:
            default:
                return 4;
        }
    }

    private static String label(Context context, Kind kind) {
        switch (kind) {
            case OEM_CLONE:
                return context.getString(R.string.profile_oem_clone);
            case SYSTEM_CLONE:
                return context.getString(R.string.profile_system_clone);
            case MANAGED_WORK:
                return context.getString(R.string.profile_managed_work);
            case PRIVATE_SPACE:
                return context.getString(R.string.profile_private_space);
            case UNKNOWN:
            default:
                return context.getString(R.string.profile_unknown);
        }
    }

    private static final String USER_TYPE_CLONE = "android.os.usertype.profile.CLONE";
    private static final String USER_TYPE_MANAGED = "android.os.usertype.profile.MANAGED";
    private static final String USER_TYPE_PRIVATE = "android.os.usertype.profile.PRIVATE";

    public static int identifier(UserHandle handle) {
        // A non-negative hashCode is used as the id directly; only a negative one triggers the
        // reflective getIdentifier call, and -1 means no id could be read.
        int userId = handle.hashCode();
        if (userId >= 0) {
            return userId;
        }
        try {
            java.lang.reflect.Method getIdentifier = UserHandle.class.getDeclaredMethod("getIdentifier");
            getIdentifier.setAccessible(true);
            Object value = getIdentifier.invoke(handle);
            return value instanceof Integer ? (Integer) value : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }
}

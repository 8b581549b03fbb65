/*
 * Checks whether the current user may add and switch to another user, then launches the platform
 * user-creation screen for a result, with a fallback that just opens the users or main settings
 * page. isSupported gathers device state and delegates the decision to allowedByState, and start
 * repeats that check before firing the intent.
 */
package ru.fenranix.clonemanager.policy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import ru.fenranix.clonemanager.R;

/**
 * Opens the system flow for creating a secondary user (API 24+).
 */
public final class SecondaryUserProvisioner {

    /**
     * Request code passed to startActivityForResult so the result of the creation screen can be
     * matched.
     */
    public static final int REQUEST_CREATE_USER = 4311;

    private SecondaryUserProvisioner() {}

    public static boolean isSupported(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (userManager == null) return false;
        // Any exception from these queries makes the answer false.
        try {
            boolean supportsMultiple = UserManager.supportsMultipleUsers();
            // Below API 34 the admin check is not made and the user is treated as admin.
            boolean adminUser = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    || userManager.isAdminUser();
            boolean noAdd = userManager.hasUserRestriction(UserManager.DISALLOW_ADD_USER);
            boolean noSwitch = userManager.hasUserRestriction(UserManager.DISALLOW_USER_SWITCH);
            return allowedByState(supportsMultiple, adminUser, noAdd, noSwitch);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean start(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isSupported(activity)) {
            return false;
        }
        try {
            return startApi24(activity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean openUsers(Activity activity) {
        if (activity == null) return false;
        // Tried in order; the first action whose activity starts ends the loop, and a throw, for
        // example when no activity matches, moves on to the general settings screen.
        String[] actions = {
                "android.settings.USER_SETTINGS",
                Settings.ACTION_SETTINGS
        };
        for (String action : actions) {
            try {
                activity.startActivity(new Intent(action));
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    @TargetApi(24)
    private static boolean startApi24(Activity activity) {
        // The default user name comes from resources; the remaining arguments are passed as null.
        Intent intent = UserManager.createUserCreationIntent(
                activity.getString(R.string.secondary_user_default_name), null, null, null);
        activity.startActivityForResult(intent, REQUEST_CREATE_USER);
        return true;
    }

    /**
     * Takes plain flags so it can be checked without a device: all four conditions must hold, e.g.
     * multi-user support and admin but user switching restricted gives false.
     */
    public static boolean allowedByState(boolean supportsMultipleUsers, boolean adminUser,
                                         boolean addUserDisallowed, boolean userSwitchDisallowed) {
        return supportsMultipleUsers && adminUser
                && !addUserDisallowed && !userSwitchDisallowed;
    }
}

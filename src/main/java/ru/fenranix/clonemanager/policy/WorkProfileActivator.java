/*
 * Brings a managed work profile into a usable state for the calling app, one step after another.
 * activate asks UserManager whether the profile is in quiet mode and whether it is unlocked, and
 * returns at once if the profile is already running and unlocked. Otherwise, on Android 9 and
 * later, it asks for quiet mode to be turned off. If that request is not accepted,
 * openProfileRecovery tries to start an activity inside the profile: first through
 * CrossProfileApps, then through LauncherApps with the caller's component, then with any launcher
 * entry of the package. openSystemSettings is the last resort.
 */
package ru.fenranix.clonemanager.policy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

import ru.fenranix.clonemanager.model.CloneProfile;

/**
 * Makes an owner-created managed profile runnable by the owner app: clears
 * quiet mode where possible, otherwise launches the profile's own copy of the
 * caller or falls back to system settings.
 */
public final class WorkProfileActivator {
    public static final String ACTION_MANAGED_PROFILE_SETTINGS =
            "android.settings.MANAGED_PROFILE_SETTINGS";
    public static final String ACTION_USER_SETTINGS =
            "android.settings.USER_SETTINGS";
    public static final String ACTION_SETTINGS = Settings.ACTION_SETTINGS;

    private static final String TAG = "WorkProfileActivator";

    /**
     * REQUESTED_* values mean a request was handed to the system, not that the profile is
     * confirmed usable. OPENED_USER_SETTINGS is returned for either of the two settings screens.
     */
    public enum Outcome {
        ALREADY_READY,
        REQUESTED_QUIET_MODE_OFF,
        REQUESTED_PROFILE_UNLOCK,
        OPENED_USER_SETTINGS,
        FAILED,
    }

    private WorkProfileActivator() {
    }

    /**
     * Returns FAILED for a null argument, a profile that is not MANAGED_WORK, or Android below 7.
     * After those checks, failures lead into openProfileRecovery instead, so FAILED can only come
     * back from the end of that chain.
     */
    public static Outcome activate(Activity activity, CloneProfile profile) {
        if (activity == null || profile == null
                || profile.kind != CloneProfile.Kind.MANAGED_WORK
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Outcome.FAILED;
        }

        UserManager userManager = (UserManager) activity.getSystemService(Context.USER_SERVICE);
        if (userManager == null) return openProfileRecovery(activity, profile);

        boolean quietModeKnown = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        boolean quiet = false;
        // A probe that throws marks its state as unknown instead of assuming a value, so an
        // unknown state can never produce ALREADY_READY.
        try {
            quiet = userManager.isQuietModeEnabled(profile.handle);
        } catch (Throwable t) {
            quietModeKnown = false;
            Log.w(TAG, "quiet-mode probe failed", t);
        }

        boolean unlockKnown = true;
        boolean unlocked = false;
        try {
            unlocked = userManager.isUserUnlocked(profile.handle);
        } catch (Throwable t) {
            unlockKnown = false;
            Log.w(TAG, "profile unlock probe failed", t);
        }
        // All four conditions must hold. For example, quiet=false with unlocked=false falls
        // through; because quiet is false, the quiet-mode request below is skipped and recovery
        // runs directly.
        if (quietModeKnown && unlockKnown && !quiet && unlocked) {
            return Outcome.ALREADY_READY;
        }

        if (quietModeKnown && quiet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Returns true when quiet mode could be turned off without the user entering
                // credentials. A false result is not treated as success and falls through to
                // openProfileRecovery.
                boolean accepted = userManager.requestQuietModeEnabled(false, profile.handle);
                Log.i(TAG, "quiet-mode disable requested user=" + profile.userId
                        + " acceptedWithoutCredential=" + accepted);
                if (accepted) return Outcome.REQUESTED_QUIET_MODE_OFF;
            } catch (SecurityException | IllegalArgumentException e) {
                // A direct request may be rejected; fall through to profile recovery.
                Log.i(TAG, "direct quiet-mode request unavailable: " + e.getClass().getSimpleName());
            } catch (Throwable t) {
                Log.w(TAG, "quiet-mode request failed", t);
            }
        }
        return openProfileRecovery(activity, profile);
    }

    /**
     * Ask the framework to launch this exact profile's own copy of the caller.
     */
    public static Outcome openProfileRecovery(Activity activity, CloneProfile profile) {
        if (activity == null || profile == null
                || profile.kind != CloneProfile.Kind.MANAGED_WORK
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Outcome.FAILED;
        }
        // The launches below target this same component in the profile's user, so they only
        // succeed if the package is present there; otherwise they throw and the chain moves on.
        ComponentName own = new ComponentName(activity, activity.getClass());
        if (startViaCrossProfileApps(activity, profile, own)) {
            return Outcome.REQUESTED_PROFILE_UNLOCK;
        }
        LauncherApps launcherApps = (LauncherApps) activity.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        // Without LauncherApps, both launcher-based steps are skipped and settings open directly.
        if (launcherApps == null) return openSystemSettings(activity);
        try {
            launcherApps.startMainActivity(own, profile.handle, null, null);
            Log.i(TAG, "profile recovery LauncherApps launch requested user="
                    + profile.userId + " component=" + own.flattenToShortString());
            return Outcome.REQUESTED_PROFILE_UNLOCK;
        } catch (Throwable t) {
            Log.i(TAG, "direct LauncherApps recovery unavailable user=" + profile.userId
                    + ": " + t.getClass().getSimpleName());
        }
        // Fall back to any launcher entry of this package inside the profile.
        try {
            // Tries each LauncherActivityInfo of this package in the profile in list order. The
            // first start that does not throw ends the search.
            List<?> activities = launcherApps.getActivityList(activity.getPackageName(), profile.handle);
            if (activities != null) {
                for (Object item : activities) {
                    if (!(item instanceof LauncherActivityInfo)) continue;
                    LauncherActivityInfo info = (LauncherActivityInfo) item;
                    try {
                        launcherApps.startMainActivity(info.getComponentName(), profile.handle, null, null);
                        Log.i(TAG, "profile recovery resolved launch requested user=" + profile.userId
                                + " component=" + info.getComponentName().flattenToShortString());
                        return Outcome.REQUESTED_PROFILE_UNLOCK;
                    } catch (Throwable t) {
                        Log.i(TAG, "resolved profile recovery rejected user=" + profile.userId
                                + ": " + t.getClass().getSimpleName());
                    }
                }
            }
            // Reached when the list is null or empty, or when every entry was rejected.
            Log.i(TAG, "profile recovery launcher entry unavailable user=" + profile.userId);
        } catch (Throwable t) {
            Log.i(TAG, "profile recovery enumeration unavailable user=" + profile.userId
                    + ": " + t.getClass().getSimpleName());
        }
        return openSystemSettings(activity);
    }

    /**
     * Looks up CrossProfileApps by class name and calls it through reflection. Returns true only
     * when the profile handle is among getTargetUserProfiles and startMainActivity returned
     * without throwing. Below Android 9, or on any lookup, reflection or launch error, it returns
     * false and the caller continues with LauncherApps.
     */
    private static boolean startViaCrossProfileApps(Activity activity, CloneProfile profile,
                                                    ComponentName own) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        try {
            Class<?> type = Class.forName("android.content.pm.CrossProfileApps");
            Object crossProfileApps = activity.getSystemService(type);
            if (crossProfileApps == null) return false;
            Object targets = type.getMethod("getTargetUserProfiles").invoke(crossProfileApps);
            if (!(targets instanceof List) || !((List<?>) targets).contains(profile.handle)) return false;
            type.getMethod("startMainActivity", ComponentName.class, UserHandle.class)
                    .invoke(crossProfileApps, own, profile.handle);
            Log.i(TAG, "profile recovery CrossProfileApps launch requested user=" + profile.userId
                    + " component=" + own.flattenToShortString());
            return true;
        } catch (Throwable t) {
            Log.i(TAG, "CrossProfileApps recovery unavailable user=" + profile.userId
                    + ": " + t.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Returns OPENED_USER_SETTINGS for whichever screen starts first. Returns FAILED only for a
     * null activity or when both startActivity calls throw.
     */
    public static Outcome openSystemSettings(Activity activity) {
        if (activity == null) return Outcome.FAILED;
        // Try general settings first, then user settings.
        try {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            return Outcome.OPENED_USER_SETTINGS;
        } catch (Throwable settingsError) {
            Log.i(TAG, "system settings unavailable: "
                    + settingsError.getClass().getSimpleName());
        }
        try {
            activity.startActivity(new Intent(ACTION_USER_SETTINGS));
            return Outcome.OPENED_USER_SETTINGS;
        } catch (Throwable t) {
            Log.w(TAG, "user settings unavailable", t);
            return Outcome.FAILED;
        }
    }
}

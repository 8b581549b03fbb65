package ru.fenranix.clonemanager.backend;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.fenranix.clonemanager.model.CloneProfile;
import ru.fenranix.clonemanager.policy.WorkProfileProvisioner;

/**
 * Routes into the platform copy area: discovered profiles (managed work
 * profile or OEM clone area) and, when allowed, a work profile
 * provisioning route. Exposes capabilities and copy probes.
 */
public final class SystemRoute {

    /**
     * Null for provisioning-only routes and for the placeholder route.
     */
    public final CloneProfile profile;
    /** The device declares the managed users feature. */
    public final boolean supported;
    /** The controller can modify copies in this route's profile. */
    public final boolean manageable;
    /** The profile is not manageable and the controller reports it as
     *  paused or locked. */
    public final boolean pausedOrLocked;
    /** Work profile provisioning is supported and allowed. */
    public final boolean provisionable;

    private SystemRoute(CloneProfile profile, boolean supported, boolean manageable,
                        boolean pausedOrLocked, boolean provisionable) {
        this.profile = profile;
        this.supported = supported;
        this.manageable = manageable;
        this.pausedOrLocked = pausedOrLocked;
        this.provisionable = provisionable;
    }

    public static List<SystemRoute> detectAll(Context context, CloneController controller) {
        PackageManager packageManager = context.getPackageManager();
        // Computed once per detection pass and shared by every route in it.
        boolean supported = packageManager.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
        List<SystemRoute> routes = new ArrayList<SystemRoute>();
        for (CloneProfile profile : CloneProfile.discover(context)) {
            routes.add(existing(controller, profile, supported));
        }
        // A provisioning route is offered when work profile creation is
        // supported and allowed.
        if (WorkProfileProvisioner.isSupported(context)
                && WorkProfileProvisioner.isAllowed(context)) {
            // A provisioning route has no profile and is never manageable.
            routes.add(new SystemRoute(null, supported, false, false, true));
        }
        if (routes.isEmpty()) {
            // Guarantees a non-empty list. When nothing is found, a single placeholder is returned
            // that is neither manageable nor provisionable, so isUnavailable is true for it.
            routes.add(new SystemRoute(null, supported, false, false, false));
        }
        return Collections.unmodifiableList(routes);
    }

    /** Route for one known user, with management capability checked.
     *  Null when the profile is not found. */
    public static SystemRoute detectExistingUser(Context context, CloneController controller,
                                                 int targetUserId) {
        return detectExistingUser(context, controller, targetUserId, true);
    }

    /** Route for one known user. When checkManagement is false, the
     *  route is built without querying the controller. */
    public static SystemRoute detectExistingUser(Context context, CloneController controller,
                                                 int targetUserId,
                                                 boolean checkManagement) {
        if (context == null || controller == null) return null;
        CloneProfile profile = CloneProfile.find(context, targetUserId);
        // An unknown user returns null before the controller is queried.
        if (profile == null) return null;
        PackageManager packageManager = context.getPackageManager();
        boolean supported = packageManager.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
        // Skips canModify and isPausedOrLocked, so manageable and pausedOrLocked are both reported
        // false regardless of the real state.
        if (!checkManagement) return new SystemRoute(profile, supported, false, false, false);
        return existing(controller, profile, supported);
    }

    private static SystemRoute existing(CloneController controller, CloneProfile profile,
                                        boolean supported) {
        boolean manageable = controller.canModify(profile);
        // The paused/locked state is only checked when the profile is not manageable.
        boolean pausedOrLocked = !manageable && controller.isPausedOrLocked(profile);
        return new SystemRoute(profile, supported, manageable, pausedOrLocked, false);
    }

    /** The preferred route among all detected routes. */
    public static SystemRoute detect(Context context, CloneController controller) {
        return preferred(detectAll(context, controller));
    }

    /** Picks the first manageable route; otherwise merges the first
     *  provisionable route with the first route that has a profile, or
     *  returns whichever of them exists, falling back to the first route. */
    public static SystemRoute preferred(List<SystemRoute> routes) {
        // Null or empty input gives null. Null entries are skipped in the searches, but
        // routes.get(0) may still return null.
        if (routes == null || routes.isEmpty()) return null;
        for (SystemRoute route : routes) {
            if (route != null && route.manageable) return route;
        }
        SystemRoute provisionable = null;
        SystemRoute alternate = null;
        for (SystemRoute route : routes) {
            if (route == null) continue;
            if (route.provisionable && provisionable == null) provisionable = route;
            if (route.profile != null && alternate == null) alternate = route;
        }
        // The merged route keeps the existing profile for probes and still offers provisioning.
        // manageable is false because no route was manageable. For example, a paused work profile
        // plus a provisioning route becomes one route with that profile, pausedOrLocked taken from
        // it, and provisionable set to true.
        if (provisionable != null && alternate != null) {
            return new SystemRoute(alternate.profile,
                    alternate.supported || provisionable.supported,
                    false, alternate.pausedOrLocked, true);
        }
        if (provisionable != null) return provisionable;
        if (alternate != null) return alternate;
        // Reached only when no entry has a profile or offers provisioning, such as detectAll's
        // placeholder.
        return routes.get(0);
    }

    public static List<CloneProfile> profiles(List<SystemRoute> routes) {
        List<CloneProfile> profiles = new ArrayList<CloneProfile>();
        if (routes == null) return profiles;
        for (SystemRoute route : routes) {
            if (route != null && route.profile != null) profiles.add(route.profile);
        }
        return profiles;
    }

    public static boolean canCreateAny(List<SystemRoute> routes) {
        if (routes == null) return false;
        for (SystemRoute route : routes) {
            if (route != null && route.canCreate()) return true;
        }
        return false;
    }

    /** True when any route can create copies or a managed work profile
     *  is detected but currently paused/locked. */
    public static boolean canManageAny(List<SystemRoute> routes) {
        // A paused or locked managed work profile counts here even though it is neither manageable
        // nor provisionable.
        return canCreateAny(routes) || hasPausedManagedProfile(routes);
    }

    /** True when any route is a paused/locked managed work profile. */
    public static boolean hasPausedManagedProfile(List<SystemRoute> routes) {
        if (routes == null) return false;
        for (SystemRoute route : routes) {
            // OEM clone profiles never count here, even when pausedOrLocked.
            if (route != null && route.pausedOrLocked && route.profile != null
                    && route.profile.kind == CloneProfile.Kind.MANAGED_WORK) return true;
        }
        return false;
    }

    /** Whether this route's profile has launcher activities for the package. */
    public boolean hasCopy(Context context, String packageName) {
        // UNKNOWN also gives false, so false does not prove the copy is absent.
        return probeCopy(context, packageName) == CopyState.PRESENT;
    }

    /** Outcome of a copy probe. UNKNOWN means the profile could not be
     *  queried and is not proof that the copy is absent. */
    public enum CopyState { PRESENT, ABSENT, UNKNOWN }

    public CopyState probeCopy(Context context, String packageName) {
        // Routes without a profile always report UNKNOWN, never ABSENT.
        if (profile == null || context == null || packageName == null || packageName.isEmpty()) {
            return CopyState.UNKNOWN;
        }
        LauncherApps launcherApps =
                (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        if (launcherApps == null) return CopyState.UNKNOWN;
        try {
            // An empty list is an observed absence; null or a failure is indeterminate.
            List<LauncherActivityInfo> activities =
                    launcherApps.getActivityList(packageName, profile.handle);
            if (activities == null) return CopyState.UNKNOWN;
            return activities.isEmpty() ? CopyState.ABSENT : CopyState.PRESENT;
        } catch (Throwable exception) {
            return CopyState.UNKNOWN;
        }
    }

    /** True when the route has neither a profile nor a provisioning option. */
    public boolean isUnavailable() {
        return profile == null && !provisionable;
    }

    /** True when the route is manageable or provisionable. */
    public boolean canCreate() {
        return manageable || provisionable;
    }
}

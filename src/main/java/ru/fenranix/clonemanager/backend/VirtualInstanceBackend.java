/*
 * Creates, lists, renames, launches, inspects and removes clones of installed apps through the
 * FCore engine, with each clone living in a numbered virtual user. Most operations first check
 * isReady and return an empty value or an error BackendResult instead of throwing. Engine calls
 * that list, create or modify users and packages are serialised on one shared lock. Which package
 * a virtual user holds and its display name are kept in a private SharedPreferences file keyed by
 * user id, while installed and running state is read from the engine on each call. Display names
 * are mirrored into the engine's per-user task description prefix by taskBadge, and storedName can
 * read a name back from that prefix when local metadata is missing.
 */
package ru.fenranix.clonemanager.backend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.SystemClock;
import android.util.Log;

import com.zenvolix.lib.FCore;
import com.zenvolix.lib.common.FPermission;
import com.zenvolix.lib.common.ProcessRecord;
import com.zenvolix.lib.common.pm.InstallResult;
import com.zenvolix.lib.common.pm.InstalledPackage;
import com.zenvolix.lib.common.user.FUserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.fenranix.clonemanager.CloneManagerApp;
import ru.fenranix.clonemanager.GuestLiveness;
import ru.fenranix.clonemanager.LaunchAttemptRegistry;
import ru.fenranix.clonemanager.LaunchFailureSignal;
import ru.fenranix.clonemanager.R;
import ru.fenranix.clonemanager.SpaceCoreIpc;
import ru.fenranix.clonemanager.SpaceDiagnostics;
import ru.fenranix.clonemanager.model.InstancePermission;
import ru.fenranix.clonemanager.model.VirtualInstance;
import ru.fenranix.clonemanager.policy.GuestPlatformIsolationPolicy;
import ru.fenranix.clonemanager.space.EngineServerLink;
import ru.fenranix.clonemanager.space.LocationMasterProbe;

/**
 * All SpaceCore interaction for the manager lives here so the UI never depends
 * on the engine's API shape.
 */
public final class VirtualInstanceBackend {
    /**
     * Name of the private preferences file; its keys join KEY_PACKAGE or KEY_NAME with a user id,
     * so user 3 is described by package.3 and name.3.
     */
    private static final String PREFS = "virtual_instances";
    /** Per-virtual-user key prefix for the cloned package name. */
    private static final String KEY_PACKAGE = "package.";
    /** Human-readable display name keyed by the virtual user id. */
    private static final String KEY_NAME = "name.";

    /** Separator appended after the instance name in the task badge. */
    private static final String TASK_BADGE_SEPARATOR = " \u00b7 ";
    /**
     * Lowest user id the manager treats as a clone slot; list, counts and the default-name choice
     * in diagnostics skip or special-case smaller ids, and allocation starts here.
     */
    private static final int FIRST_USER_ID = 1;
    /** Highest virtual user id tried when allocating a new one. */
    private static final int MAX_USER_ID = 9999;
    /**
     * Upper bound used by normalizeName; a longer name is cut to its first 48 characters and then
     * trimmed again.
     */
    private static final int MAX_NAME_LENGTH = 48;
    /**
     * Returned by allocateUserId when every id from 1 to 9999 is taken; negative so it can never
     * collide with a real slot id.
     */
    private static final int SLOT_NONE = -1;
    /**
     * Returned by allocateUserId when the engine's user list could not be read, so create can
     * report an engine problem rather than full slots.
     */
    private static final int SLOT_UNKNOWN = -2;

    /**
     * Stored as the application context, so holding the backend does not keep a caller's Activity
     * alive.
     */
    private final Context context;
    /**
     * Host package manager, used for launch intents, app labels and the host's own permission
     * checks; permissions also consults the engine's separate virtual package manager.
     */
    private final PackageManager packageManager;
    /**
     * Holds the per-user package and name metadata described at PREFS.
     */
    private final SharedPreferences preferences;
    /** Serialises {@code FCore} calls against each other. */
    private final Object lock = new Object();

    public VirtualInstanceBackend(Context context) {
        this.context = context.getApplicationContext();
        this.packageManager = context.getPackageManager();
        this.preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Ready needs app-level SpaceCore initialisation, this process being the engine host, and an
     * engine server link state other than 1; callers use it to avoid calling into an engine that
     * cannot serve them.
     */
    public boolean isReady() {
        return CloneManagerApp.isSpaceCoreReady()
                && FCore.isHost()
                && EngineServerLink.get().stateOf() != 1;
    }

    /**
     * Returns this package's clones ordered by virtual user id, read from live
     * engine state.
     *
     * @return an empty list when the package name is invalid or the engine is
     *     not ready
     */
    public List<VirtualInstance> list(String packageName) {
        // An invalid package name or an unready engine gives an empty list, which callers cannot
        // tell apart from a package with no clones.
        if (!isPackageName(packageName) || !isReady()) {
            return Collections.emptyList();
        }
        synchronized (lock) {
            ArrayList<VirtualInstance> instances = new ArrayList<>();
            // safeUsers turns an unreachable engine into an empty user list, so an engine outage
            // also ends in an empty result here.
            for (FUserInfo user : safeUsers()) {
                // Users with ids below FIRST_USER_ID are never reported as clones.
                if (user.id < FIRST_USER_ID) {
                    continue;
                }
                // Each user is probed separately, so an engine error on one user is logged and
                // that user is left out while the rest are still listed.
                try {
                    if (!FCore.get().isInstalled(packageName, user.id)) {
                        continue;
                    }
                    // The display name comes from local metadata, the engine's task badge or the
                    // default name, in that order of preference.
                    String name = storedName(user.id, packageName);
                    boolean running = FCore.get().isRunning(packageName, user.id);
                    instances.add(new VirtualInstance(user.id, packageName, name, running));
                } catch (Throwable error) {
                    SpaceDiagnostics.append(context, "list instance failed user=" + user.id
                            + " package=" + packageName + " " + error);
                }
            }
            // Sorting makes the order ascending by user id without relying on the order the engine
            // returns users in.
            Collections.sort(instances, (left, right) -> Integer.compare(left.userId, right.userId));
            return instances;
        }
    }

    /**
     * Builds the full list, including one running probe per clone, just to take its size; counts
     * is cheaper when many packages are needed.
     */
    public int count(String packageName) {
        return list(packageName).size();
    }

    /**
     * Counts every package's clones in one pass over the virtual users,
     * instead of calling {@link #count(String)} per package.
     */
    public Map<String, Integer> counts() {
        // Package names map to the number of virtual users holding them; an unready engine gives
        // an empty map.
        HashMap<String, Integer> result = new HashMap<>();
        if (!isReady()) {
            return result;
        }
        synchronized (lock) {
            for (FUserInfo user : safeUsers()) {
                // Ids below FIRST_USER_ID are skipped, matching list.
                if (user.id < FIRST_USER_ID) continue;
                try {
                    List<InstalledPackage> installed = FCore.get().getInstalledApplications(user.id);
                    // A null package list from the engine counts as no packages for that user.
                    if (installed == null) continue;
                    for (InstalledPackage entry : installed) {
                        String packageName = entry.getPackageName();
                        if (!isPackageName(packageName)) continue;
                        Integer current = result.get(packageName);
                        // A package installed in users 1 and 4 is seen twice and ends with a count
                        // of 2.
                        result.put(packageName, current == null ? 1 : current + 1);
                    }
                } catch (Throwable error) {
                    // An error for one user leaves only that user uncounted, so the map can be
                    // partial rather than empty.
                    SpaceDiagnostics.append(context,
                            "count snapshot failed user=" + user.id
                                    + " " + error.getClass().getSimpleName());
                }
            }
            return result;
        }
    }

    /**
     * Installs the package into a freshly allocated virtual user. The install
     * counts only when the engine reports success and the package is then
     * seen as installed; otherwise the new user is rolled back.
     */
    public BackendResult create(String packageName, String requestedName) {
        // The cheap checks run before the lock is taken; the launcher check uses the host package
        // manager, so the app must be installed on the device and have a launcher activity.
        if (!isReady()) {
            return BackendResult.error(context.getString(R.string.error_engine_not_ready));
        }
        if (!isPackageName(packageName)) {
            return BackendResult.error(context.getString(R.string.error_invalid_package));
        }
        if (packageManager.getLaunchIntentForPackage(packageName) == null) {
            return BackendResult.error(context.getString(R.string.error_no_launcher_activity));
        }
        // A non-null preflight result is returned as is, before any user id is allocated.
        BackendResult platformIsolation = embeddedRoutePreflight(packageName, "create");
        if (platformIsolation != null) {
            return platformIsolation;
        }
        // The lock is held from allocation through install, so two create calls on this backend
        // cannot pick the same free id.
        synchronized (lock) {
            int userId = allocateUserId();
            if (userId == SLOT_UNKNOWN) {
                return BackendResult.error(context.getString(R.string.error_engine_not_ready));
            }
            if (userId == SLOT_NONE) {
                return BackendResult.error(context.getString(R.string.error_no_free_slots));
            }
            // An empty or blank requested name falls back to the default name for the allocated
            // id.
            String name = normalizeName(requestedName, defaultName(userId));
            // Tracks whether the virtual user is known to exist, so the catch block only rolls
            // back a user that was actually created.
            boolean clueAcquired = false;
            try {
                // Confirm the virtual user exists before installing into it.
                FUserInfo created = FCore.get().createUser(userId);
                // A null return from createUser is not taken as failure on its own; the user list
                // is re-read and the id accepted if it appears there.
                clueAcquired = created != null || containsUser(userId);
                if (!clueAcquired) {
                    return BackendResult.error(context.getString(R.string.error_virtual_user_rejected));
                }
                InstallResult install = FCore.get().installPackageAsUser(packageName, userId);
                // Three cases fail the install: no result, a result reporting failure, or the
                // package not being visible in the user afterwards.
                if (install == null || !install.getSuccess()
                        || !FCore.get().isInstalled(packageName, userId)) {
                    // A null install result has no engine message, so the generic unknown-error
                    // text is used; safe also replaces a blank message with it.
                    String engineMessage = install == null
                            ? context.getString(R.string.error_unknown)
                            : install.getMsg();
                    // The new user and any metadata for its id are removed before the error is
                    // returned, so the slot is free for the next create.
                    rollbackUser(userId);
                    return BackendResult.error(context.getString(R.string.error_install_failed,
                            safe(engineMessage)));
                }
                // Metadata is written only after the install is verified, so a failed install
                // never leaves a stored package or name.
                saveMetadata(userId, packageName, name);
                applyTaskBadge(userId, packageName, name);
                SpaceDiagnostics.append(context, "instance created user=" + userId
                        + " package=" + packageName + " name=" + name);
                return BackendResult.ok(context.getString(R.string.message_instance_created, name));
            } catch (Throwable error) {
                // An exception after user creation, including one from applyTaskBadge after a
                // successful install, deletes the user and its metadata.
                if (clueAcquired) {
                    rollbackUser(userId);
                }
                SpaceDiagnostics.append(context, "instance create failed user=" + userId
                        + " package=" + packageName + " " + Log.getStackTraceString(error));
                return BackendResult.error(context.getString(R.string.error_create_failed,
                        error.getClass().getSimpleName()));
            }
        }
    }

    /**
     * Only local metadata and the task badge change; there is no engine check that the clone still
     * exists.
     */
    public BackendResult rename(VirtualInstance instance, String requestedName) {
        if (instance == null || !isReady()) {
            return BackendResult.error(context.getString(R.string.error_instance_unavailable));
        }
        // A blank requested name keeps the instance's current name instead of the default.
        String name = normalizeName(requestedName, instance.name);
        synchronized (lock) {
            try {
                saveMetadata(instance.userId, instance.packageName, name);
                applyTaskBadge(instance.userId, instance.packageName, name);
                return BackendResult.ok(context.getString(R.string.message_instance_renamed, name));
            } catch (Throwable error) {
                return BackendResult.error(context.getString(R.string.error_rename_failed,
                        error.getClass().getSimpleName()));
            }
        }
    }

    /**
     * Runs without the backend lock; the engine calls go through SpaceCoreIpc.run instead.
     */
    public BackendResult launch(VirtualInstance instance) {
        if (instance == null || !isReady()) {
            return BackendResult.error(context.getString(R.string.error_instance_unavailable));
        }
        BackendResult platformIsolation = embeddedRoutePreflight(instance.packageName, "launch");
        if (platformIsolation != null) {
            return platformIsolation;
        }
        LaunchAttemptRegistry.Reservation launchAttempt = null;
        try {
            // The launch intent is resolved against the host installation and then started inside
            // the instance's virtual user.
            Intent intent = packageManager.getLaunchIntentForPackage(instance.packageName);
            if (intent == null) {
                return BackendResult.error(context.getString(R.string.error_launcher_activity_missing));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Reserve the launch so rapid repeated requests are rejected
            // instead of starting the guest again.
            launchAttempt = LaunchAttemptRegistry.begin(
                    instance.userId, instance.packageName,
                    SystemClock.elapsedRealtime());
            // A rejected reservation returns a duplicate-launch result before any liveness,
            // failure or badge state is touched, so the launch already in progress keeps its
            // state.
            if (!launchAttempt.accepted) {
                SpaceDiagnostics.append(context, "instance launch suppressed duplicate request="
                        + launchAttempt.token + " age=" + launchAttempt.ageMs
                        + "ms user=" + instance.userId
                        + " package=" + instance.packageName);
                return BackendResult.duplicateLaunch(context.getString(
                        R.string.message_instance_still_starting, instance.name));
            }
            // A new launch starts a fresh session: drop liveness and failure
            // state left over from earlier launches.
            LocationMasterProbe.recordHost(context, instance.userId, instance.packageName);
            // These resets come after the reservation is accepted, so a suppressed duplicate
            // request cannot wipe the state of the launch it collided with.
            GuestLiveness.forget(context, instance.userId, instance.packageName);
            LaunchFailureSignal.clear(context, instance.packageName, instance.userId);
            // Refresh the task badge right before opening the guest.
            SpaceCoreIpc.run(context, "launch instance", () -> {
                // The badge is applied in the same IPC block just before launchIntent, so the new
                // task carries the current instance name.
                applyTaskBadge(instance.userId, instance.packageName, instance.name);
                FCore.get().launchIntent(intent, instance.userId);
            });
            // On success the reservation is not completed in this method.
            SpaceDiagnostics.append(context, "instance launch requested user=" + instance.userId
                    + " package=" + instance.packageName + " name=" + instance.name
                    + " request=" + launchAttempt.token);
            return BackendResult.ok(context.getString(R.string.message_instance_launching, instance.name));
        } catch (Throwable error) {
            // Releasing an accepted reservation on failure lets an immediate retry start instead
            // of being suppressed as a duplicate.
            if (launchAttempt != null && launchAttempt.accepted) {
                LaunchAttemptRegistry.complete(instance.userId, instance.packageName, launchAttempt.token);
            }
            SpaceDiagnostics.append(context, "instance launch failed user=" + instance.userId
                    + " package=" + instance.packageName + " " + Log.getStackTraceString(error));
            return BackendResult.error(context.getString(R.string.error_launch_failed,
                    error.getClass().getSimpleName()));
        }
    }

    /**
     * Blocks the operation when the isolation policy says the package needs
     * platform process isolation.
     *
     * @return null when the operation may proceed, otherwise the blocking result
     */
    private BackendResult embeddedRoutePreflight(String packageName, String operation) {
        // The policy inspects the package through the host package manager.
        GuestPlatformIsolationPolicy.Decision decision =
                GuestPlatformIsolationPolicy.inspect(packageManager, packageName);
        // Null tells the caller to carry on; only packages the policy flags are blocked.
        if (!decision.requiresPlatformIsolation) return null;

        SpaceDiagnostics.append(context,
                "guest compatibility blocked operation=" + operation
                        + " package=" + packageName
                        + " reason=" + decision.reason
                        + " provider=" + decision.providerClass
                        + " action=platform-isolation-only");
        // A dedicated result kind lets callers tell this block apart from an ordinary error.
        return BackendResult.platformIsolationRequired(context.getString(
                R.string.error_guest_platform_isolation_required));
    }

    public boolean isRunning(VirtualInstance instance) {
        // A missing instance or unready engine reads as not running.
        if (instance == null || !isReady()) return false;
        synchronized (lock) {
            try {
                return FCore.get().isRunning(instance.packageName, instance.userId);
            } catch (Throwable error) {
                SpaceDiagnostics.append(context, "instance running probe failed user="
                        + instance.userId + " package=" + instance.packageName
                        + " " + error.getClass().getSimpleName());
                // A failed probe is logged and also reported as not running.
                return false;
            }
        }
    }

    /** Identity of a live guest process: pid, process name and app-thread binder. */
    public static final class ProcessHandle {
        public final int pid;
        public final String processName;
        public final IBinder binder;
        /**
         * Package-private, so handles are only built by mainProcess.
         */
        ProcessHandle(int pid, String processName, IBinder binder) {
            this.pid = pid;
            this.processName = processName;
            this.binder = binder;
        }
    }

    /**
     * Resolves the instance's main guest process.
     *
     * @return the process handle, or null when no live process with an app
     *     thread binder is found
     */
    public ProcessHandle mainProcess(VirtualInstance instance) {
        if (instance == null || !isReady()) return null;
        synchronized (lock) {
            try {
                // The package name is passed as both package and process name, so only the process
                // named after the package is looked up.
                ProcessRecord record = FCore.get().findProcessRecord(
                        instance.packageName, instance.packageName, instance.userId);
                if (record == null) return null;
                IInterface instanceThread = record.getAppThread();
                IBinder binder = instanceThread == null ? null : instanceThread.asBinder();
                // A record without an app thread binder is treated as having no live process.
                if (binder == null) return null;
                return new ProcessHandle(record.getPid(), record.getProcessName(), binder);
            } catch (Throwable error) {
                SpaceDiagnostics.append(context, "main process probe failed user="
                        + instance.userId + " package=" + instance.packageName
                        + " " + error.getClass().getSimpleName());
                return null;
            }
        }
    }

    /**
     * Lists the dangerous permissions requested by the cloned package and the
     * stored grant state for the selected virtual user. Other protection levels
     * are omitted.
     */
    public List<InstancePermission> permissions(VirtualInstance instance) {
        // The instance's requested permissions come from the engine's view of the package in that
        // virtual user, not the host installation.
        if (instance == null || !isReady()) {
            return Collections.emptyList();
        }
        synchronized (lock) {
            ArrayList<InstancePermission> result = new ArrayList<>();
            try {
                PackageInfo packageInfo = FCore.get().getPackageInfo(
                        instance.packageName, PackageManager.GET_PERMISSIONS, instance.userId);
                // A package that requests nothing gives an empty list.
                if (packageInfo == null || packageInfo.requestedPermissions == null) {
                    return result;
                }
                // The host's requested permissions are read once per call and reused for every
                // entry.
                Set<String> declaredByHost = hostDeclaredPermissions();
                FPermission virtualPermissions = FCore.get().getPermission(
                        instance.userId, instance.packageName);
                // Permission definitions are looked up in the engine's package manager first and
                // in the host's package manager only when the engine does not know the name.
                PackageManager virtualPackageManager = FCore.get().getPackageManager();
                for (String permissionName : packageInfo.requestedPermissions) {
                    if (permissionName == null || permissionName.trim().isEmpty()) continue;
                    PermissionInfo info;
                    try {
                        info = virtualPackageManager.getPermissionInfo(permissionName, 0);
                    } catch (PackageManager.NameNotFoundException notInstalled) {
                        try {
                            info = packageManager.getPermissionInfo(permissionName, 0);
                        } catch (PackageManager.NameNotFoundException unknown) {
                            // A permission unknown to both package managers is left out of the
                            // list.
                            continue;
                        }
                    }
                    // Only dangerous (runtime) permissions are listed.
                    boolean grantRuntimePermission =
                            (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                                    == PermissionInfo.PROTECTION_DANGEROUS;
                    // Only the base protection bits are compared, so a dangerous permission that
                    // also carries extra flag bits is still listed.
                    if (!grantRuntimePermission) continue;

                    // 1 = granted, 2 = denied, 0 = neither
                    int mode = 0;
                    // Granted is checked before denied, so a name marked both ways is reported as
                    // granted.
                    if (virtualPermissions != null
                            && virtualPermissions.isGrantedPermission(permissionName)) {
                        mode = 1;
                    } else if (virtualPermissions != null
                            && virtualPermissions.isDeniedPermission(permissionName)) {
                        mode = 2;
                    }
                    boolean declared = declaredByHost.contains(permissionName);
                    // systemGranted needs both a host manifest request and a host grant; without
                    // the request checkPermission is not called.
                    boolean systemGranted = declared
                            && packageManager.checkPermission(
                                    permissionName, context.getPackageName())
                            == PackageManager.PERMISSION_GRANTED;
                    CharSequence label = info.loadLabel(virtualPackageManager);
                    // A missing or blank label falls back to the raw permission name.
                    String title = label == null || label.toString().trim().isEmpty()
                            ? permissionName : label.toString().trim();
                    result.add(new InstancePermission(permissionName, title,
                            mode, declared, systemGranted));
                }
                // Sorted by label ignoring case, with ties broken by permission name, so equal
                // labels keep a stable order.
                Collections.sort(result, (left, right) -> {
                    int byTitle = left.label.compareToIgnoreCase(right.label);
                    return byTitle == 0 ? left.permissionName.compareTo(right.permissionName) : byTitle;
                });
            } catch (Throwable error) {
                // On an exception the partly filled list is still returned, unsorted when the
                // failure came before sorting.
                SpaceDiagnostics.append(context, "permissions list failed user="
                        + instance.userId + " package=" + instance.packageName
                        + " " + Log.getStackTraceString(error));
            }
            return result;
        }
    }

    /**
     * Updates the selected instance's entry in SpaceCore's permission table.
     * Mode 1 grants, mode 2 denies, anything else revokes. Granting requires
     * the host to declare the permission and hold it itself.
     */
    public BackendResult setPermission(VirtualInstance instance, String permissionName, int mode) {
        // Modes follow the permissions list: 1 grants, 2 denies, and any other value, such as 0 or
        // 7, revokes.
        if (instance == null || !isReady()) {
            return BackendResult.error(context.getString(R.string.error_instance_unavailable));
        }
        if (permissionName == null || permissionName.trim().isEmpty()) {
            return BackendResult.error(context.getString(R.string.error_permission_unavailable));
        }
        synchronized (lock) {
            try {
                // The existing table is fetched and edited so other permissions' entries are kept;
                // a missing table starts from an empty FPermission.
                FPermission permissions = FCore.get().getPermission(instance.userId, instance.packageName);
                if (permissions == null) {
                    permissions = new FPermission();
                }
                // A grant is refused unless the host both requests the permission in its manifest
                // and currently holds it; deny and revoke have no such check.
                if (mode == 1) {
                    Set<String> declaredByHost = hostDeclaredPermissions();
                    if (!declaredByHost.contains(permissionName)) {
                        return BackendResult.error(context.getString(R.string.error_host_permission_missing));
                    }
                    if (packageManager.checkPermission(permissionName, context.getPackageName())
                            != PackageManager.PERMISSION_GRANTED) {
                        return BackendResult.error(context.getString(R.string.error_host_permission_not_granted));
                    }
                    permissions.grantedPermission(permissionName);
                } else if (mode == 2) {
                    permissions.deniedPermission(permissionName);
                } else {
                    permissions.revokePermission(permissionName);
                }
                // The whole edited table is written back for this user and package.
                FCore.get().updatePermission(instance.userId, instance.packageName, permissions);
                SpaceDiagnostics.append(context, "instance permission changed user="
                        + instance.userId + " package=" + instance.packageName
                        + " permission=" + permissionName + " mode=" + mode);
                return BackendResult.ok(context.getString(R.string.message_permission_updated));
            } catch (Throwable error) {
                SpaceDiagnostics.append(context, "instance permission failed user="
                        + instance.userId + " package=" + instance.packageName
                        + " " + Log.getStackTraceString(error));
                return BackendResult.error(context.getString(R.string.error_permission_update_failed,
                        error.getClass().getSimpleName()));
            }
        }
    }

    /**
     * Re-reads live engine state for the given package and user.
     *
     * @return the instance currently owned by (package, userId), or null
     */
    public VirtualInstance find(String packageName, int userId) {
        // Goes through list, so an invalid package name, an unready engine or an id below
        // FIRST_USER_ID all give null.
        for (VirtualInstance instance : list(packageName)) {
            if (instance.userId == userId) return instance;
        }
        return null;
    }

    /** True when the host manifest requests the given permission. */
    public boolean isHostPermissionDeclared(String permissionName) {
        // A null name is reported as not declared.
        return permissionName != null && hostDeclaredPermissions().contains(permissionName);
    }

    /**
     * An empty set results when the host's own package info cannot be read, which makes every
     * grant in setPermission fail.
     */
    private Set<String> hostDeclaredPermissions() {
        HashSet<String> result = new HashSet<>();
        try {
            PackageInfo host = packageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (host.requestedPermissions != null) {
                Collections.addAll(result, host.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return result;
    }

    /** Stops the clone and clears its data, keeping the virtual user. */
    public BackendResult clearData(VirtualInstance instance) {
        // The package is stopped before its data is cleared; local metadata and the virtual user
        // are left untouched.
        if (instance == null || !isReady()) {
            return BackendResult.error(context.getString(R.string.error_instance_unavailable));
        }
        synchronized (lock) {
            try {
                FCore.get().stopPackage(instance.packageName, instance.userId);
                FCore.get().clearPackage(instance.packageName, instance.userId);
                return BackendResult.ok(context.getString(R.string.message_data_cleared, instance.name));
            } catch (Throwable error) {
                return BackendResult.error(context.getString(R.string.error_clear_failed,
                        error.getClass().getSimpleName()));
            }
        }
    }

    /**
     * Removes the clone. The virtual user is deleted only when it holds no
     * other package, so other clones in the same user are not destroyed.
     */
    public BackendResult delete(VirtualInstance instance) {
        if (instance == null || !isReady()) {
            return BackendResult.error(context.getString(R.string.error_instance_unavailable));
        }
        synchronized (lock) {
            try {
                // The clone is stopped before it is uninstalled.
                FCore.get().stopPackage(instance.packageName, instance.userId);
                FCore.get().uninstallPackageAsUser(instance.packageName, instance.userId);
                // A null package list is treated as empty, so the user is then deleted.
                List<InstalledPackage> remaining = FCore.get().getInstalledApplications(instance.userId);
                boolean hasOtherClone = false;
                if (remaining != null) {
                    for (InstalledPackage entry : remaining) {
                        String packageName = entry.getPackageName();
                        // Any other entry with a valid package name keeps the virtual user alive.
                        if (isPackageName(packageName) && !instance.packageName.equals(packageName)) {
                            hasOtherClone = true;
                            break;
                        }
                    }
                }
                if (!hasOtherClone) {
                    FCore.get().deleteUser(instance.userId);
                }
                // Metadata is removed when the user was deleted, or when the user stays but the
                // stored owner is this package or absent; metadata naming another package is kept.
                if (!hasOtherClone || ownsMetadata(instance.userId, instance.packageName)) {
                    removeMetadata(instance.userId);
                }
                return BackendResult.ok(context.getString(R.string.message_instance_deleted, instance.name));
            } catch (Throwable error) {
                return BackendResult.error(context.getString(R.string.error_delete_failed,
                        error.getClass().getSimpleName()));
            }
        }
    }

    /**
     * Reads users and preferences without taking the backend lock.
     */
    public String diagnostics() {
        StringBuilder builder = new StringBuilder();
        builder.append("ready=").append(isReady()).append(' ')
                .append(engineIdentity()).append('\n')
                .append(EngineServerLink.get().describe()).append('\n');
        if (isReady()) {
            for (FUserInfo user : safeUsers()) {
                // An empty default means a user with no mapping takes the first branch below.
                String mapped = preferences.getString(KEY_PACKAGE + user.id, "");
                // Users without a mapped package show the default name, or the
                // engine's name below the first manager user id.
                String displayName = (mapped == null || mapped.isEmpty())
                        ? (user.id >= FIRST_USER_ID ? defaultName(user.id) : user.name)
                        : storedName(user.id, mapped);
                // Each user gets one line with its id, display name, mapped package and the
                // engine's own name for it.
                builder.append("user=" + user.id)
                        .append(" name=" + displayName)
                        .append(" mappedPackage=" + (mapped == null ? "" : mapped))
                        .append(" engineName=" + user.name)
                        .append('\n');
            }
        }
        return builder.toString();
    }

    /** Describes the engine's host/server/client identity in this process. */
    private static String engineIdentity() {
        // The initialisation check comes first, so FCore's identity queries are not made before
        // the engine is set up.
        if (!CloneManagerApp.isSpaceCoreReady()) {
            return "identity=(engine not initialised yet)";
        }
        try {
            return "host=" + FCore.isHost()
                    + " server=" + FCore.isServer()
                    + " client=" + FCore.isClient();
        } catch (Throwable error) {
            return "identity=(unavailable: " + error.getClass().getSimpleName() + ")";
        }
    }

    /**
     * @return the lowest free user id in {@code [1, 9999]}, {@link #SLOT_NONE}
     *     when the range is exhausted, or {@link #SLOT_UNKNOWN} when the
     *     engine could not be consulted at all
     */
    private int allocateUserId() {
        // A null list means the engine could not be reached, which is reported differently from an
        // empty list.
        List<FUserInfo> users = readUsers();
        if (users == null) {
            // Without the engine's user list no id can be chosen safely.
            return SLOT_UNKNOWN;
        }
        // All ids are collected, including those below FIRST_USER_ID, although the search below
        // never offers them.
        Set<Integer> used = new HashSet<>();
        for (FUserInfo user : users) {
            used.add(user.id);
        }
        // With users 0, 1, 2 and 4 present, candidates 1 and 2 are taken and 3 is returned.
        for (int candidate = FIRST_USER_ID; candidate <= MAX_USER_ID; candidate++) {
            if (!used.contains(candidate)) {
                return candidate;
            }
        }
        return SLOT_NONE;
    }

    /**
     * An unreachable engine makes this report false for every id.
     */
    private boolean containsUser(int userId) {
        for (FUserInfo user : safeUsers()) {
            if (user.id == userId) return true;
        }
        return false;
    }

    /**
     * Hides engine failures behind an empty list for callers that only iterate.
     */
    private List<FUserInfo> safeUsers() {
        List<FUserInfo> users = readUsers();
        return users == null ? Collections.emptyList() : users;
    }

    /**
     * @return the engine's user list, or null when it could not be obtained,
     *     so callers can tell an unreachable engine from one without users
     */
    private List<FUserInfo> readUsers() {
        try {
            // The call goes through SpaceCoreIpc, which is given a label for the operation.
            List<FUserInfo> users = SpaceCoreIpc.call(context, "list virtual users",
                    () -> FCore.get().getUsers());
            // A reachable engine that returns null is treated as having no users, so null from
            // this method always means a failure.
            return users == null ? Collections.emptyList() : users;
        } catch (Throwable error) {
            SpaceDiagnostics.append(context, "virtual user list failed "
                    + error.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * A failed deleteUser is ignored and the metadata is still removed, so create can always
     * return its error.
     */
    private void rollbackUser(int userId) {
        try {
            FCore.get().deleteUser(userId);
        } catch (Throwable ignored) {
            // Rollback is best-effort.
        }
        removeMetadata(userId);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    private void saveMetadata(int userId, String packageName, String name) {
        preferences.edit()
                .putString(KEY_PACKAGE + userId, packageName)
                .putString(KEY_NAME + userId, name)
                .apply();
    }

    /**
     * A user id with no stored owner counts as owned by any package.
     */
    private boolean ownsMetadata(int userId, String packageName) {
        String owner = preferences.getString(KEY_PACKAGE + userId, null);
        return owner == null || owner.equals(packageName);
    }

    private void removeMetadata(int userId) {
        preferences.edit()
                .remove(KEY_PACKAGE + userId)
                .remove(KEY_NAME + userId)
                .apply();
    }

    /**
     * Stored names only count when the stored owner matches the package, so a name saved for
     * another package in the same user is not shown.
     */
    private String storedName(int userId, String packageName) {
        String owner = preferences.getString(KEY_PACKAGE + userId, null);
        String name = preferences.getString(KEY_NAME + userId, null);
        if (packageName.equals(owner) && name != null && !name.trim().isEmpty()) {
            return name;
        }
        // Recovery from the task badge is only tried when no owner is stored; an owner for a
        // different package goes straight to the default name.
        if (owner == null) {
            // Without local metadata, try to recover the name from the
            // engine's task description prefix.
            try {
                String badge = FCore.get()
                        .getSpaceTaskDescriptionPrefix(userId, packageName, null);
                // The raw badge is first reduced without the app label to reject placeholders such
                // as [F3] or the default name, then reduced again with the label to rebuild a full
                // name.
                if (!isPlaceholderName(taskBadgeToName(badge, ""), userId)) {
                    String recovered = taskBadgeToName(badge, appLabel(packageName));
                    if (!recovered.isEmpty()) return recovered;
                }
            } catch (Throwable ignored) {
                // The read is best-effort; fall through to the default.
            }
        }
        return defaultName(userId);
    }

    /**
     * True when the name is only the engine's {@code [F<n>]} placeholder or
     * the manager's default name for this user id.
     */
    private boolean isPlaceholderName(String name, int userId) {
        // A null name is never a placeholder.
        if (name == null) return false;
        String trimmed = name.trim();
        // The pattern needs at least one digit, so [F12] matches while [F] does not.
        return trimmed.matches("\\[F\\d+\\]")
                || trimmed.equalsIgnoreCase(defaultName(userId));
    }

    /**
     * Formats the default-name string resource with the user id.
     */
    private String defaultName(int userId) {
        return context.getString(R.string.instance_default_name, userId);
    }

    /**
     * Builds the task description prefix for a virtual instance: the instance
     * name followed by {@link #TASK_BADGE_SEPARATOR}. A leading copy of the
     * guest app label is stripped from the name.
     *
     * @return the badge, or {@code ""} when the instance name is empty or
     *     equals the guest app label
     */
    public static String taskBadge(String instanceName, String guestName) {
        // With guest label Notes, the name Notes 2 becomes 2 plus the separator, notes gives an
        // empty badge, and Work gives Work plus the separator.
        String instance = instanceName == null ? "" : instanceName.trim();
        String guest = guestName == null ? "" : guestName.trim();
        if (instance.isEmpty()) return "";
        // Without a guest label no prefix stripping is possible, so the whole name is used.
        if (guest.isEmpty()) return instance + TASK_BADGE_SEPARATOR;
        if (instance.equalsIgnoreCase(guest)) return "";
        // The name must be strictly longer than the label and start with it, ignoring case, before
        // the label is stripped.
        if (instance.length() > guest.length()
                && instance.regionMatches(true, 0, guest, 0, guest.length())) {
            // Leading whitespace and separator characters left after the label are dropped, so
            // Notes - 2 also yields 2.
            String suffix = instance.substring(guest.length())
                    .replaceFirst("^[\\s\\-\u2013\u2014\u00b7:,#]+", "")
                    .trim();
            // If nothing remains, as with Notes followed only by a dash, the full name is kept.
            if (!suffix.isEmpty()) {
                instance = suffix;
            }
        }
        return instance + TASK_BADGE_SEPARATOR;
    }

    /**
     * Best-effort inverse of {@link #taskBadge}: drops the trailing separator
     * and prefixes the guest app label when the badge does not contain it.
     *
     * @return {@code ""} when the description carries no name
     */
    static String taskBadgeToName(String description, String guestName) {
        String value = description == null ? "" : description.trim();
        // Repeated trailing separators or hyphens are all removed, trimming after each one.
        while (value.endsWith("\u00b7") || value.endsWith("-")) {
            value = value.substring(0, value.length() - 1).trim();
        }
        if (value.isEmpty()) return "";
        String guest = guestName == null ? "" : guestName.trim();
        if (guest.isEmpty()) return value;
        Locale locale = Locale.getDefault();
        // The check ignores case in the default locale; a badge of 2 with guest Notes gives Notes
        // 2, while Notes 2 is left as it is.
        if (!value.toLowerCase(locale).contains(guest.toLowerCase(locale))) {
            value = guest + " " + value;
        }
        return value;
    }

    /**
     * Any lookup failure, such as the package not being installed on the host, gives an empty
     * label.
     */
    private String appLabel(String packageName) {
        try {
            CharSequence label = packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(packageName, 0));
            return label == null ? "" : label.toString().trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Sets the virtual user's task description prefix to the instance badge. */
    private void applyTaskBadge(int userId, String packageName, String name) {
        // The prefix is set per virtual user id; the package only supplies the label that
        // taskBadge may strip from the name.
        FCore.get()
                .setSpaceTaskDescriptionPrefix(userId, taskBadge(name, appLabel(packageName)));
    }

    /**
     * Collapses whitespace, falls back when the result is empty and bounds the
     * length to {@link #MAX_NAME_LENGTH}.
     */
    private static String normalizeName(String requested, String fallback) {
        // Inner whitespace runs collapse to one space, so a name typed as My, three spaces, clone
        // becomes My clone.
        String value = requested == null ? "" : requested.trim().replaceAll("\\s+", " ");
        if (value.isEmpty()) value = fallback;
        // The trim after cutting removes a space left at the cut point.
        if (value.length() > MAX_NAME_LENGTH) value = value.substring(0, MAX_NAME_LENGTH).trim();
        return value;
    }

    private static boolean isPackageName(String value) {
        // At least two dot-separated segments of letters, digits or underscores are required, so
        // com.example passes while example and com..example fail.
        return value != null && value.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+");
    }

    private String safe(String value) {
        // Null or blank engine messages become the localized unknown-error text; other messages
        // are trimmed.
        return value == null || value.trim().isEmpty() ? context.getString(R.string.error_unknown) : value.trim();
    }
}

// Stand-in for the embedded app-virtualisation engine's entry point. The engine itself is not
// rebuilt: this keeps the engine's state in memory (users, packages installed per user, running
// packages, permission tables, task-title prefixes) so that the project's code runs on it. It
// never runs guest processes, so it never calls the ApplicationCallback.
package com.zenvolix.lib;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.zenvolix.lib.abs.ApplicationCallback;
import com.zenvolix.lib.common.FPermission;
import com.zenvolix.lib.common.ProcessRecord;
import com.zenvolix.lib.common.pm.InstallResult;
import com.zenvolix.lib.common.pm.InstalledPackage;
import com.zenvolix.lib.common.user.FUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class FCore {

    private static final FCore INSTANCE = new FCore();
    /** The host app's package name; a field as well as a getter, for Kotlin callers. */
    public static String hostPkg;

    private Application application;
    private String processName;
    private ApplicationCallback applicationCallback;
    private final Map<String, Object> settings = new HashMap<>();
    private final TreeMap<Integer, FUserInfo> users = new TreeMap<>();
    private final Map<Integer, Set<String>> installed = new HashMap<>();
    private final Map<String, ProcessRecord> running = new HashMap<>();
    private final Map<String, FPermission> permissions = new HashMap<>();
    private final Map<Integer, String> taskPrefixes = new HashMap<>();
    private int nextPid = 20000;

    private FCore() {
    }

    public static FCore get() {
        return INSTANCE;
    }

    /** Keeps the application; a new application is a new process, whose engine starts empty. */
    public synchronized void init(Application app, boolean unused) {
        if (application != app) {
            users.clear();
            installed.clear();
            running.clear();
            permissions.clear();
            taskPrefixes.clear();
        }
        application = app;
        hostPkg = app.getPackageName();
        String name = Application.getProcessName();
        processName = name == null ? hostPkg : name;
    }

    public static boolean isHost() {
        FCore core = INSTANCE;
        return core.processName != null && core.processName.equals(hostPkg);
    }

    public static boolean isClient() {
        FCore core = INSTANCE;
        return core.processName != null && core.processName.contains(":sc");
    }

    public static boolean isServer() {
        return INSTANCE.processName != null && !isHost() && !isClient();
    }

    public static String getHostPkg() {
        return hostPkg;
    }

    public PackageManager getPackageManager() {
        return requireApplication().getPackageManager();
    }

    public void setCustomForegroundTitle(String title) {
        settings.put("foregroundTitle", title);
    }

    public void setCustomForegroundDesc(String desc) {
        settings.put("foregroundDesc", desc);
    }

    public void setEnableLauncherView(boolean enable) {
        settings.put("launcherView", enable);
    }

    public void setAllowSystemInteraction(boolean allow) {
        settings.put("systemInteraction", allow);
    }

    public void setVisitExternalApp(boolean visit) {
        settings.put("visitExternalApp", visit);
    }

    public void setAutoPreloadApplication(boolean preload) {
        settings.put("autoPreload", preload);
    }

    public void setAutoPreloadApplicationCount(int count) {
        settings.put("autoPreloadCount", count);
    }

    public void setAutoForeground(boolean auto) {
        settings.put("autoForeground", auto);
    }

    public void enableOptRule(boolean enable) {
        settings.put("optRule", enable);
    }

    public void setApplicationCallback(ApplicationCallback callback) {
        applicationCallback = callback;
    }

    public ApplicationCallback getApplicationCallback() {
        return applicationCallback;
    }

    public boolean isVirtualUid() {
        return false;
    }

    public boolean isHidePath(int userId, String packageName, String processName) {
        return false;
    }

    public synchronized List<FUserInfo> getUsers() {
        return new ArrayList<>(users.values());
    }

    public synchronized FUserInfo createUser(int userId) {
        if (users.containsKey(userId)) {
            throw new IllegalStateException("user " + userId + " exists");
        }
        FUserInfo user = new FUserInfo(userId, "User " + userId);
        users.put(userId, user);
        installed.put(userId, new LinkedHashSet<>());
        return user;
    }

    public synchronized void deleteUser(int userId) {
        Set<String> packages = installed.remove(userId);
        if (packages != null) {
            for (String pkg : packages) {
                running.remove(key(pkg, userId));
                permissions.remove(key(pkg, userId));
            }
        }
        users.remove(userId);
        taskPrefixes.remove(userId);
    }

    public synchronized InstallResult installPackageAsUser(String packageName, int userId) {
        Set<String> packages = installed.get(userId);
        if (packages == null) {
            return new InstallResult(false, "no user " + userId);
        }
        try {
            requireApplication().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new InstallResult(false, packageName + " is not installed on the device");
        }
        packages.add(packageName);
        return new InstallResult(true, null);
    }

    public synchronized void uninstallPackageAsUser(String packageName, int userId) {
        Set<String> packages = installed.get(userId);
        if (packages != null) {
            packages.remove(packageName);
        }
        running.remove(key(packageName, userId));
        permissions.remove(key(packageName, userId));
    }

    public synchronized boolean isInstalled(String packageName, int userId) {
        Set<String> packages = installed.get(userId);
        return packages != null && packages.contains(packageName);
    }

    public synchronized List<InstalledPackage> getInstalledApplications(int userId) {
        List<InstalledPackage> result = new ArrayList<>();
        Set<String> packages = installed.get(userId);
        if (packages != null) {
            for (String pkg : packages) {
                result.add(new InstalledPackage(pkg));
            }
        }
        return result;
    }

    public synchronized void clearPackage(String packageName, int userId) {
        permissions.remove(key(packageName, userId));
    }

    /** Starts the intent's package in the user; it must be installed there. */
    public synchronized void launchIntent(Intent intent, int userId) {
        String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        if (pkg == null || !isInstalled(pkg, userId)) {
            throw new IllegalArgumentException("not installed in user " + userId + ": " + pkg);
        }
        running.computeIfAbsent(key(pkg, userId), k -> {
            IBinder thread = new Binder();
            IInterface appThread = () -> thread;
            return new ProcessRecord(nextPid++, pkg, appThread);
        });
    }

    public synchronized boolean isRunning(String packageName, int userId) {
        return running.containsKey(key(packageName, userId));
    }

    public synchronized void stopPackage(String packageName, int userId) {
        running.remove(key(packageName, userId));
    }

    public synchronized ProcessRecord findProcessRecord(String packageName, String processName, int userId) {
        ProcessRecord record = running.get(key(packageName, userId));
        return record != null && record.getProcessName().equals(processName) ? record : null;
    }

    /** The host's package info for a package installed in the user, else null. */
    public PackageInfo getPackageInfo(String packageName, int flags, int userId) {
        if (!isInstalled(packageName, userId)) {
            return null;
        }
        try {
            return requireApplication().getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public synchronized FPermission getPermission(int userId, String packageName) {
        return permissions.get(key(packageName, userId));
    }

    public synchronized void updatePermission(int userId, String packageName, FPermission table) {
        permissions.put(key(packageName, userId), table);
    }

    /** The prefix set for the user, or the engine's default placeholder "[F<user>]". */
    public synchronized String getSpaceTaskDescriptionPrefix(int userId, String packageName, String unused) {
        String prefix = taskPrefixes.get(userId);
        return prefix != null ? prefix : "[F" + userId + "]";
    }

    public synchronized void setSpaceTaskDescriptionPrefix(int userId, String prefix) {
        taskPrefixes.put(userId, prefix);
    }

    private Application requireApplication() {
        if (application == null) {
            throw new IllegalStateException("engine not initialised");
        }
        return application;
    }

    private static String key(String packageName, int userId) {
        return userId + "/" + packageName;
    }
}

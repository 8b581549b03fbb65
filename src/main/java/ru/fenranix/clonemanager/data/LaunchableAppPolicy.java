/*
 * Decides which launcher packages enter the app list. It drops blank names, this app's own package
 * and one fixed excluded package, and keeps the rest.
 */
package ru.fenranix.clonemanager.data;

public final class LaunchableAppPolicy {
    private static final String OPLUS_MULTIAPP_PACKAGE = "com.oplus.multiapp";

    private LaunchableAppPolicy() {}

    public static boolean include(String packageName, String ownPackageName, int applicationFlags) {
        if (packageName == null || packageName.trim().isEmpty()) return false;
        if (packageName.equals(ownPackageName)) return false;
        if (OPLUS_MULTIAPP_PACKAGE.equals(packageName)) return false;
        return true;
    }
}

/*
 * Immutable record of one instance of an app: the user id it belongs to, its package, its name and
 * whether it is running.
 */
package ru.fenranix.clonemanager.model;

public final class VirtualInstance {

    public final int userId;
    public final String packageName;
    public final String name;
    public final boolean running;

    public VirtualInstance(int userId, String packageName, String name, boolean running) {
        this.userId = userId;
        this.packageName = packageName;
        this.name = name;
        this.running = running;
    }
}

package ru.fenranix.clonemanager.model;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/** One row in the app list. */
public final class AppEntry {
    public final String packageName;
    public final String label;
    public final Drawable icon;
    /** The app's original launcher Activity. */
    public final ComponentName originalComponent;
    /** Launcher Activity of the clone. */
    public ComponentName cloneComponent;
    public boolean cloned;
    public int instanceCount;
    /** Number of the app's copies in system-provided profiles; separate from {@link #instanceCount}. */
    public int systemCopyCount;
    public boolean busy;

    /**
     * Only the identity fields are set here. cloneComponent stays null and the counters and flags
     * stay zero or false until list code fills them in on this shared row.
     */
    public AppEntry(String packageName, String label, Drawable icon, ComponentName originalComponent) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.originalComponent = originalComponent;
    }
}

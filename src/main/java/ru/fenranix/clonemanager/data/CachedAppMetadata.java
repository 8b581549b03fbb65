/*
 * Holds a remembered label for one launcher activity, with the package, component class and
 * APK-path revision it came from. scanQuick reuses the label only when matches confirms all three
 * still agree.
 */
package ru.fenranix.clonemanager.data;

public final class CachedAppMetadata {
    public final String packageName;
    public final String label;
    public final String componentClass;
    public final String revisionToken;

    public CachedAppMetadata(String packageName, String label, String componentClass, String revisionToken) {
        // Nulls become empty strings so matches and the label check never meet null.
        this.packageName = packageName == null ? "" : packageName;
        this.label = label == null ? "" : label;
        this.componentClass = componentClass == null ? "" : componentClass;
        this.revisionToken = revisionToken == null ? "" : revisionToken;
    }

    public boolean matches(String packageName, String componentClass, String revisionToken) {
        return this.packageName.equals(packageName)
                && this.componentClass.equals(componentClass == null ? "" : componentClass)
                && this.revisionToken.equals(revisionToken == null ? "" : revisionToken);
    }
}

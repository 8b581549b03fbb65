// Stand-in for the engine's entry of a package installed in a virtual user.
package com.zenvolix.lib.common.pm;

public class InstalledPackage {
    private final String packageName;

    public InstalledPackage(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}

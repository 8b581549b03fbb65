// Stand-in for the engine's layout of guest files under the host's data directory.
package unnamed;

import com.zenvolix.lib.FCore;

import java.io.File;

public final class AppDirectories {
    private AppDirectories() {
    }

    private static File root() {
        return new File("/data/data/" + FCore.hostPkg, "fcore");
    }

    public static File apkDirFor(String packageName) {
        return new File(root(), "app/" + packageName);
    }

    public static File dataDirFor(String packageName, int userId) {
        return new File(root(), "data/user/" + userId + "/" + packageName);
    }

    public static File deviceDataDirFor(String packageName, int userId) {
        return new File(root(), "data/user_de/" + userId + "/" + packageName);
    }

    public static File nativeLibraryDirFor(String packageName) {
        return new File(apkDirFor(packageName), "lib");
    }
}

// Stand-in for the engine's logging and ApplicationInfo mirrors.
package unnamed;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import top.niunaijun.blackreflection.BlackReflection;

public final class MirrorCompat {
    private MirrorCompat() {
    }

    @BlackReflection.Mirrors("android.content.pm.ApplicationInfo")
    public interface ApplicationInfoL {
        void _set_primaryCpuAbi(Object value);

        void _set_scanPublicSourceDir(Object value);

        void _set_scanSourceDir(Object value);

        String scanPublicSourceDir();

        String scanSourceDir();
    }

    @BlackReflection.Mirrors("android.content.pm.ApplicationInfo")
    public interface ApplicationInfoN {
        Object _check_deviceEncryptedDataDir();

        void _set_deviceEncryptedDataDir(Object value);

        Object _check_credentialEncryptedDataDir();

        void _set_credentialEncryptedDataDir(Object value);

        Object _check_deviceProtectedDataDir();

        void _set_deviceProtectedDataDir(Object value);

        Object _check_credentialProtectedDataDir();

        void _set_credentialProtectedDataDir(Object value);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static ApplicationInfoL mirrorL(ApplicationInfo info) {
        return BlackReflection.create(ApplicationInfoL.class, info, false);
    }

    public static ApplicationInfoN mirrorN(ApplicationInfo info) {
        return BlackReflection.create(ApplicationInfoN.class, info, false);
    }
}

/*
 * Registers a launchable app with Robolectric's package manager, as a real install would: package
 * info with a label and uid, each requested permission defined as a dangerous platform permission,
 * and a MainActivity that answers the MAIN/LAUNCHER query. The app's own listing can then find it
 * like any launcher app.
 */
package ru.fenranix.clonemanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;

/** Does the system's part in tests: registers launcher apps in Robolectric's package manager. */
public final class SampleApps {
    private SampleApps() {
    }

    public static void install(Context context, String packageName, String label, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Empty varargs leave requestedPermissions null rather than an empty array.
        info.requestedPermissions = permissions.length == 0 ? null : permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        // The uid falls in 10000..14999 because the remainder by 5000 lies in -4999..4999 and only
        // its magnitude is added. A remainder of -1234 gives 11234, and two packages can share a
        // uid.
        info.applicationInfo.uid = 10000 + Math.abs(packageName.hashCode() % 5000);
        shadowOf(context.getPackageManager()).installPackage(info);
        for (String permission : permissions) {
            // The platform defines each requested permission as a runtime one.
            PermissionInfo platform = new PermissionInfo();
            platform.name = permission;
            platform.packageName = "android";
            platform.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(context.getPackageManager()).addPermissionInfo(platform);
        }
        // The activity name is built from the package, so "com.example.notes" gets
        // "com.example.notes.MainActivity".
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // addIntentFilterForActivity declares a checked exception, so it is rethrown unchecked and
        // callers need no throws clause.
        try {
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

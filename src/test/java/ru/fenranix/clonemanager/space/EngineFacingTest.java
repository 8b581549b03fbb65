/*
 * Exercises the host-side pieces that meet the engine under Robolectric: the server link's binding
 * to EngineBootstrapService with its ready and unavailable actions, and the process role taken
 * from the process name. It also covers the compat content provider's check and init calls,
 * PackageInfoBuilder's output for a package, and PermissionCheckerCompat's verdict on a guest's
 * permission check. The link tests wire Robolectric's bind shadow by hand and then idle the main
 * looper, because the link's outcome only arrives through work queued there. The package and
 * permission tests first set up state (an installed sample app, archive info, a permission table)
 * that the call under test reads.
 */
package ru.fenranix.clonemanager.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.content.AttributionSourceState;

import com.zenvolix.lib.FCore;
import com.zenvolix.lib.common.AppConfig;
import com.zenvolix.lib.common.FPermission;
import com.zenvolix.lib.system.server.pm.FPackage;
import com.zenvolix.lib.system.server.pm.FPackageUserState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import ru.fenranix.clonemanager.SampleApps;
import unnamed.PackageInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class EngineFacingTest {

    private static EngineServerLink freshLink() throws Exception {
        // The constructor is not accessible, so reflection builds a new link, whose state and
        // actions start empty in each test.
        Constructor<EngineServerLink> constructor = EngineServerLink.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Test
    public void theServerLinkBindsTheBootstrapServiceAndRunsTheReadyAction() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, EngineBootstrapService.class);
        // setupService creates the service, and onBind gives the binder that the shadow then hands
        // to any bind of this intent. This lets link.start connect without a separate service
        // process.
        IBinder binder = Robolectric.setupService(EngineBootstrapService.class).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, EngineBootstrapService.class), binder);
        EngineServerLink link = freshLink();
        // Index 0 records the ready action and index 1 the unavailable one. An array is used
        // because a lambda can only change captured state through an object.
        boolean[] outcome = new boolean[2];
        link.whenReady(() -> outcome[0] = true, () -> outcome[1] = true);
        link.start(app);
        // Runs the connection callback that the bind queued on the main looper, which moves the
        // link to READY.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EngineServerLink.STATE_READY, link.stateOf());
        assertTrue(outcome[0]);
        assertFalse(outcome[1]);

        // Asked once the server is up, with the init report posted in between: it runs once.
        int[] runs = new int[1];
        // Both actions bump the same counter, so a total of 1 also shows that the unavailable
        // action did not run.
        link.whenReady(() -> runs[0]++, () -> runs[0]++);
        link.noteEngineInitialised(5, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs[0]);
    }

    @Test
    public void aRefusedBindEndsInFailedAndTheUnavailablePath() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Declaring the component unbindable makes the bind to this service fail.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, EngineBootstrapService.class));
        // As on a device, unbinding a connection that never bound reports no disconnect.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        EngineServerLink link = freshLink();
        boolean[] outcome = new boolean[2];
        link.whenReady(() -> outcome[0] = true, () -> outcome[1] = true);
        link.start(app);
        shadowOf(Looper.getMainLooper()).idle();
        // A refused bind ends in FAILED and runs only the unavailable action.
        assertEquals(EngineServerLink.STATE_FAILED, link.stateOf());
        assertFalse(outcome[0]);
        assertTrue(outcome[1]);
    }

    @Test
    public void theProcessRoleFollowsTheProcessName() {
        Application app = RuntimeEnvironment.getApplication();
        // The default process name equals the package name, which reads as host. A ":sc3" suffix
        // reads as guest, and another suffix such as ":daemon" reads as server.
        assertEquals("host", EngineServerLink.processRole(app));
        ShadowApplication.setProcessName("ru.fenranix.clonemanager:sc3");
        assertEquals("guest", EngineServerLink.processRole(app));
        ShadowApplication.setProcessName("ru.fenranix.clonemanager:daemon");
        assertEquals("server", EngineServerLink.processRole(app));
    }

    @Test
    public void theCompatProviderAnswersCheckAndInit() {
        // P0 is the subclass registered under the authority ending in "_0". Robolectric creates it
        // and attaches it here.
        CompatProxyContentProvider provider = Robolectric.setupContentProvider(CompatProxyContentProvider.P0.class,
                "ru.fenranix.clonemanager.compat_proxy_0");
        // Before any "_init_" call, "_check_" answers false under the key "_init_".
        assertFalse(provider.call("_check_", null, null).getBoolean("_init_"));
        AppConfig config = new AppConfig();
        config.packageName = "com.example.notes";
        config.processName = "com.example.notes";
        config.userId = 3;
        Bundle extras = new Bundle();
        extras.putParcelable("_client_config_", config);
        // "_init_" takes the client's AppConfig under "_client_config_" and returns a binder under
        // "_client_". Afterwards "_check_" answers true, so the provider remembers that it was
        // initialised.
        Bundle answer = provider.call("_init_", null, extras);
        assertNotNull(answer.getBinder("_client_"));
        assertTrue(provider.call("_check_", null, null).getBoolean("_init_"));
    }

    @Test
    public void packageInfoIsBuiltForAVisiblePackageOnly() {
        Application app = RuntimeEnvironment.getApplication();
        SampleApps.install(app, "com.example.notes", "Notes");
        FPackage fp = new FPackage();
        fp.packageName = "com.example.notes";
        fp.codePath = "/data/app/notes.apk";
        fp.installOption = new FPackage.InstallOption();
        fp.installOption.flags = 1;
        fp.settings = new FPackage.PackageSettings();
        fp.settings.uid = 10077;
        FPackage.Activity activity = new FPackage.Activity();
        activity.info = new ActivityInfo();
        activity.info.packageName = "com.example.notes";
        activity.info.name = "com.example.notes.MainActivity";
        activity.owner = fp;
        // The activity points back to its owner and sits in the package's list. With
        // GET_ACTIVITIES the builder returns that list, and the uid comes from the package
        // settings.
        fp.activities.add(activity);
        FPackageUserState state = new FPackageUserState();
        state.installed = true;

        PackageInfo info = PackageInfoBuilder.INSTANCE.generatePackageInfo(fp, PackageManager.GET_ACTIVITIES, 1L, 2L, state, 3);
        assertEquals(1, info.activities.length);
        assertEquals("com.example.notes.MainActivity", info.activities[0].name);
        assertEquals(10077, info.applicationInfo.uid);

        // A package the host does not have: its certificates go into a copy, not the shared UNKNOWN.
        fp.packageName = "com.example.sideloaded";
        fp.codePath = "/data/app/sideloaded.apk";
        PackageInfo archive = new PackageInfo();
        archive.applicationInfo = new ApplicationInfo();
        // Gives the shadow package manager archive info for codePath, so a lookup of the archive
        // at that path finds package info for the package the host lacks.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(fp.codePath, archive);
        fp.signingDetails = new PackageParser.SigningDetails(new Signature[]{new Signature("0102")}, 2, null, null);
        PackageInfoBuilder.INSTANCE.generatePackageInfo(fp, PackageManager.GET_SIGNING_CERTIFICATES, 1L, 2L, state, 3);
        assertNull(PackageParser.SigningDetails.UNKNOWN.signatures);

        state.hidden = true;
        // A hidden user state makes the builder return null, even though the package and flags are
        // those that gave a result before.
        assertNull(PackageInfoBuilder.INSTANCE.generatePackageInfo(fp, PackageManager.GET_ACTIVITIES, 1L, 2L, state, 3));
    }

    @Test
    public void permissionChecksFollowTheEnginesTable() throws Exception {
        // IPermissionChecker is a hidden framework interface, so its checkPermission method is
        // looked up by name with its seven parameter types. The argument arrays below match that
        // order.
        Method check = Class.forName("android.permission.IPermissionChecker").getMethod("checkPermission",
                String.class, AttributionSourceState.class, String.class, boolean.class, boolean.class, boolean.class, int.class);
        FPermission table = new FPermission();
        table.grantedPermission("android.permission.CAMERA");
        table.deniedPermission("android.permission.RECORD_AUDIO");
        // The table is stored for user 3 and this package, which is the same pair prepare is asked
        // about below.
        FCore.get().updatePermission(3, "com.example.notes", table);

        AttributionSourceState guest = new AttributionSourceState();
        guest.uid = 10077;
        guest.packageName = "com.example.notes";
        Object[] args = {"android.permission.CAMERA", guest, null, false, false, false, 0};
        // For a permission the table grants, prepare answers DELEGATE and rewrites the attribution
        // source in args[1] in place. The new source names the host package and the uid 10001 that
        // was passed to prepare.
        assertEquals(PermissionCheckerCompat.DELEGATE, PermissionCheckerCompat.prepare(3, "com.example.notes", 100, 10001, 10077, check, args));
        assertEquals("ru.fenranix.clonemanager", ((AttributionSourceState) args[1]).packageName);
        assertEquals(10001, ((AttributionSourceState) args[1]).uid);

        Object[] denied = {"android.permission.RECORD_AUDIO", guest, null, false, false, false, 0};
        // A permission the table denies gets HARD_DENY instead of DELEGATE.
        assertEquals(PermissionCheckerCompat.HARD_DENY, PermissionCheckerCompat.prepare(3, "com.example.notes", 100, 10001, 10077, check, denied));
    }
}

/*
 * Drives MainActivity's management sheet against Robolectric shadows that play the system: work
 * and clone profiles in the user manager, launcher lists per profile, intent resolution for
 * forwarding and provisioning, and activity results. Each test arranges that state, calls start,
 * opens one package's sheet with openSheet, and steps through it with click and confirm. A copy
 * exists once showCopy adds a launcher activity for the package in a profile, and pause and resume
 * make the screen look again. The last two tests act on the profile side by starting the install
 * and result activities directly.
 */
package ru.fenranix.clonemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.View;
import android.widget.ListView;

import com.oplus.multiapp.OplusMultiAppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import ru.fenranix.clonemanager.backend.WorkProfileBackend;
import ru.fenranix.clonemanager.model.AppEntry;
import ru.fenranix.clonemanager.policy.PendingBankCloneRequest;
import ru.fenranix.clonemanager.policy.SecondaryUserProvisioner;
import ru.fenranix.clonemanager.work.ApkExportProvider;
import ru.fenranix.clonemanager.work.CloneInstallActivity;
import ru.fenranix.clonemanager.work.InstallResultActivity;

/** Robolectric's shadows play Android: profiles in the user manager, launcher lists, results. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemCopiesTest.ProvisioningAllowed.class)
public class SystemCopiesTest {
    /** Android's policy service allows provisioning a work profile on this phone. */
    @Implements(DevicePolicyManager.class)
    public static class ProvisioningAllowed extends org.robolectric.shadows.ShadowDevicePolicyManager {
        /**
         * Every action is allowed, so provisioning checks pass in every test of this class.
         */
        @Implementation
        protected boolean isProvisioningAllowed(String action) {
            return true;
        }
    }

    /** Android's installer session, keeping the bytes written into it. */
    @Implements(PackageInstaller.Session.class)
    public static class KeepsBytes extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static and never cleared, so it gathers the bytes of every session opened while this
         * shadow is active. Only the test that names it in its Config uses it.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // FilterOutputStream routes array writes through write(int), so single and bulk writes
            // alike land in the buffer.
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override
                public void write(int b) throws IOException {
                    written.write(b);
                }
            };
        }
    }

    /**
     * User id of the managed profile that addWorkProfile adds.
     */
    private static final int WORK = 10;
    /**
     * User id handed to OplusMultiAppManager as its clone user.
     */
    private static final int OEM = 999;
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void apps() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SampleApps.install(app, "com.example.notes", "Notes");
        File apk = File.createTempFile("notes", ".apk");
        // The APK is two bytes, "PK", so the install test can compare exactly what the session
        // received.
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        // Throws NameNotFoundException if install did not register the package, before its mutable
        // info is changed.
        app.getPackageManager().getApplicationInfo("com.example.notes", 0);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.example.notes").applicationInfo.sourceDir = apk.getPath();
    }

    private void addWorkProfile() {
        addWorkProfile(0);
    }

    private void addWorkProfile(int flags) {
        // The profile's parent is user 0, and the flags always include FLAG_MANAGED_PROFILE plus
        // any the caller adds, such as quiet mode.
        shadowOf(app.getSystemService(UserManager.class)).addProfile(0, WORK, "Work", ShadowUserManager.FLAG_MANAGED_PROFILE | flags);
        shadowOf(app.getSystemService(UserManager.class)).setUserState(UserHandle.of(WORK), ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        // The app runs in the parent user, not inside the profile.
        shadowOf(app.getSystemService(UserManager.class)).setManagedProfile(false);
        // Android's forwarder answers the transfer actions across the work profile.
        for (String action : new String[]{"ru.fenranix.clonemanager.action.INSTALL_CLONE", "ru.fenranix.clonemanager.action.UNINSTALL_CLONE"}) {
            // A fresh ResolveInfo per action, so resolving either action finds the platform's
            // forwarder in package "android".
            ResolveInfo forwarder = new ResolveInfo();
            forwarder.activityInfo = new ActivityInfo();
            forwarder.activityInfo.packageName = "android";
            forwarder.activityInfo.name = "com.android.internal.app.IntentForwarderActivity";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), forwarder);
        }
    }

    /** Android shows the package's launcher activity in that profile: the copy exists. */
    private void showCopy(String packageName, int userId) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = packageName + ".MainActivity";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        UserHandle user = UserHandle.of(userId);
        // LauncherActivityInfo is built by reflection from an internal record, and the incremental
        // state marks the package as not loading.
        shadowOf(app.getSystemService(LauncherApps.class)).addActivity(user, ReflectionHelpers.callConstructor(
                LauncherActivityInfo.class, ReflectionHelpers.ClassParameter.from(android.content.Context.class, app),
                ReflectionHelpers.ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(info, new IncrementalStatesInfo(false, 1f, 0L), user))));
    }

    private void start() {
        // The window focus is given after setup, which has already run create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        controller.windowFocusChanged(true);
        ListView list = Screens.first(activity.getWindow().getDecorView(), ListView.class);
        // The list must have rows and the "checking" status must be gone, so later steps see
        // finished routes.
        Screens.settle(() -> list.getCount() > 0 && !Screens.shows(list.getRootView(), app.getString(R.string.status_apps_ready_checking)));
    }

    private View openSheet(String packageName) {
        ListView list = Screens.first(activity.getWindow().getDecorView(), ListView.class);
        for (int row = 0; row < list.getCount(); row++) {
            // Every matching row is clicked. Its view comes fresh from the adapter rather than
            // from the laid-out list, so a row out of view still works.
            if (((AppEntry) list.getItemAtPosition(row)).packageName.equals(packageName)) {
                Screens.withText(list.getAdapter().getView(row, null, list), app.getString(R.string.action_manage)).performClick();
            }
        }
        // The Manage click must have shown a dialog, or sheet fails the test.
        View sheet = sheet();
        // The sheet is the top window: Android gives it the focus.
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(sheet.getParent()))
                .callWindowFocusChanged(true);
        // The system-copy header shows that the sheet has filled in.
        Screens.settle(() -> Screens.shows(sheet, app.getString(R.string.header_system_copy)));
        return sheet;
    }

    private View sheet() {
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // Searching from the newest dialog back and skipping dismissed ones makes the topmost live
        // dialog win.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
        }
        throw new AssertionError("no dialog showing");
    }

    private void click(View root, int text, Object... args) {
        // The label is formatted with args as the screen would format it, and withText needs an
        // exact, visible match.
        View button = Screens.withText(root, app.getString(text, args));
        if (button == null) {
            StringBuilder seen = new StringBuilder();
            // On a miss the error lists the text of every TextView under root, visible or not,
            // separated by " | ".
            for (android.widget.TextView view : Screens.all(root, android.widget.TextView.class)) seen.append(view.getText()).append(" | ");
            throw new AssertionError(app.getString(text, args) + " not in: " + seen);
        }
        button.performClick();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aWorkProfileCopyIsCreatedAndRemoved() {
        addWorkProfile();
        start();
        View sheet = openSheet("com.example.notes");
        click(sheet, R.string.action_create_system_copy);
        Screens.settle(() -> Screens.shows(sheet, app.getString(R.string.message_system_install_opened)));
        // getNextStartedActivity takes the oldest queued start, which leaves only the uninstall
        // for the check further down.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("ru.fenranix.clonemanager.action.INSTALL_CLONE", install.getAction());
        assertEquals("com.example.notes", install.getStringExtra("package_name"));

        showCopy("com.example.notes", WORK);
        // Pause and resume make the screen check the profiles again and find the copy that
        // showCopy added.
        controller.pause().resume();
        Screens.settle(() -> Screens.withText(sheet, app.getString(R.string.action_remove_system_copy)) != null);
        click(sheet, R.string.action_remove_system_copy);
        confirm();
        Screens.settle(() -> Screens.shows(sheet, app.getString(R.string.message_system_removal_opened)));
        assertEquals("ru.fenranix.clonemanager.action.UNINSTALL_CLONE", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void anOemCopyIsCreatedOpenedThroughTheHandoffAndRemoved() {
        // Set before start, so user 999 counts as the clone user from the first scan.
        OplusMultiAppManager.multiAppUserId = OEM;
        // Flags 0 add a plain profile rather than a managed one.
        shadowOf(app.getSystemService(UserManager.class)).addProfile(0, OEM, "Clone", 0);
        shadowOf(app).grantPermissions("com.oplus.permission.safe.PROTECT");
        start();
        View sheet = openSheet("com.example.notes");
        click(sheet, R.string.action_create_system_copy);
        // On this path creation ends in the copy-created message directly, not an opened
        // installer.
        Screens.settle(() -> Screens.shows(sheet, app.getString(R.string.message_system_copy_created)));
        assertNotNull(OplusMultiAppManager.getInstance().getMultiAppAlias("com.example.notes"));

        showCopy("com.example.notes", OEM);
        controller.pause().resume();
        String alias = OplusMultiAppManager.getInstance().getMultiAppAlias("com.example.notes");
        Screens.settle(() -> Screens.withText(sheet, app.getString(R.string.action_choose_oem_copy_named, alias)) != null);
        click(sheet, R.string.action_choose_oem_copy_named, alias);
        Screens.settle(() -> Screens.shows(sheet, app.getString(R.string.dialog_oem_launch_unverified_title)));
        // The return refreshes the screen and the sheet's routes; the panel stays.
        View choose = Screens.withText(sheet, app.getString(R.string.action_choose_oem_copy_named, alias));
        controller.pause().resume();
        // A different button instance shows that the routes were rebuilt on resume, and the
        // unverified-launch panel must still be there afterwards.
        Screens.settle(() -> Screens.withText(sheet, app.getString(R.string.action_choose_oem_copy_named, alias)) != choose);
        assertTrue(Screens.shows(sheet, app.getString(R.string.dialog_oem_launch_unverified_title)));

        click(sheet, R.string.action_remove_system_copy);
        confirm();
        Screens.settle(() -> Screens.shows(sheet, app.getString(R.string.message_system_copy_removed)));
        // Removal clears the alias, the sign that the copy is gone.
        assertNull(OplusMultiAppManager.getInstance().getMultiAppAlias("com.example.notes"));
    }

    @Test
    public void provisioningIsStartedAndItsResultRefreshesTheRoutes() {
        // Managed users are supported and a provisioner resolves, so the app can offer to set up a
        // profile.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        // Android's provisioning app answers the provisioning request.
        ResolveInfo provisioner = new ResolveInfo();
        provisioner.activityInfo = new ActivityInfo();
        provisioner.activityInfo.packageName = "com.android.managedprovisioning";
        provisioner.activityInfo.name = "com.android.managedprovisioning.ProvisioningActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE), provisioner);
        start();
        String canMake = app.getString(R.string.status_can_create_universal);
        String canSetUp = app.getString(R.string.status_suffix_provisionable);
        // The status line joins the two with one space, and they must differ for the joined check
        // to show both parts.
        assertNotEquals(canMake, canSetUp);
        assertTrue(Screens.shows(activity.getWindow().getDecorView(), canMake + " " + canSetUp));
        View sheet = openSheet("com.example.notes");
        click(sheet, R.string.action_create_clone_space);
        confirm();
        // Provisioning is started for a result, and the result delivered below answers that
        // request.
        Intent provisioning = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, provisioning.getAction());

        // The profile exists before the result arrives, as it would once provisioning had
        // finished.
        addWorkProfile();
        shadowOf(activity).receiveResult(provisioning, Activity.RESULT_OK, null);
        // The create-in button names the new profile "Clone space" through its format argument.
        Screens.settle(() -> Screens.withText(sheet, app.getString(R.string.action_create_system_copy_in, "Clone space")) != null);
    }

    @Test
    public void aPausedWorkProfileIsTurnedOnForTheCopy() {
        // The profile starts in quiet mode, so the sheet offers to turn it on before copying.
        addWorkProfile(android.content.pm.UserInfo.FLAG_QUIET_MODE);
        start();
        View sheet = openSheet("com.example.notes");
        click(sheet, R.string.action_enable_and_create);
        // The first wait shows that quiet mode was turned off for user 10, and the second that the
        // install was then opened.
        Screens.settle(() -> !app.getSystemService(UserManager.class).isQuietModeEnabled(UserHandle.of(WORK)));
        Screens.settle(() -> Screens.shows(sheet, app.getString(R.string.message_system_install_opened)));
    }

    @Test
    public void anAddedUsersResultCodesAreTold() {
        // A multi-user device and an admin caller, so the sheet offers to add an Android user.
        shadowOf(app.getSystemService(UserManager.class)).setSupportsMultipleUsers(true);
        shadowOf(app.getSystemService(UserManager.class)).setIsAdminUser(true);
        start();
        View sheet = openSheet("com.example.notes");
        // Each pair maps a result code to the message the sheet must show, and the failure codes
        // are UserManager's user-creation codes.
        int[][] answers = {
                {Activity.RESULT_CANCELED, R.string.error_secondary_user_cancelled},
                {UserManager.USER_CREATION_FAILED_NOT_PERMITTED, R.string.error_secondary_user_not_permitted},
                {UserManager.USER_CREATION_FAILED_NO_MORE_USERS, R.string.error_secondary_user_no_more},
                {Activity.RESULT_OK, R.string.message_secondary_user_created},
        };
        for (int[] answer : answers) {
            click(sheet, R.string.action_add_android_user);
            confirm();
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // If the request was not started for a result, the failure message prints what was
            // started plainly instead.
            assertNotNull(String.valueOf(shadowOf(app).getNextStartedActivity()), started);
            assertEquals(SecondaryUserProvisioner.REQUEST_CREATE_USER, started.requestCode);
            Intent request = started.intent;
            shadowOf(activity).receiveResult(request, answer[0], null);
            // The message is checked straight after the result with no settle, so the result is
            // handled on the spot.
            assertTrue(Screens.shows(sheet, app.getString(answer[1])));
        }
    }

    @Test
    public void theBankFlowRunsFromStartToSuccessThroughItsStore() throws Exception {
        SampleApps.install(app, "com.idamob.tinkoff.android", "T-Bank");
        // The bank app carries the Mir HCE provider that needs platform isolation.
        shadowOf(app.getPackageManager()).addProviderIfNotPresent(new ComponentName(
                "com.idamob.tinkoff.android", "ru.nspk.mir.hce.sdk.LibContentProvider"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.idamob.tinkoff.android")
                .applicationInfo.sourceDir = File.createTempFile("bank", ".apk").getPath();
        addWorkProfile();
        start();
        View sheet = openSheet("com.idamob.tinkoff.android");
        // Before any action, the sheet already says the in-app route is blocked for this protected
        // bank.
        assertTrue(Screens.shows(sheet, app.getString(R.string.message_embedded_blocked_protected_bank)));
        click(sheet, R.string.action_create_system_copy);
        Screens.settle(() -> Screens.shows(sheet, app.getString(R.string.message_system_install_opened)));
        // A pending request stays stored while the install is outstanding.
        assertNotNull(PendingBankCloneRequest.peek(app));

        showCopy("com.idamob.tinkoff.android", WORK);
        // With no pause and resume here, the sheet must notice the new copy by itself, and then
        // the pending request is cleared.
        Screens.settle(() -> Screens.shows(sheet, app.getString(R.string.message_system_copy_created)));
        assertNull(PendingBankCloneRequest.peek(app));
    }

    @Test
    @Config(shadows = KeepsBytes.class)
    public void insideTheProfileTheApkIsCommittedAndTheInstallersStatusIsTold() {
        // KeepsBytes joins the class-wide shadows for this test only.
        addWorkProfile();
        Robolectric.setupContentProvider(ApkExportProvider.class, "ru.fenranix.clonemanager.apkexport");
        // The parent-side call must succeed and start the transfer intent captured next.
        assertTrue(new WorkProfileBackend(app).setCloned("com.example.notes", true).success);
        Intent transfer = shadowOf(app).getNextStartedActivity();
        // Inside the profile, this app is its owner, as provisioning left it.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(
                new ComponentName(app, ru.fenranix.clonemanager.policy.CloneDeviceAdminReceiver.class));
        // The transfer goes straight to CloneInstallActivity, as the forwarder would deliver it
        // inside the profile, and only create runs.
        Robolectric.buildActivity(CloneInstallActivity.class, transfer.setClass(app, CloneInstallActivity.class)).create();
        assertEquals(app.getString(R.string.message_confirm_install), ShadowToast.getTextOfLatestToast());
        // The session received exactly the bytes of the APK made in apps, by way of
        // ApkExportProvider.
        assertEquals("PK", KeepsBytes.written.toString());

        // Android fills the outcome into the app's status sender.
        Intent status = shadowOf(app).getNextStartedActivity();
        assertEquals(InstallResultActivity.class.getName(), status.getComponent().getClassName());
        // Each result is a copy of the status intent with the installer's extras filled in.
        Robolectric.buildActivity(InstallResultActivity.class, new Intent(status)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)).create();
        assertEquals(app.getString(R.string.message_done), ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(InstallResultActivity.class, new Intent(status)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INSUFFICIENT_STORAGE")).create();
        // On failure the toast shows the installer's status message as given.
        assertEquals("INSTALL_FAILED_INSUFFICIENT_STORAGE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void insideTheProfileTheInstallerRefusesAnInvalidPackage() {
        // This app is the work profile's owner, as provisioning left it.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(
                new ComponentName(app, ru.fenranix.clonemanager.policy.CloneDeviceAdminReceiver.class));
        // The package name has spaces and a "!", so the activity must refuse it with an error
        // toast.
        Intent transfer = new Intent("ru.fenranix.clonemanager.action.INSTALL_CLONE")
                .setClass(app, ru.fenranix.clonemanager.work.CloneInstallActivity.class)
                .putExtra("package_name", "not a package!");
        Robolectric.buildActivity(ru.fenranix.clonemanager.work.CloneInstallActivity.class, transfer).create();
        assertEquals(app.getString(R.string.error_invalid_package), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}

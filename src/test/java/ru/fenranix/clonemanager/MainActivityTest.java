/*
 * Drives MainActivity through Robolectric with two sample apps installed, Notes declaring location
 * and camera and Weather declaring none. Helpers build on each other: sheet() finds the newest
 * dialog still showing, createNotes opens Notes' manage sheet and creates one instance, and
 * launchWork launches that instance. Tests then check search, the instance count, launch watching,
 * rename, clear and delete, per-guest permissions and pinned shortcuts. State is shared through
 * the FCore singleton, VirtualInstanceBackend and GuestLiveness. Screens.settle waits for the UI
 * to catch up after each action.
 */
package ru.fenranix.clonemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvolix.lib.FCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.fenranix.clonemanager.backend.VirtualInstanceBackend;
import ru.fenranix.clonemanager.model.AppEntry;
import ru.fenranix.clonemanager.model.VirtualInstance;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private MainActivity activity;
    private ListView list;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Each test is a new app process: no launch of an earlier one is still in flight.
        LaunchAttemptRegistry.resetForTests();
        // Notes' two permissions are the ones the permission test switches; Weather has none.
        SampleApps.install(app, "com.example.notes", "Notes", "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA");
        SampleApps.install(app, "com.example.weather", "Weather");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = Screens.first(activity.getWindow().getDecorView(), ListView.class);
        // Setup is complete only when both rows are listed and the status reports the engine ready
        // with no instances.
        Screens.settle(() -> list.getCount() == 2 && Screens.shows(root(), app.getString(R.string.status_engine_ready_empty)));
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private AppEntry row(String packageName) {
        // Walks the adapter rather than the visible list; returns null when the package is absent,
        // such as when it is filtered out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AppEntry entry = (AppEntry) list.getAdapter().getItem(i);
            if (entry.packageName.equals(packageName)) return entry;
        }
        return null;
    }

    /** The newest dialog still showing: the manage sheet or a sheet opened from it. */
    private View sheet() {
        // getShownDialogs also lists dialogs that have since closed. The loop therefore walks back
        // from the newest and returns the first one still showing.
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
        }
        throw new AssertionError("no dialog showing");
    }

    /** Opens Notes' sheet through its Manage button, then creates an instance named so. */
    private VirtualInstance createNotes(String name) {
        // Finds Notes' row index; if Notes is missing, getItem throws rather than looping forever.
        int row = 0;
        while (!((AppEntry) list.getAdapter().getItem(row)).packageName.equals("com.example.notes")) row++;
        // getView builds the row straight from the adapter, so the Manage button is found without
        // relying on the list's laid-out children.
        Screens.withText(list.getAdapter().getView(row, null, list), app.getString(R.string.action_manage)).performClick();
        Screens.settle(() -> Screens.withText(sheet(), app.getString(R.string.action_create_instance)) != null);
        Screens.withText(sheet(), app.getString(R.string.action_create_instance)).performClick();
        // The name prompt is the newest dialog; its first EditText takes the name.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.first(ask.getWindow().getDecorView(), EditText.class).setText(name);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Creation is done only when the row counts one instance and the sheet has refreshed to
        // show Launch. The backend then holds exactly that instance, read back as element 0.
        Screens.settle(() -> row("com.example.notes").instanceCount == 1
                && Screens.withText(sheet(), app.getString(R.string.action_launch)) != null);
        return new VirtualInstanceBackend(app).list("com.example.notes").get(0);
    }

    @Test
    public void bothAppsAreListedAndTheSearchFiltersThem() {
        EditText search = Screens.first(root(), EditText.class);
        // Only Weather matches "weath", so one row remains.
        search.setText("weath");
        assertEquals(1, list.getCount());
        assertEquals("com.example.weather", ((AppEntry) list.getItemAtPosition(0)).packageName);
        // No app matches, so the list is empty and the no-matches message shows. Clear search must
        // empty the box and bring both rows back.
        search.setText("nothing like this");
        assertEquals(0, list.getCount());
        assertTrue(Screens.shows(root(), app.getString(R.string.empty_no_matches)));
        Screens.withText(root(), app.getString(R.string.action_clear_search)).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(2, list.getCount());
    }

    @Test
    public void aCreatedInstanceCountsOnTheRowAndShowsInTheSheet() {
        createNotes("Work");
        assertNotNull(Screens.withText(sheet(), "Work"));
        // The status line is formatted with the new count of 1.
        assertTrue(Screens.shows(root(), app.getString(R.string.status_engine_ready_count, 1)));
        Screens.withText(sheet(), app.getString(R.string.action_close)).performClick();
        // Close must dismiss every dialog, leaving none still showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
    }

    @Test
    public void aBlankNameBecomesTheDefaultName() {
        VirtualInstance instance = createNotes("   ");
        // A name of only spaces is treated as blank and replaced by the default name, formatted
        // with the instance's user id.
        assertEquals(app.getString(R.string.instance_default_name, instance.userId), instance.name);
    }

    /** Creates "Work", launches it from the sheet, and has the engine's guest report it was created. */
    private VirtualInstance launchWork() {
        VirtualInstance instance = createNotes("Work");
        Screens.withText(sheet(), app.getString(R.string.action_launch)).performClick();
        // Waits until the engine reports Notes running for this user before the CREATED stage is
        // marked.
        Screens.settle(() -> FCore.get().isRunning("com.example.notes", instance.userId));
        GuestLiveness.mark(app, instance.userId, "com.example.notes", GuestLiveness.STAGE_CREATED);
        return instance;
    }

    @Test
    public void aLaunchIsWatchedUntilTheGuestIsSeenRunning() {
        VirtualInstance instance = launchWork();
        View sheet = sheet();
        // The engine's guest reports its activity on screen.
        GuestLiveness.mark(app, instance.userId, "com.example.notes", GuestLiveness.STAGE_RESUMED);
        // The sheet was captured before the mark, so the message is checked on the same sheet.
        Screens.settle(() -> Screens.shows(sheet, app.getString(R.string.message_instance_running, "Work")));
    }

    @Test
    public void aGuestThatDiesAfterLaunchLeavesTheFailureInTheSheet() {
        VirtualInstance instance = launchWork();
        View sheet = sheet();
        // Stopping the package after it reached CREATED must be reported as a death, not as
        // running.
        FCore.get().stopPackage("com.example.notes", instance.userId);
        Screens.settle(() -> Screens.shows(sheet, app.getString(R.string.error_launch_died, "Work")));
    }

    @Test
    public void renameClearAndDeleteAreConfirmedAndApplied() {
        VirtualInstance instance = createNotes("Work");
        View sheet = sheet();
        Screens.withText(sheet, app.getString(R.string.action_rename)).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.first(rename.getWindow().getDecorView(), EditText.class).setText("Home");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation names "Home", so the rename has been applied before data is cleared.
        Screens.settle(() -> Screens.shows(sheet, app.getString(R.string.message_instance_renamed, "Home")));

        Screens.withText(sheet, app.getString(R.string.action_clear_data)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(() -> Screens.shows(sheet, app.getString(R.string.message_data_cleared, "Home")));

        // Delete must remove the instance from the row count, the backend and the engine's
        // installed list for that user.
        Screens.withText(sheet, app.getString(R.string.action_delete)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(() -> row("com.example.notes").instanceCount == 0);
        assertTrue(new VirtualInstanceBackend(app).list("com.example.notes").isEmpty());
        assertTrue(FCore.get().getInstalledApplications(instance.userId).isEmpty());
    }

    /** Clicks a mode button in the permission's row, once the list shows it. */
    private void clickMode(View permissions, String permission, int mode) {
        Screens.settle(() -> Screens.withText(permissions, permission) != null);
        // The mode buttons are looked up in the label's parent, so they must be its siblings in
        // the same row.
        View row = (View) Screens.withText(permissions, permission).getParent();
        Screens.withText(row, app.getString(mode)).performClick();
    }

    @Test
    public void aGuestsPermissionsAreDeniedOrAllowedInTheEnginesTable() {
        // Clone Manager itself holds the camera, so a guest may be allowed it.
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        VirtualInstance instance = createNotes("Work");
        Screens.withText(sheet(), app.getString(R.string.action_permissions)).performClick();
        View permissions = sheet();
        clickMode(permissions, "android.permission.ACCESS_FINE_LOCATION", R.string.permission_mode_deny);
        // The engine's permission record may still be null until the change lands, so the test
        // waits for it before reading it.
        Screens.settle(() -> FCore.get().getPermission(instance.userId, "com.example.notes") != null);
        assertTrue(FCore.get().getPermission(instance.userId, "com.example.notes")
                .isDeniedPermission("android.permission.ACCESS_FINE_LOCATION"));
        clickMode(permissions, "android.permission.CAMERA", R.string.permission_mode_allow);
        Screens.settle(() -> FCore.get().getPermission(instance.userId, "com.example.notes")
                .isGrantedPermission("android.permission.CAMERA"));

        // Location is not granted to the host yet: its bridge asks Android once, even when
        // turning the phone recreates it while the system's dialog is up.
        ActivityController<HostPermissionBridgeActivity> bridge = Robolectric.buildActivity(HostPermissionBridgeActivity.class,
                HostPermissionBridgeActivity.intent(app, instance, "android.permission.ACCESS_FINE_LOCATION", null)).setup();
        // The first setup asks Android for the permission exactly once.
        assertNotNull(shadowOf(bridge.get()).getLastRequestedPermission());
        bridge.recreate();
        // The recreated activity must not ask again while the first request is still open.
        assertNull(shadowOf(bridge.get()).getLastRequestedPermission());
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // Android's answer is delivered by hand with 0, which is
        // PackageManager.PERMISSION_GRANTED, after the host has been granted location.
        bridge.get().onRequestPermissionsResult(9142, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{0});
        // The granted answer must flow into the engine's table for this guest.
        Screens.settle(() -> FCore.get().getPermission(instance.userId, "com.example.notes")
                .isGrantedPermission("android.permission.ACCESS_FINE_LOCATION"));
    }

    @Test
    public void aPinnedShortcutOpensItsInstance() {
        VirtualInstance instance = createNotes("Work");
        View sheet = sheet();
        Screens.withText(sheet, app.getString(R.string.action_shortcut)).performClick();
        Screens.settle(() -> Screens.shows(sheet, app.getString(R.string.message_shortcut_pinned, "Work")));

        // The first pinned shortcut is the one just made, and its intent must launch the instance.
        Intent open = app.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        Robolectric.buildActivity(InstanceShortcutActivity.class, open).create();
        Screens.settle(() -> FCore.get().isRunning("com.example.notes", instance.userId));

        // User id 999 has no instance, so opening it must fail with the instance-gone toast
        // instead of launching.
        Intent gone = new Intent(app, InstanceShortcutActivity.class)
                .putExtra(InstanceShortcutActivity.EXTRA_PACKAGE, "com.example.notes")
                .putExtra(InstanceShortcutActivity.EXTRA_USER_ID, 999);
        Robolectric.buildActivity(InstanceShortcutActivity.class, gone).create();
        Screens.settle(() -> app.getString(R.string.error_instance_gone).equals(ShadowToast.getTextOfLatestToast()));
    }
}

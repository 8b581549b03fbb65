/*
 * Connects the launcher screen to Android's own ways of making app copies. `detect` runs on a
 * background thread, builds the route list and publishes it through a volatile field, which
 * `statusLine` and the sheets later read. `create` and `remove` call the backend on the executor
 * and post results back to the main handler. Bank apps and paused or locked work profiles go
 * instead to `BankCloneCoordinator`, which this class feeds with a persistent store, an Android
 * environment and a main-thread scheduler, and whose events return through `onEvent`. The owning
 * activity must forward resume, pause, focus, results and destroy, in that role.
 */
package ru.fenranix.clonemanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.UserManager;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import ru.fenranix.clonemanager.R;
import ru.fenranix.clonemanager.SpaceDiagnostics;
import ru.fenranix.clonemanager.backend.BackendResult;
import ru.fenranix.clonemanager.backend.CloneController;
import ru.fenranix.clonemanager.backend.SystemRoute;
import ru.fenranix.clonemanager.model.CloneProfile;
import ru.fenranix.clonemanager.policy.BankCloneCoordinator;
import ru.fenranix.clonemanager.policy.PendingBankCloneRequest;
import ru.fenranix.clonemanager.policy.ProfileAvailabilityMonitor;
import ru.fenranix.clonemanager.policy.SecondaryUserProvisioner;
import ru.fenranix.clonemanager.policy.WorkProfileActivator;
import ru.fenranix.clonemanager.policy.WorkProfileProvisioner;

/**
 * The screen's side of system copies: the routes Android offers (work profile, OEM clone, other
 * profiles), the bank-clone flow with its store, environment and scheduler, provisioning a clone
 * space and adding an Android user. Owned by the launcher activity, which forwards its lifecycle.
 */
public final class SystemCopies implements BankCloneCoordinator.Listener {

    private final Activity activity;
    private final Context app;
    private final Handler main;
    private final ExecutorService executor;
    private final Runnable onChanged;
    private final BankCloneCoordinator bank;
    private final ProfileAvailabilityMonitor.Registration monitor;
    private CloneController controller;
    /**
     * Volatile because `detect` writes it on a background thread while the main thread reads it.
     * It starts as an empty list, so readers never see null before the first detection.
     */
    private volatile List<SystemRoute> routes = Collections.emptyList();
    /**
     * The sheet currently open, if any. Status messages go there instead of a toast, but only
     * while it is showing.
     */
    private ManageSheet sheet;
    /**
     * Carries the bank choice across the add-user screen, so `onActivityResult` can pick the
     * banking message. It lives only in memory.
     */
    private boolean addUserForBank;

    /** onChanged runs on the main thread whenever routes or copies may have changed. */
    public SystemCopies(Activity activity, Handler main, ExecutorService executor, Runnable onChanged) {
        this.activity = activity;
        this.app = activity.getApplicationContext();
        this.main = main;
        this.executor = executor;
        this.onChanged = onChanged;
        // Each store operation delegates to the static `PendingBankCloneRequest` methods with the
        // application context. `clear` and `retryClear` pass the expected request's operation id
        // and revision rather than the request itself.
        bank = new BankCloneCoordinator(new BankCloneCoordinator.Store() {
            @Override
            public PendingBankCloneRequest.Request peek() {
                return PendingBankCloneRequest.peek(app);
            }

            @Override
            public PendingBankCloneRequest.Request startOrJoin(String packageName, int userId) {
                return PendingBankCloneRequest.startOrJoin(app, packageName, userId);
            }

            @Override
            public PendingBankCloneRequest.Request advance(PendingBankCloneRequest.Request expected,
                                                           PendingBankCloneRequest.Phase next, int nextAttempt) {
                return PendingBankCloneRequest.advance(app, expected, next, nextAttempt);
            }

            @Override
            public PendingBankCloneRequest.ClearResult clear(PendingBankCloneRequest.Request expected) {
                return PendingBankCloneRequest.clearIfOperationResult(app, expected.operationId, expected.revision);
            }

            @Override
            public PendingBankCloneRequest.ClearResult retryClear(PendingBankCloneRequest.Request expected) {
                return PendingBankCloneRequest.retryClearAfterPersistenceFailure(app, expected.operationId, expected.revision);
            }
        }, new Environment(), executor, new BankCloneCoordinator.Scheduler() {
            @Override
            public void post(Runnable task) {
                main.post(task);
            }

            @Override
            public void postDelayed(Runnable task, long delayMs) {
                main.postDelayed(task, delayMs);
            }
        });
        // Registered here and removed in `destroy`, so `onEvent` receives coordinator events only
        // for the life of this object.
        bank.addListener(this);
        // Any change in profile availability refreshes the screen and wakes the bank flow, so a
        // pending request notices a profile that was just unpaused or unlocked.
        monitor = ProfileAvailabilityMonitor.register(activity, action -> {
            onChanged.run();
            bank.wake(BankCloneCoordinator.Trigger.REFRESH);
        });
    }

    /** The controller finds the OEM backend by reflection: made once, off the main thread first. */
    synchronized CloneController controller() {
        // Synchronized lazy creation, so the background `detect` call and later executor tasks all
        // share one instance.
        if (controller == null) controller = new CloneController(app);
        return controller;
    }

    /** Detects the routes; call off the main thread. */
    public List<SystemRoute> detect() {
        // The field is replaced with the complete new list in one write, never updated piece by
        // piece.
        List<SystemRoute> detected = SystemRoute.detectAll(app, controller());
        routes = detected;
        return detected;
    }

    List<SystemRoute> routes() {
        return routes;
    }

    BankCloneCoordinator bank() {
        return bank;
    }

    void attach(ManageSheet open) {
        sheet = open;
    }

    void detach(ManageSheet closed) {
        // Clears only when the closing sheet is the attached one, so an older sheet closing late
        // cannot drop a newer sheet.
        if (sheet == closed) sheet = null;
    }

    /** The system part of the status line, or null when no route can create a copy. */
    public String statusLine() {
        // Reads the volatile field once, so the checks below all see the same list even if
        // `detect` republishes meanwhile.
        List<SystemRoute> current = routes;
        if (!SystemRoute.canCreateAny(current)) return null;
        String line = activity.getString(R.string.status_can_create_universal);
        SystemRoute preferred = SystemRoute.preferred(current);
        // A profile-specific suffix wins; otherwise a provisionable preferred route adds its own
        // suffix; otherwise only the base line is returned.
        if (preferred != null && preferred.profile != null) {
            return line + " " + activity.getString(R.string.status_suffix_system_profile, preferred.profile.displayName);
        }
        return preferred != null && preferred.provisionable
                ? line + " " + activity.getString(R.string.status_suffix_provisionable) : line;
    }

    public void onResume() {
        bank.onActivityResumed();
        // Waking after resume lets a pending bank request re-check the profile when the user
        // returns from a system screen.
        bank.wake(BankCloneCoordinator.Trigger.REFRESH);
    }

    public void onPause() {
        bank.onActivityPaused();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        bank.onActivityWindowFocusChanged(hasFocus);
    }

    public void destroy() {
        // The listener is removed before the coordinator is destroyed, so no event from its
        // shutdown reaches this screen; the monitor is closed last.
        bank.removeListener(this);
        bank.destroy();
        monitor.close();
    }

    /** Creates a copy in a route: provisioning, the bank flow for a work profile, or the backend. */
    void create(String packageName, SystemRoute route, boolean bankApp) {
        // A route without a profile has nothing to install into yet, so the user is offered to
        // create a clone space instead.
        if (route.profile == null) {
            confirmCreateSpace(bankApp);
            return;
        }
        // For a managed work profile, a bank app, or a profile that is paused or locked, the
        // coordinator takes over. For example, a non-bank app on an open work profile skips this
        // and goes straight to the backend.
        if (route.profile.kind == CloneProfile.Kind.MANAGED_WORK && (bankApp || route.pausedOrLocked)) {
            bank.startOrJoin(packageName, route.profile.userId);
            return;
        }
        // The backend call runs on the executor; the result is posted back because `showResult`
        // touches views.
        executor.execute(() -> {
            BackendResult result = controller().setCloned(route.profile, packageName, true);
            main.post(() -> showResult(result.message, result.success));
        });
    }

    void remove(String packageName, String label, SystemRoute route) {
        new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setTitle(R.string.dialog_remove_system_copy_title)
                .setMessage(activity.getString(R.string.dialog_remove_system_copy_message, label))
                .setPositiveButton(R.string.action_remove, (d, w) -> executor.execute(() -> {
                    // Runs only after the user confirms, on the executor, with its result shown on
                    // the main thread like `create`.
                    BackendResult result = controller().setCloned(route.profile, packageName, false);
                    main.post(() -> showResult(result.message, result.success));
                }))
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    void confirmCreateSpace(boolean bankApp) {
        new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setTitle(R.string.dialog_create_space_title)
                .setMessage(R.string.dialog_create_space_message)
                .setPositiveButton(R.string.action_create_clone_space, (d, w) -> {
                    // A true return means provisioning started and its answer arrives in
                    // `onActivityResult`. Otherwise the error is shown, and a second dialog offers
                    // an Android user only when secondary users are supported.
                    if (WorkProfileProvisioner.start(activity)) return;
                    show(activity.getString(R.string.error_profile_creation_not_allowed), false);
                    if (SecondaryUserProvisioner.isSupported(activity)) {
                        new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                                .setMessage(R.string.error_profile_creation_not_allowed)
                                .setPositiveButton(R.string.action_add_android_user_instead, (d2, w2) -> confirmAddUser(bankApp))
                                .setNegativeButton(R.string.action_cancel, null)
                                .show();
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    void confirmAddUser(boolean bankApp) {
        new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setTitle(R.string.dialog_add_android_user_title)
                .setMessage(R.string.dialog_add_android_user_message)
                .setPositiveButton(R.string.action_add_android_user, (d, w) -> {
                    // Set before either screen opens, so the later result is read against this
                    // choice.
                    addUserForBank = bankApp;
                    // Falls back to opening the users screen; the error appears only when both
                    // attempts fail.
                    if (!SecondaryUserProvisioner.start(activity) && !SecondaryUserProvisioner.openUsers(activity)) {
                        show(activity.getString(R.string.error_secondary_user_unavailable), false);
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /** The answers of the provisioning (4310) and add-user (4311) screens. */
    public void onActivityResult(int requestCode, int resultCode) {
        // Any provisioning result, including a cancel, only refreshes the screen; no message is
        // shown.
        if (requestCode == WorkProfileProvisioner.REQUEST_PROVISION_PROFILE) {
            onChanged.run();
            return;
        }
        if (requestCode != SecondaryUserProvisioner.REQUEST_CREATE_USER) return;
        // `RESULT_OK` picks the banking or plain success text from `addUserForBank`. Cancel and
        // the two `UserManager` failure codes have their own texts, and any other code falls back
        // to the generic unavailable error.
        int message = resultCode == Activity.RESULT_OK
                ? (addUserForBank ? R.string.message_secondary_user_banking_copy : R.string.message_secondary_user_created)
                : resultCode == Activity.RESULT_CANCELED ? R.string.error_secondary_user_cancelled
                : resultCode == UserManager.USER_CREATION_FAILED_NOT_PERMITTED ? R.string.error_secondary_user_not_permitted
                : resultCode == UserManager.USER_CREATION_FAILED_NO_MORE_USERS ? R.string.error_secondary_user_no_more
                : R.string.error_secondary_user_unavailable;
        show(activity.getString(message), resultCode == Activity.RESULT_OK);
    }

    private void showResult(CharSequence message, boolean success) {
        show(message, success);
        onChanged.run();
    }

    /** In the open sheet, else as a toast. */
    private void show(CharSequence message, boolean success) {
        if (sheet != null && sheet.isShowing()) sheet.showStatus(message, success);
        else Toast.makeText(app, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onEvent(BankCloneCoordinator.Event event) {
        // Every event is logged to diagnostics, including kinds that return below without showing
        // anything.
        SpaceDiagnostics.appendAsync(app, event.diagnosticLine());
        String text;
        boolean ok = true;
        switch (event.kind) {
            case STARTED:
            case ACTIVATION_DISPATCHED:
                text = activity.getString(R.string.message_bank_clone_activation_started);
                break;
            case JOINED:
            case RESUMED:
                text = activity.getString(R.string.message_bank_clone_continued);
                break;
            case SETTINGS_DISPATCHED:
                text = activity.getString(R.string.message_bank_clone_opening_work_settings);
                break;
            // The waiting text depends on the phase: after install dispatch the flow waits for the
            // install, otherwise it waits for Android to make the profile ready.
            case WAITING:
                text = activity.getString(event.phase == PendingBankCloneRequest.Phase.INSTALL_DISPATCHED
                        ? R.string.message_bank_clone_waiting_for_install : R.string.message_bank_clone_waiting_for_android);
                break;
            case INSTALL_DISPATCHED:
                // Prefers the coordinator's own message, which can carry the backend's text, over
                // the generic waiting text.
                text = event.message != null ? event.message : activity.getString(R.string.message_bank_clone_waiting_for_install);
                break;
            case SUCCESS:
                // Success in the install-dispatched phase means this flow created the copy; in any
                // other phase the copy already existed.
                text = activity.getString(event.phase == PendingBankCloneRequest.Phase.INSTALL_DISPATCHED
                        ? R.string.message_system_copy_created : R.string.message_bank_clone_already_created);
                onChanged.run();
                break;
            case CONFLICT:
                ok = false;
                text = activity.getString(R.string.error_bank_clone_other_request_active);
                break;
            case RETRYABLE_ERROR:
                ok = false;
                // Known retry reasons map to fixed texts; any other reason uses the event message,
                // or else chooses by `detail` between the activation-failed and activation-stalled
                // texts.
                switch (event.retryReason()) {
                    case REQUEST_NOT_SAVED:
                        text = activity.getString(R.string.error_bank_clone_request_not_saved);
                        break;
                    case INSTALL_UNCONFIRMED:
                        text = activity.getString(R.string.error_system_copy_install_unconfirmed);
                        break;
                    case DISPATCH_INTERRUPTED:
                        text = activity.getString(R.string.error_system_action_interrupted);
                        break;
                    default:
                        text = event.message != null ? event.message : activity.getString("activation_failed".equals(event.detail)
                                ? R.string.error_work_profile_activation_failed : R.string.error_work_profile_activation_stalled);
                }
                // Refreshes after a retryable error because routes or copies may have changed
                // before the failure.
                onChanged.run();
                break;
            // Other event kinds show nothing; they are only logged above.
            default:
                return;
        }
        // The sheet shows the status only when it belongs to the event's package; otherwise a
        // toast is used. The third argument is true for errors and for `WAITING`, so a waiting
        // event gives `ok` true and that flag true.
        if (sheet != null && sheet.isShowing() && sheet.packageName().equals(event.packageName)) {
            sheet.showBankStatus(text, ok, !ok || event.kind == BankCloneCoordinator.EventKind.WAITING, event.userId);
        } else {
            Toast.makeText(app, text, Toast.LENGTH_LONG).show();
        }
    }

    /** What the bank flow asks of Android, through the existing activator, routes and backend. */
    private final class Environment implements BankCloneCoordinator.Environment {
        @Override
        public BankCloneCoordinator.ActivationResult activate(String packageName, int userId) {
            // An unknown user id yields `FAILED` without calling the activator.
            CloneProfile profile = CloneProfile.find(app, userId);
            WorkProfileActivator.Outcome outcome = profile == null
                    ? WorkProfileActivator.Outcome.FAILED : WorkProfileActivator.activate(activity, profile);
            // Both request outcomes collapse to `REQUESTED`, since the coordinator then waits for
            // Android either way.
            switch (outcome) {
                case ALREADY_READY:
                    return BankCloneCoordinator.ActivationResult.ALREADY_READY;
                case REQUESTED_QUIET_MODE_OFF:
                case REQUESTED_PROFILE_UNLOCK:
                    return BankCloneCoordinator.ActivationResult.REQUESTED;
                case OPENED_USER_SETTINGS:
                    return BankCloneCoordinator.ActivationResult.SETTINGS_OPENED;
                default:
                    return BankCloneCoordinator.ActivationResult.FAILED;
            }
        }

        @Override
        public BankCloneCoordinator.Observation probe(String packageName, int userId,
                                                      PendingBankCloneRequest.Phase currentPhase) {
            // Checks in order: the profile is missing, then a visible copy, then whether the route
            // is manageable. A route that is not manageable reports `WAITING`, tagged
            // `paused_or_locked` or `closed`.
            SystemRoute route = SystemRoute.detectExistingUser(app, controller(), userId);
            if (route == null) {
                return new BankCloneCoordinator.Observation(BankCloneCoordinator.ProfileState.MISSING, "profile_missing");
            }
            if (route.probeCopy(app, packageName) == SystemRoute.CopyState.PRESENT) {
                return new BankCloneCoordinator.Observation(BankCloneCoordinator.ProfileState.COPY_EXISTS, "copy_visible");
            }
            return route.manageable
                    ? new BankCloneCoordinator.Observation(BankCloneCoordinator.ProfileState.READY, "profile_ready")
                    : new BankCloneCoordinator.Observation(BankCloneCoordinator.ProfileState.WAITING,
                    route.pausedOrLocked ? "paused_or_locked" : "closed");
        }

        @Override
        public BankCloneCoordinator.ActionResult openSettings(String packageName, int userId) {
            // Tries the managed-profile settings screen first. Any throwable from starting it,
            // such as a missing activity, falls back to the general system settings; a failure
            // there is reported with a user-visible message.
            try {
                activity.startActivity(new Intent(WorkProfileActivator.ACTION_MANAGED_PROFILE_SETTINGS));
                return BankCloneCoordinator.ActionResult.ok("managed_profile_settings");
            } catch (Throwable unavailable) {
                return WorkProfileActivator.openSystemSettings(activity) != WorkProfileActivator.Outcome.FAILED
                        ? BankCloneCoordinator.ActionResult.ok("system_settings")
                        : BankCloneCoordinator.ActionResult.failed(activity.getString(R.string.error_open_settings), "settings_unavailable");
            }
        }

        @Override
        public BankCloneCoordinator.ActionResult install(String packageName, int userId) {
            // Uses the same backend call as `create`, and maps its success flag and message into
            // the coordinator's result with the `install_dispatched` or `install_rejected` tag.
            BackendResult result = controller().setCloned(CloneProfile.find(app, userId), packageName, true);
            return result.success ? BankCloneCoordinator.ActionResult.ok(result.message, "install_dispatched")
                    : BankCloneCoordinator.ActionResult.failed(result.message, "install_rejected");
        }
    }
}

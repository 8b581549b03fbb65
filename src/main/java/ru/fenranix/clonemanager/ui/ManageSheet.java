/*
 * Builds the per-app dialog in code and fills it in two steps. load() gathers the instances, the
 * isolation verdict and one Slot per system route on the executor, then posts render() and
 * renderSystem() to the main handler. Every async result passes gone() before touching views,
 * since the activity or dialog may have closed by then. While the dialog shows it is attached to
 * SystemCopies, the bank flow and the OEM handoff controller, and the dismiss listener detaches
 * all three. Instance actions call the backend off the main thread and end by showing a status and
 * reloading.
 */
package ru.fenranix.clonemanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import ru.fenranix.clonemanager.CrashCause;
import ru.fenranix.clonemanager.R;
import ru.fenranix.clonemanager.SpaceDiagnostics;
import ru.fenranix.clonemanager.backend.BackendResult;
import ru.fenranix.clonemanager.backend.SystemRoute;
import ru.fenranix.clonemanager.backend.VirtualInstanceBackend;
import ru.fenranix.clonemanager.data.AppRepository;
import ru.fenranix.clonemanager.model.AppEntry;
import ru.fenranix.clonemanager.model.CloneProfile;
import ru.fenranix.clonemanager.model.VirtualInstance;
import ru.fenranix.clonemanager.policy.GuestPlatformIsolationPolicy;
import ru.fenranix.clonemanager.policy.SecondaryUserProvisioner;

/**
 * The per-app sheet: the app's virtual instances with their actions, its system copies with one
 * slot per route Android offers, and opening the original.
 * Work runs on the executor; results come back on the main handler and are dropped once the
 * sheet is closed.
 */
public final class ManageSheet implements InstanceLaunchWatcher.Callback {

    /** What the sheet asks of the screen that opened it. */
    public interface Host {
        /**
         * Called on the main thread with true before a create or delete and with false when its
         * result arrives, even if the sheet has closed.
         */
        void setBusy(String packageName, boolean busy);

        /**
         * Called after a create or delete finishes, whether or not the sheet is still showing.
         */
        void refreshRow(String packageName);

        /**
         * Offered from the launch-failed dialog only when the outcome asks for diagnostics.
         */
        void openDiagnostics();
    }

    private final Activity activity;
    private final AppEntry app;
    private final Host host;
    private final VirtualInstanceBackend backend;
    private final AppRepository repository;
    private final ExecutorService executor;
    private final Handler main;
    /**
     * When false, render() shows the no-engine message instead of instance cards.
     */
    private final boolean virtualReady;
    private final SystemCopies system;
    private final OemLaunchHandoffController handoff;
    /**
     * Held in a field so the very same listener object can be removed on dismiss.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener focus;
    /** User ids of instances whose launch is being watched. */
    private final Set<Integer> launching = new HashSet<>();

    /**
     * Null until show() builds it; gone() treats null as closed.
     */
    private AlertDialog dialog;
    private LinearLayout instances;
    private LinearLayout systemSection;
    /** The OEM handoff's panel: apart from systemSection, so a refresh of the routes keeps it. */
    private LinearLayout handoffPanel;
    private TextView status;
    private Button recheck;

    private ManageSheet(Activity activity, AppEntry app, Host host, VirtualInstanceBackend backend,
                        AppRepository repository, ExecutorService executor, Handler main, boolean virtualReady,
                        SystemCopies system) {
        this.activity = activity;
        this.app = app;
        this.host = host;
        this.backend = backend;
        this.repository = repository;
        this.executor = executor;
        this.main = main;
        this.virtualReady = virtualReady;
        this.system = system;
        this.focus = hasFocus -> system.bank().onDialogFocusChanged(hasFocus);
        // The controller's Ui maps onto this sheet: progress reuses the status line in the success
        // colour, and the unverified panel goes into handoffPanel.
        this.handoff = new OemLaunchHandoffController(activity, app, repository, main, new OemLaunchHandoffController.Ui() {
            @Override
            public boolean isShowing() {
                return ManageSheet.this.isShowing();
            }

            @Override
            public void showProgress(CharSequence message) {
                showStatus(message, true);
            }

            @Override
            public void showStatus(CharSequence message, boolean success) {
                ManageSheet.this.showStatus(message, success);
            }

            @Override
            public void showUnverifiedPanel(CharSequence title, CharSequence message, CharSequence actionText, Runnable action) {
                // Each call replaces whatever the panel showed before.
                handoffPanel.removeAllViews();
                TextView heading = Ui.sectionTitle(activity, title);
                heading.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 4));
                handoffPanel.addView(heading);
                handoffPanel.addView(Ui.body(activity, message));
                Button fallback = Ui.tonalButton(activity, actionText);
                fallback.setOnClickListener(v -> action.run());
                handoffPanel.addView(fallback, Ui.rowParams(activity, 40, 8));
            }
        });
    }

    /**
     * Builds and shows at once; the caller keeps the returned sheet to dismiss it or pass events
     * to it.
     */
    public static ManageSheet show(Activity activity, AppEntry app, Host host, VirtualInstanceBackend backend,
                                   AppRepository repository, ExecutorService executor, Handler main,
                                   boolean virtualReady, SystemCopies system) {
        ManageSheet sheet = new ManageSheet(activity, app, host, backend, repository, executor, main, virtualReady, system);
        sheet.show();
        return sheet;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    String packageName() {
        return app.packageName;
    }

    /** A bank-flow event; a failure or a wait offers the recheck, which joins the flow again. */
    void showBankStatus(CharSequence text, boolean success, boolean offerRecheck, int userId) {
        // The listener is replaced on every call, so the recheck always joins with the latest
        // userId. recheck exists only after show(), so this must not be called earlier.
        showStatus(text, success);
        recheck.setVisibility(offerRecheck ? View.VISIBLE : View.GONE);
        recheck.setOnClickListener(v -> system.bank().startOrJoin(app.packageName, userId));
    }

    private void show() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 18), Ui.dp(activity, 20), Ui.dp(activity, 18));
        root.addView(buildHeader());

        status = new TextView(activity);
        status.setTextSize(13);
        status.setVisibility(View.GONE);
        status.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 9), Ui.dp(activity, 12), Ui.dp(activity, 9));
        status.setBackgroundResource(R.drawable.card_instance);
        LinearLayout.LayoutParams statusParams = Ui.rowParams(activity, 0, 12);
        // The height given to rowParams is replaced with WRAP_CONTENT, so the status box grows
        // with its text.
        statusParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        root.addView(status, statusParams);
        recheck = Ui.tonalButton(activity, activity.getString(R.string.action_recheck_work_profile));
        recheck.setVisibility(View.GONE);
        root.addView(recheck, Ui.rowParams(activity, 40, 8));

        TextView embedded = Ui.sectionTitle(activity, activity.getString(R.string.header_embedded_instances));
        embedded.setPadding(0, Ui.dp(activity, 16), 0, Ui.dp(activity, 4));
        root.addView(embedded);
        instances = new LinearLayout(activity);
        instances.setOrientation(LinearLayout.VERTICAL);
        root.addView(instances);
        systemSection = new LinearLayout(activity);
        systemSection.setOrientation(LinearLayout.VERTICAL);
        root.addView(systemSection);
        handoffPanel = new LinearLayout(activity);
        handoffPanel.setOrientation(LinearLayout.VERTICAL);
        // Sections stack in this order: instances, system routes, handoff panel, then the
        // open-original button.
        root.addView(handoffPanel);

        Button original = Ui.tonalButton(activity, activity.getString(R.string.action_open_original));
        original.setOnClickListener(v -> openOriginal());
        root.addView(original, Ui.rowParams(activity, 44, 16));

        ScrollView scroll = new ScrollView(activity);
        scroll.setClipToPadding(false);
        scroll.addView(root);
        Ui.padForSystemBars(scroll, true, false);
        dialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog).setView(scroll).create();
        // Attaching and the first load wait until the dialog is showing, because load() and both
        // renders return early through gone() while it is not.
        dialog.setOnShowListener(d -> {
            Ui.sizeAsSheet(dialog);
            View decor = dialog.getWindow().getDecorView();
            system.attach(this);
            // The bank flow learns the current focus here; later changes come through the focus
            // listener.
            system.bank().onDialogAttached(decor.hasWindowFocus());
            decor.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
            handoff.attach(dialog.getWindow());
            load();
        });
        dialog.setOnDismissListener(d -> {
            // Removing a listener from a ViewTreeObserver that is no longer alive throws
            // IllegalStateException, hence the isAlive check.
            ViewTreeObserver observer = dialog.getWindow().getDecorView().getViewTreeObserver();
            if (observer.isAlive()) observer.removeOnWindowFocusChangeListener(focus);
            system.bank().onDialogDetached();
            handoff.detach();
            // The panel is emptied on dismiss, so the next time the dialog shows it starts without
            // an old handoff message.
            handoffPanel.removeAllViews();
            system.detach(this);
        });
        dialog.show();
    }

    private View buildHeader() {
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(activity);
        if (app.icon != null) icon.setImageDrawable(app.icon);
        else icon.setImageDrawable(activity.getPackageManager().getDefaultActivityIcon());
        header.addView(icon, new LinearLayout.LayoutParams(Ui.dp(activity, 40), Ui.dp(activity, 40)));

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(Ui.dp(activity, 12), 0, 0, 0);
        TextView title = new TextView(activity);
        title.setText(app.label);
        title.setTextSize(21);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Ui.color(activity, R.color.text_primary));
        text.addView(title);
        TextView subtitle = new TextView(activity);
        subtitle.setText(app.packageName);
        subtitle.setTextSize(12);
        subtitle.setTextColor(Ui.color(activity, R.color.text_secondary));
        subtitle.setMaxLines(1);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(subtitle);
        // Weight 1 gives the text block the remaining width and pushes the close button to the
        // end.
        header.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button close = Ui.iconButton(activity, R.drawable.ic_close, activity.getString(R.string.action_close));
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 36)));
        return header;
    }

    /**
     * True whenever results must be dropped: the activity is finishing or destroyed, the dialog
     * was never built, or it is no longer showing.
     */
    private boolean gone() {
        return activity.isFinishing() || activity.isDestroyed() || dialog == null || !dialog.isShowing();
    }

    /** One route of the system part, with what was found of the app's copy there. */
    private static final class Slot {
        final SystemRoute route;
        final SystemRoute.CopyState copy;
        /**
         * Looked up only for routes that have a profile; null otherwise.
         */
        final String alias;

        Slot(SystemRoute route, SystemRoute.CopyState copy, String alias) {
            this.route = route;
            this.copy = copy;
            this.alias = alias;
        }
    }

    /** Reads the instances, the isolation policy and the copies per route off the main thread. */
    public void load() {
        if (gone()) return;
        executor.execute(() -> {
            List<VirtualInstance> list = backend.list(app.packageName);
            // The same requiresPlatformIsolation flag blocks the embedded instances in render()
            // and switches renderSystem() to the banking texts and buttons.
            boolean bankApp = GuestPlatformIsolationPolicy.inspect(
                    activity.getPackageManager(), app.packageName).requiresPlatformIsolation;
            List<SystemRoute> routes = system.routes();
            List<Slot> slots = new ArrayList<>();
            for (SystemRoute route : routes) {
                slots.add(new Slot(route, route.probeCopy(activity, app.packageName),
                        route.profile == null ? null : system.controller().existingCopyAlias(route.profile, app.packageName)));
            }
            boolean canAddUser = SecondaryUserProvisioner.isSupported(activity);
            boolean canCreateUniversal = SystemRoute.canCreateAny(routes);
            // Both renders are posted in one runnable, so instances and routes refresh together;
            // each still checks gone() itself.
            main.post(() -> {
                render(list, bankApp);
                renderSystem(slots, bankApp, canAddUser, canCreateUniversal);
            });
        });
    }

    private void renderSystem(List<Slot> slots, boolean bankApp, boolean canAddUser, boolean canCreateUniversal) {
        if (gone()) return;
        systemSection.removeAllViews();
        TextView header = Ui.sectionTitle(activity, activity.getString(
                slots.size() > 1 ? R.string.header_system_copies : R.string.header_system_copy));
        header.setPadding(0, Ui.dp(activity, 16), 0, Ui.dp(activity, 4));
        systemSection.addView(header);
        if (bankApp) systemSection.addView(Ui.body(activity, activity.getString(R.string.message_banking_system_routes)));
        boolean anyCopy = false;
        Slot next = null;
        for (Slot slot : slots) {
            renderSlot(slot, slots.size() > 1, bankApp, canAddUser, canCreateUniversal);
            // next is the first route that can create and has no present copy. Routes [work:
            // PRESENT, clone: ABSENT and creatable] give anyCopy true and next = clone, which adds
            // the create-next-banking-copy button below.
            anyCopy |= slot.copy == SystemRoute.CopyState.PRESENT;
            if (next == null && slot.route.canCreate() && slot.copy != SystemRoute.CopyState.PRESENT) next = slot;
        }
        if (!bankApp) return;
        if (anyCopy && next != null) {
            Slot target = next;
            addSlotButton(Ui.filledButton(activity, activity.getString(R.string.action_create_next_banking_copy)),
                    v -> system.create(app.packageName, target.route, true));
        } else if (next == null) {
            systemSection.addView(Ui.body(activity, activity.getString(R.string.message_banking_system_capacity_reached)));
            if (canAddUser) {
                addSlotButton(Ui.tonalButton(activity, activity.getString(R.string.action_add_android_user)),
                        v -> system.confirmAddUser(true));
            }
        }
    }

    /** The texts and buttons of one route, by its state. */
    private void renderSlot(Slot slot, boolean several, boolean bankApp, boolean canAddUser, boolean canCreateUniversal) {
        SystemRoute route = slot.route;
        // An unavailable route shows no title, only an add-user button when that is supported.
        if (route.isUnavailable()) {
            if (canAddUser) {
                addSlotButton(Ui.tonalButton(activity, activity.getString(R.string.action_add_android_user)),
                        v -> system.confirmAddUser(bankApp));
            }
            return;
        }
        TextView title = new TextView(activity);
        title.setText(activity.getString(R.string.system_copy_slot_title, route.profile == null
                ? activity.getString(R.string.profile_new_clone_space) : route.profile.displayName));
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Ui.color(activity, R.color.text_primary));
        title.setPadding(0, Ui.dp(activity, 10), 0, 0);
        systemSection.addView(title);
        // A route without a profile stands for a clone space that does not exist yet, so its only
        // action is creating one.
        if (route.profile == null) {
            addSlotButton(Ui.filledButton(activity, activity.getString(R.string.action_create_clone_space)),
                    v -> system.confirmCreateSpace(bankApp));
            return;
        }
        CloneProfile.Kind kind = route.profile.kind;
        if (slot.copy == SystemRoute.CopyState.PRESENT) {
            if (kind == CloneProfile.Kind.OEM_CLONE) {
                addSlotText(slot.alias == null ? activity.getString(R.string.message_oem_system_copy_exists_picker)
                        : activity.getString(R.string.message_oem_system_copy_exists_picker_named, slot.alias));
                addSlotButton(Ui.filledButton(activity, slot.alias == null ? activity.getString(R.string.action_choose_oem_copy)
                        : activity.getString(R.string.action_choose_oem_copy_named, slot.alias)), v -> openOem(route, slot.alias));
            } else {
                // A present copy in a paused or locked work profile gets the paused text, but the
                // same open button.
                addSlotText(activity.getString(kind == CloneProfile.Kind.MANAGED_WORK && route.pausedOrLocked
                        ? R.string.message_work_profile_paused : R.string.message_system_copy_exists));
                addSlotButton(Ui.filledButton(activity, activity.getString(R.string.action_open_system_copy)), v -> {
                    if (!repository.launchCloneAttempt(app, route.profile).requestAccepted) {
                        showStatus(activity.getString(R.string.error_open_system_copy), false);
                    }
                });
            }
            // Removal is offered only on manageable routes, after the open action.
            if (route.manageable) {
                addSlotButton(Ui.dangerButton(activity, activity.getString(R.string.action_remove_system_copy)),
                        v -> system.remove(app.packageName, app.label, route));
            }
        } else if (route.manageable) {
            addSlotText(activity.getString(R.string.message_system_copy_create));
            addSlotButton(Ui.filledButton(activity, several
                            ? activity.getString(R.string.action_create_system_copy_in, route.profile.displayName)
                            : activity.getString(R.string.action_create_system_copy)),
                    v -> system.create(app.packageName, route, bankApp));
        } else if (kind == CloneProfile.Kind.MANAGED_WORK && route.pausedOrLocked) {
            addSlotText(activity.getString(R.string.message_work_profile_paused_create));
            addSlotButton(Ui.filledButton(activity, activity.getString(R.string.action_enable_and_create)),
                    v -> system.create(app.packageName, route, bankApp));
        } else if (kind == CloneProfile.Kind.SYSTEM_CLONE) {
            addSlotText(activity.getString(R.string.message_system_clone_read_only));
        } else if (kind == CloneProfile.Kind.PRIVATE_SPACE) {
            addSlotText(activity.getString(R.string.message_private_space_read_only));
        } else if (kind == CloneProfile.Kind.OEM_CLONE) {
            addSlotText(activity.getString(canCreateUniversal
                    ? R.string.message_oem_profile_closed_universal : R.string.message_oem_api_unavailable));
        } else {
            addSlotText(activity.getString(canCreateUniversal
                    ? R.string.message_system_profile_closed_universal : R.string.message_system_profile_closed));
        }
    }

    private void addSlotText(CharSequence text) {
        TextView body = Ui.body(activity, text);
        body.setTextSize(13);
        systemSection.addView(body);
    }

    private void addSlotButton(Button button, View.OnClickListener click) {
        button.setOnClickListener(click);
        systemSection.addView(button, Ui.rowParams(activity, 40, 8));
    }

    /** An OEM copy opens through the firmware's chooser, watched by the handoff controller. */
    private void openOem(SystemRoute route, String alias) {
        // Any earlier handoff panel is cleared before the new launch. The launch itself is passed
        // as a lambda, so the controller decides when it runs.
        handoffPanel.removeAllViews();
        handoff.launch(route.profile.userId, "oem-clone",
                alias == null ? activity.getString(R.string.message_oem_launch_request_accepted)
                        : activity.getString(R.string.message_oem_launch_request_accepted_named, alias),
                activity.getString(R.string.error_open_system_copy),
                () -> repository.launchCloneAttempt(app, route.profile));
    }

    private void render(List<VirtualInstance> list, boolean protectedBank) {
        if (gone()) return;
        instances.removeAllViews();
        // This check comes before virtualReady, so a bank app always sees the blocked message,
        // even when the engine is ready.
        if (protectedBank) {
            instances.addView(Ui.body(activity, activity.getString(R.string.message_embedded_blocked_protected_bank)));
            return;
        }
        if (!virtualReady) {
            instances.addView(Ui.body(activity, activity.getString(R.string.message_no_engine)));
            return;
        }
        // An empty list still gets the create button below the message.
        if (list.isEmpty()) {
            instances.addView(Ui.body(activity, activity.getString(R.string.summary_no_instances)));
        }
        for (VirtualInstance instance : list) {
            instances.addView(instanceCard(instance));
        }
        Button create = Ui.filledButton(activity, activity.getString(R.string.action_create_instance));
        create.setOnClickListener(v -> askName());
        instances.addView(create, Ui.rowParams(activity, 44, 12));
    }

    private View instanceCard(VirtualInstance instance) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12), Ui.dp(activity, 14), Ui.dp(activity, 12));
        card.setBackgroundResource(R.drawable.card_instance);

        TextView name = new TextView(activity);
        name.setText(instance.name);
        name.setTextSize(16);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setTextColor(Ui.color(activity, R.color.text_primary));
        card.addView(name);
        TextView state = new TextView(activity);
        state.setTextSize(12);
        state.setText(activity.getString(R.string.instance_user_hint, instance.userId) + " · "
                + activity.getString(instance.running ? R.string.instance_state_running : R.string.instance_state_ready));
        state.setTextColor(Ui.color(activity, instance.running ? R.color.state_success : R.color.text_secondary));
        card.addView(state);

        // Instances under watch render a disabled "launching" button, so a reload during the watch
        // keeps that state.
        boolean starting = launching.contains(instance.userId);
        Button launch = Ui.filledButton(activity, activity.getString(starting ? R.string.action_launching : R.string.action_launch));
        launch.setEnabled(!starting);
        // The button is passed along so the launch result can re-enable it and reset its text.
        launch.setOnClickListener(v -> launch(instance, launch));
        card.addView(launch, Ui.rowParams(activity, 40, 8));

        LinearLayout actions = new LinearLayout(activity);
        addAction(actions, Ui.tonalButton(activity, activity.getString(R.string.action_rename)), v -> rename(instance));
        addAction(actions, Ui.tonalButton(activity, activity.getString(R.string.action_permissions)),
                v -> InstancePermissionDialog.show(activity, instance, backend, executor, main));
        addAction(actions, Ui.tonalButton(activity, activity.getString(R.string.action_shortcut)), v -> shortcut(instance));
        card.addView(actions, Ui.rowParams(activity, 40, 8));
        LinearLayout destructive = new LinearLayout(activity);
        addAction(destructive, Ui.tonalButton(activity, activity.getString(R.string.action_clear_data)), v -> confirmClear(instance));
        addAction(destructive, Ui.dangerButton(activity, activity.getString(R.string.action_delete)), v -> confirmDelete(instance));
        card.addView(destructive, Ui.rowParams(activity, 40, 8));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dp(activity, 8);
        card.setLayoutParams(params);
        return card;
    }

    private void addAction(LinearLayout row, Button button, View.OnClickListener click) {
        // Equal weights give every button in the row the same width.
        Ui.compact(button).setOnClickListener(click);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.setMarginEnd(Ui.dp(activity, 6));
        row.addView(button, params);
    }

    void showStatus(CharSequence text, boolean success) {
        // Ignored before show() has built the view and for empty or null text, so a result without
        // a message leaves the previous status showing.
        if (status == null || TextUtils.isEmpty(text)) return;
        status.setText(text);
        status.setTextColor(Ui.color(activity, success ? R.color.state_success : R.color.state_error));
        status.setVisibility(View.VISIBLE);
    }

    private EditText nameField(CharSequence text, CharSequence hint) {
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setText(text);
        field.setHint(hint);
        field.setBackgroundResource(R.drawable.field_input);
        field.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10), Ui.dp(activity, 12), Ui.dp(activity, 10));
        return field;
    }

    private LinearLayout padded(View view) {
        LinearLayout frame = new LinearLayout(activity);
        frame.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 8), Ui.dp(activity, 20), 0);
        frame.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return frame;
    }

    private void askName() {
        EditText field = nameField("", activity.getString(R.string.instance_default_name_for, app.label));
        new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setTitle(R.string.dialog_instance_name_title)
                .setMessage(activity.getString(R.string.dialog_instance_name_message, app.label))
                .setView(padded(field))
                .setPositiveButton(R.string.action_create, (d, w) -> create(field.getText().toString()))
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /** A blank name lets the backend choose the default one. */
    private void create(String name) {
        // The busy flag is cleared and the row refreshed even after the sheet has gone; only the
        // status and the reload are skipped.
        host.setBusy(app.packageName, true);
        executor.execute(() -> {
            BackendResult result = backend.create(app.packageName, name);
            main.post(() -> {
                host.setBusy(app.packageName, false);
                host.refreshRow(app.packageName);
                if (gone()) return;
                showStatus(result.message, result.success);
                load();
            });
        });
    }

    private void launch(VirtualInstance instance, Button button) {
        button.setEnabled(false);
        button.setText(R.string.action_launching);
        executor.execute(() -> {
            BackendResult result = backend.launch(instance);
            main.post(() -> {
                if (gone()) return;
                showStatus(result.message, result.success);
                // On failure or a duplicate launch the button goes back to "launch" and no watcher
                // starts. Otherwise the userId is marked and InstanceLaunchWatcher reports to
                // onResult and later to onVigilResult.
                if (!result.success || result.duplicate) {
                    button.setEnabled(true);
                    button.setText(R.string.action_launch);
                    return;
                }
                launching.add(instance.userId);
                InstanceLaunchWatcher.watch(activity, backend, instance, main, executor, this);
            });
        });
    }

    @Override
    public void onResult(InstanceLaunchWatcher.Outcome outcome) {
        // Clears every watched instance, not only the one this outcome is about.
        launching.clear();
        if (outcome.success) {
            if (!gone()) {
                showStatus(outcome.message, true);
                load();
            }
            return;
        }
        // Runs even when the sheet is gone, because showLaunchFailed checks only the activity; the
        // failure dialog can therefore appear after the sheet has closed.
        showLaunchFailed(outcome);
        if (gone()) return;
        showStatus(outcome.message, false);
        load();
    }

    /** Arrives up to two minutes after a launch, possibly after the screen is gone. */
    @Override
    public void onVigilResult(InstanceLaunchWatcher.Outcome outcome) {
        if (gone()) {
            // Views may be gone, so the result goes to a toast on the application context.
            Toast.makeText(activity.getApplicationContext(), outcome.message, Toast.LENGTH_LONG).show();
            return;
        }
        showStatus(outcome.message, outcome.success);
        load();
    }

    private void showLaunchFailed(InstanceLaunchWatcher.Outcome outcome) {
        executor.execute(() -> {
            // The cause is read from the current runtime log off the main thread and may be null,
            // in which case only the message and the remedy are shown.
            String cause = CrashCause.userFacingFromRuntime(SpaceDiagnostics.readCurrent(activity), app.packageName);
            main.post(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                StringBuilder body = new StringBuilder(outcome.message);
                if (cause != null) body.append("\n\n").append(cause);
                body.append("\n\n").append(activity.getString(R.string.message_launch_failed_remedy));
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                        .setTitle(R.string.dialog_launch_failed_title)
                        .setMessage(body)
                        .setNegativeButton(R.string.action_close, null);
                if (outcome.offerDiagnostics) {
                    builder.setPositiveButton(R.string.action_open_diagnostics, (d, w) -> host.openDiagnostics());
                }
                builder.show();
            });
        });
    }

    private void rename(VirtualInstance instance) {
        EditText field = nameField(instance.name, instance.name);
        new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setTitle(R.string.dialog_rename_title)
                .setView(padded(field))
                .setPositiveButton(R.string.action_rename, (d, w) -> {
                    // The text is read when the button is pressed and passed as typed, even when
                    // blank.
                    String name = field.getText().toString();
                    executor.execute(() -> {
                        BackendResult result = backend.rename(instance, name);
                        if (result.success) {
                            // Pinned shortcuts are refreshed with a fresh list only after a
                            // successful rename, still on the executor.
                            InstanceShortcutHelper.updatePinned(activity, backend.list(app.packageName));
                        }
                        main.post(() -> finish(result));
                    });
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void confirmDelete(VirtualInstance instance) {
        new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setTitle(R.string.dialog_delete_title)
                .setMessage(activity.getString(R.string.dialog_delete_message, instance.name))
                .setPositiveButton(R.string.action_delete, (d, w) -> {
                    host.setBusy(app.packageName, true);
                    executor.execute(() -> {
                        BackendResult result = backend.delete(instance);
                        // The instance's shortcut is disabled only when the delete succeeded.
                        if (result.success) InstanceShortcutHelper.disable(activity, instance);
                        main.post(() -> {
                            host.setBusy(app.packageName, false);
                            host.refreshRow(app.packageName);
                            finish(result);
                        });
                    });
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void confirmClear(VirtualInstance instance) {
        new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setTitle(R.string.dialog_clear_title)
                .setMessage(activity.getString(R.string.dialog_clear_message, instance.name))
                .setPositiveButton(R.string.action_clear_data, (d, w) -> executor.execute(() -> {
                    BackendResult result = backend.clearData(instance);
                    main.post(() -> finish(result));
                }))
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /**
     * The common ending of rename, delete and clear: status and reload, only while the sheet still
     * shows.
     */
    private void finish(BackendResult result) {
        if (gone()) return;
        showStatus(result.message, result.success);
        load();
    }

    private void shortcut(VirtualInstance instance) {
        InstanceShortcutHelper.request(activity, instance, main, executor, outcome -> {
            // A success, or a failure that offers no settings, only updates the status. Otherwise
            // a dialog offers to open the app's settings.
            if (outcome.success || !outcome.offerSettings) {
                showStatus(outcome.message, outcome.success);
                return;
            }
            new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                    .setTitle(R.string.dialog_shortcut_blocked_title)
                    .setMessage(outcome.message)
                    .setPositiveButton(R.string.action_open_settings, (d, w) -> {
                        if (!InstanceShortcutHelper.openAppSettings(activity)) {
                            showStatus(activity.getString(R.string.error_open_settings), false);
                        }
                    })
                    .setNegativeButton(R.string.action_close, null)
                    .show();
        });
    }

    private void openOriginal() {
        // Runs on the main thread, and the result tells only whether the launch request was
        // accepted.
        AppRepository.LaunchAttempt attempt = repository.launchOriginalAttempt(app);
        showStatus(activity.getString(attempt.requestAccepted
                ? R.string.message_original_launch_request_accepted : R.string.error_open_original), attempt.requestAccepted);
    }
}

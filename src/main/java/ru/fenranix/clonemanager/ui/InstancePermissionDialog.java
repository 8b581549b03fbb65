/*
 * Builds a scrollable dialog that lists one virtual instance's permissions and lets the user
 * switch each one between the host, allow and deny modes. show() assembles a header, an
 * explanation, a hidden status box, a spinner and an empty content column. Once the dialog is on
 * screen, load() fetches the list on the executor, and render() rebuilds the rows through the main
 * handler. A mode change goes through apply(), or through allow() when the host must first obtain
 * the permission. Both paths end by showing any status message and calling load() again, so the
 * rows show what the backend reports after the change.
 */
package ru.fenranix.clonemanager.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;

import ru.fenranix.clonemanager.HostPermissionBridgeActivity;
import ru.fenranix.clonemanager.R;
import ru.fenranix.clonemanager.backend.BackendResult;
import ru.fenranix.clonemanager.backend.VirtualInstanceBackend;
import ru.fenranix.clonemanager.model.InstancePermission;
import ru.fenranix.clonemanager.model.VirtualInstance;

/**
 * Dialog for viewing and changing the permission modes of a virtual instance.
 * Each permission can follow the host, be allowed or be denied.
 */
public final class InstancePermissionDialog {
    private final Activity activity;
    private final VirtualInstance instance;
    private final VirtualInstanceBackend backend;
    /**
     * Backend calls run on the executor, and their results come back through the main handler,
     * where all view changes are made.
     */
    private final ExecutorService executor;
    private final Handler main;

    /**
     * Assigned in show(); load() and render() check that it is still showing, so work that
     * finishes after dismissal leaves the views alone.
     */
    private AlertDialog dialog;
    /**
     * Created once in show() and reused on every reload; loading and content are toggled so that
     * only one of them is visible at a time.
     */
    private ProgressBar loading;
    private LinearLayout content;
    /**
     * Stays GONE until showStatus() gets non-empty text, then keeps showing the last message.
     */
    private TextView status;

    private InstancePermissionDialog(Activity activity,
                                     VirtualInstance instance,
                                     VirtualInstanceBackend backend,
                                     ExecutorService executor,
                                     Handler main) {
        this.activity = activity;
        this.instance = instance;
        this.backend = backend;
        this.executor = executor;
        this.main = main;
    }

    /**
     * Each call builds a new instance with its own views, so repeated calls produce independent
     * dialogs.
     */
    public static void show(Activity activity,
                            VirtualInstance instance,
                            VirtualInstanceBackend backend,
                            ExecutorService executor,
                            Handler main) {
        new InstancePermissionDialog(activity, instance, backend, executor, main).show();
    }

    private void show() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 18),
                Ui.dp(activity, 20), Ui.dp(activity, 18));

        root.addView(buildHeader());

        TextView explanation =
                Ui.body(activity, activity.getString(R.string.permissions_explanation, instance.name));
        explanation.setTextSize(13);
        explanation.setTextColor(Ui.color(activity, R.color.text_secondary));
        explanation.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 4));
        root.addView(explanation);

        status = new TextView(activity);
        status.setTextSize(13);
        status.setVisibility(View.GONE);
        status.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 9),
                Ui.dp(activity, 12), Ui.dp(activity, 9));
        status.setBackgroundResource(R.drawable.card_instance);
        // The height set by Ui.rowParams is replaced with WRAP_CONTENT so the status box grows
        // with its message.
        LinearLayout.LayoutParams statusParams = Ui.rowParams(activity, 0, 12);
        statusParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        root.addView(status, statusParams);

        loading = new ProgressBar(activity);
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(
                Ui.dp(activity, 36), Ui.dp(activity, 36));
        loadingParams.gravity = Gravity.CENTER_HORIZONTAL;
        loadingParams.topMargin = Ui.dp(activity, 24);
        loadingParams.bottomMargin = Ui.dp(activity, 24);
        root.addView(loading, loadingParams);

        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, Ui.dp(activity, 12), 0, 0);
        root.addView(content);

        // The whole column, header included, scrolls as one view, so a long permission list stays
        // reachable.
        ScrollView scroll = new ScrollView(activity);
        scroll.setClipToPadding(false);
        scroll.addView(root);
        Ui.padForSystemBars(scroll, true, false);

        dialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setView(scroll)
                .create();
        // Loading waits for the show event because load() returns early unless the dialog is
        // already showing; calling it before dialog.show() would leave the spinner running with no
        // content.
        dialog.setOnShowListener(d -> {
            Ui.sizeAsSheet(dialog);
            load();
        });
        dialog.show();
    }

    private View buildHeader() {
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(activity);
        title.setText(R.string.action_permissions);
        title.setTextSize(21);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setTextColor(Ui.color(activity, R.color.text_primary));
        text.addView(title);

        TextView subtitle = new TextView(activity);
        subtitle.setText(instance.name);
        subtitle.setTextSize(12);
        subtitle.setTextColor(Ui.color(activity, R.color.text_secondary));
        subtitle.setMaxLines(1);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(subtitle);
        // Zero width with weight 1 gives the title block all the space the close button does not
        // use.
        header.addView(text, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button close = Ui.iconButton(activity, R.drawable.ic_close, activity.getString(R.string.action_close));
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 36)));
        return header;
    }

    private void load() {
        if (dialog == null || !dialog.isShowing()) return;
        loading.setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);
        // backend.permissions runs off the main thread, and its list is handed to render() through
        // the main handler.
        executor.execute(() -> {
            List<InstancePermission> permissions = backend.permissions(instance);
            main.post(() -> render(permissions));
        });
    }

    private void render(List<InstancePermission> permissions) {
        // A result can arrive after the activity finishes or the dialog closes; in that case
        // nothing is drawn.
        if (activity.isFinishing() || dialog == null || !dialog.isShowing()) return;
        loading.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
        // Rows from the previous load are removed so that a reload after a mode change does not
        // duplicate them.
        content.removeAllViews();
        if (permissions.isEmpty()) {
            TextView empty = Ui.body(activity, activity.getString(R.string.permissions_empty));
            empty.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 8));
            content.addView(empty);
            return;
        }
        for (InstancePermission permission : permissions) {
            content.addView(permissionRow(permission));
        }
    }

    private View permissionRow(InstancePermission permission) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12),
                Ui.dp(activity, 14), Ui.dp(activity, 12));
        row.setBackgroundResource(R.drawable.card_instance);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, Ui.dp(activity, 10));
        row.setLayoutParams(params);

        TextView title = new TextView(activity);
        title.setText(permission.label);
        title.setTextSize(16);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setTextColor(Ui.color(activity, R.color.text_primary));
        row.addView(title);

        TextView key = new TextView(activity);
        key.setText(permission.permissionName);
        key.setTextSize(10);
        key.setTextColor(Ui.color(activity, R.color.text_secondary));
        key.setMaxLines(1);
        // A middle ellipsis keeps both the start and the end of a long permission name visible.
        key.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        row.addView(key);

        TextView mode = new TextView(activity);
        mode.setText(permission.modeLabelRes());
        mode.setTextSize(12);
        mode.setTextColor(modeColor(permission));
        mode.setPadding(0, Ui.dp(activity, 4), 0, 0);
        row.addView(mode);

        // Modes: 0 follows the host, 1 allows, 2 denies.
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.addView(modeButton(permission, 0,
                activity.getString(R.string.permission_mode_host),
                () -> apply(permission, 0)), modeParams());

        // Allow goes through allow() instead of apply() so that the host permission can be
        // requested first when it is missing.
        Button allow = modeButton(permission, 1,
                activity.getString(R.string.permission_mode_allow),
                () -> allow(permission));
        // Allow can only be chosen when hostDeclared is true; otherwise the button is disabled and
        // the warning added below explains why.
        allow.setEnabled(permission.hostDeclared);
        actions.addView(allow, modeParams());
        actions.addView(modeButton(permission, 2,
                activity.getString(R.string.permission_mode_deny),
                () -> apply(permission, 2)), modeParams());
        row.addView(actions, Ui.rowParams(activity, 40, 10));
        if (!permission.hostDeclared) {
            TextView warning = new TextView(activity);
            warning.setText(R.string.permission_allow_unavailable);
            warning.setTextSize(11);
            warning.setTextColor(Ui.color(activity, R.color.state_error));
            warning.setPadding(0, Ui.dp(activity, 6), 0, 0);
            row.addView(warning);
        }
        return row;
    }

    private Button modeButton(InstancePermission permission, int modeValue, String text,
                              Runnable action) {
        // The button of the current mode is highlighted and takes no clicks.
        boolean selected = permission.mode == modeValue;
        // A selected deny button gets the danger style, any other selected button the filled
        // style, and unselected buttons the tonal style; for example, mode 2 with modeValue 2
        // yields a danger button with no click listener.
        Button button = selected
                ? (modeValue == 2
                    ? Ui.dangerButton(activity, text)
                    : Ui.filledButton(activity, text))
                : Ui.tonalButton(activity, text);
        button.setTextSize(12);
        button.setOnClickListener(selected ? null : v -> action.run());
        return button;
    }

    /**
     * Each button gets its own params object; width 0 with weight 1 splits the row equally among
     * the three buttons, with 3 dp margins on each side.
     */
    private LinearLayout.LayoutParams modeParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(Ui.dp(activity, 3), 0, Ui.dp(activity, 3), 0);
        return params;
    }

    private void allow(InstancePermission permission) {
        // When the host already holds the permission, allow mode 1 is written directly through
        // apply().
        if (permission.hostGranted) {
            apply(permission, 1);
            return;
        }
        // The host does not hold the permission yet, so it is requested through the bridge
        // activity first; the list is reloaded once the result arrives.
        ResultReceiver refresh = new ResultReceiver(main) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                String message = resultData == null ? null : resultData.getString("message");
                if (message != null && !message.trim().isEmpty()) {
                    // Result code 1 is shown in the success color and any other code in the error
                    // color.
                    showStatus(message, resultCode == 1);
                }
                // The list reloads whether or not a message came back, so the rows reflect the
                // backend's current state.
                load();
            }
        };
        activity.startActivity(HostPermissionBridgeActivity.intent(
                activity, instance, permission.permissionName, refresh));
    }

    private void apply(InstancePermission permission, int mode) {
        // The rows are hidden at once, so no further mode button can be pressed while the backend
        // call runs; load() later brings the content back.
        loading.setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);
        executor.execute(() -> {
            BackendResult result = backend.setPermission(instance, permission.permissionName, mode);
            main.post(() -> {
                // An empty backend message leaves the previous status text in place, because
                // showStatus() ignores it.
                showStatus(result.message, result.success);
                load();
            });
        });
    }

    private void showStatus(CharSequence text, boolean success) {
        // status is null until show() creates it; empty text is ignored, so an earlier message is
        // kept.
        if (status == null || TextUtils.isEmpty(text)) return;
        status.setText(text);
        status.setTextColor(Ui.color(activity, success
                ? R.color.state_success : R.color.state_error));
        status.setVisibility(View.VISIBLE);
    }

    /**
     * Deny always uses the error color, and allow uses the success color only when the host
     * actually holds the permission; for example, mode 1 with hostGranted false falls through to
     * the secondary color, as mode 0 always does.
     */
    private int modeColor(InstancePermission permission) {
        if (permission.mode == 2) {
            return Ui.color(activity, R.color.state_error);
        }
        if (permission.mode == 1 && permission.hostGranted) {
            return Ui.color(activity, R.color.state_success);
        }
        return Ui.color(activity, R.color.text_secondary);
    }
}

package ru.fenranix.clonemanager;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ru.fenranix.clonemanager.ui.Ui;

/** The diagnostics report in its six sections, to read, copy or send. */
public final class DiagnosticsActivity extends Activity {
    /** Sections longer than this many lines start collapsed. */
    private static final int COLLAPSED_LINES = 12;

    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout sections;
    private TextView status;
    private Button copy;
    private Button send;
    private String report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 16));
        TextView title = new TextView(this);
        title.setText(R.string.title_diagnostics);
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Ui.color(this, R.color.text_primary));
        root.addView(title);

        LinearLayout buttons = new LinearLayout(this);
        copy = Ui.tonalButton(this, getString(R.string.action_copy_report));
        copy.setOnClickListener(v -> copyReport());
        send = Ui.filledButton(this, getString(R.string.action_send_report));
        send.setOnClickListener(v -> sendReport());
        copy.setEnabled(false);
        send.setEnabled(false);
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        half.setMarginEnd(Ui.dp(this, 8));
        buttons.addView(copy, half);
        buttons.addView(send, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        root.addView(buttons, Ui.rowParams(this, 44, 12));

        status = Ui.body(this, "");
        status.setTextSize(13);
        status.setPadding(0, Ui.dp(this, 8), 0, 0);
        root.addView(status);

        sections = new LinearLayout(this);
        sections.setOrientation(LinearLayout.VERTICAL);
        sections.addView(new ProgressBar(this));
        root.addView(sections);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        Ui.padForSystemBars(scroll, true, true);
        setContentView(scroll);

        MainActivity.EXEC.execute(() -> {
            String raw = DiagnosticsUploader.buildReport(this);
            DiagnosticsReportPresenter.Presentation presentation = DiagnosticsReportPresenter.present(raw);
            String id = DiagnosticsIncident.describe(raw).eventId;
            int state = DiagnosticsUploader.wasSentAutomatically(this, id) ? R.string.message_report_auto_sent
                    : DiagnosticsUploader.isSent(this, id) ? R.string.message_report_already_sent
                    : DiagnosticsUploader.isPending(this, id) ? R.string.message_report_auto_pending : 0;
            main.post(() -> show(raw, presentation, state));
        });
    }

    /** sendState: the message for a report sent or pending, or 0. */
    private void show(String raw, DiagnosticsReportPresenter.Presentation presentation, int sendState) {
        if (isDestroyed()) return;
        report = raw;
        sections.removeAllViews();
        addSection(R.string.diagnostics_section_summary, presentation.summary);
        addSection(R.string.diagnostics_section_root_cause, presentation.rootCause);
        addSection(R.string.diagnostics_section_current_launch, presentation.currentLaunch);
        addSection(R.string.diagnostics_section_system_compatibility, presentation.systemCompatibility);
        addSection(R.string.diagnostics_section_advanced, presentation.advancedEvidence);
        addSection(R.string.diagnostics_section_raw, presentation.raw);
        copy.setEnabled(true);
        if (sendState == R.string.message_report_auto_pending || sendState == 0) {
            send.setEnabled(true);
            if (sendState != 0) status.setText(sendState);
        } else {
            markSent(sendState);
        }
    }

    private void addSection(int heading, String text) {
        TextView title = Ui.sectionTitle(this, getString(heading));
        title.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 4));
        sections.addView(title);
        TextView body = Ui.body(this, text);
        body.setTypeface(Typeface.MONOSPACE);
        body.setTextSize(12);
        body.setTextIsSelectable(true);
        sections.addView(body);
        if (text.split("\n").length > COLLAPSED_LINES) {
            body.setMaxLines(COLLAPSED_LINES);
            Button toggle = Ui.compact(Ui.tonalButton(this, getString(R.string.diagnostics_expand)));
            toggle.setOnClickListener(v -> {
                boolean collapsed = body.getMaxLines() == COLLAPSED_LINES;
                body.setMaxLines(collapsed ? Integer.MAX_VALUE : COLLAPSED_LINES);
                toggle.setText(collapsed ? R.string.diagnostics_collapse : R.string.diagnostics_expand);
            });
            sections.addView(toggle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 36)));
        }
    }

    private void copyReport() {
        try {
            getSystemService(ClipboardManager.class).setPrimaryClip(
                    ClipData.newPlainText(getString(R.string.title_diagnostics), report));
            Toast.makeText(this, R.string.message_report_copied, Toast.LENGTH_SHORT).show();
        } catch (RuntimeException tooLarge) {
            status.setText(tooLarge.getClass().getSimpleName());
        }
    }

    private void sendReport() {
        send.setEnabled(false);
        status.setText(R.string.message_report_sending);
        String raw = report;
        MainActivity.EXEC.execute(() -> {
            DiagnosticsUploader.Result result = DiagnosticsUploader.send(this, raw);
            main.post(() -> {
                if (isDestroyed()) return;
                if (result == DiagnosticsUploader.Result.FAILED) {
                    send.setEnabled(true);
                    status.setText(R.string.message_report_send_failed);
                } else {
                    markSent(result == DiagnosticsUploader.Result.SENT
                            ? R.string.message_report_sent : R.string.message_report_already_sent);
                }
            });
        });
    }

    private void markSent(int message) {
        status.setText(message);
        send.setText(R.string.action_report_already_sent);
        send.setEnabled(false);
    }
}

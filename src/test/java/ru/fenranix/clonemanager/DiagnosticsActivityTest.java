/*
 * Tests the diagnostics screen against a session log that records one failed launch of a guest
 * package. The @Before writes that session: a launch-tagged request line, an untagged crash line
 * carrying a Java exception, and a launch-tagged verdict line. open() then builds
 * DiagnosticsActivity and waits until its copy button is enabled. The tests check the root cause
 * it shows, the text it copies to the clipboard, and sending the report to a local ReportServer.
 * Sending is checked both with and without an endpoint stored in the uploader's preferences.
 */
package ru.fenranix.clonemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void failedLaunch() {
        app = RuntimeEnvironment.getApplication();
        SpaceDiagnostics.beginSession(app);
        SpaceDiagnostics.Launch launch = SpaceDiagnostics.beginLaunch(app, "com.example.bank", 2);
        // The guest process is this one, so its crash line carries the launch's guest pid.
        int guestPid = android.os.Process.myPid();
        SpaceDiagnostics.append(app, launch, guestPid, "launch requested");
        // This line is appended without the launch or a pid, unlike the other two, so it is the
        // only untagged line in the session. Its exception type and message are what the screen
        // must show as the root cause.
        SpaceDiagnostics.append(app, "guest crash package=com.example.bank process=com.example.bank user=2 uncaught thread=main "
                + "java.lang.IllegalStateException: no token\n\tat com.example.bank.Login.start(Login.java:10)");
        SpaceDiagnostics.append(app, launch, guestPid, "route verdict=started-then-died");
    }

    private View open() {
        View root = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get().getWindow().getDecorView();
        // Returns only once the copy button is enabled, so no test clicks it while it is still
        // disabled.
        Screens.settle(() -> Screens.withText(root, app.getString(R.string.action_copy_report)).isEnabled());
        return root;
    }

    @Test
    public void theRootCauseFromTheSessionLogIsShownAndTheRawReportCopied() {
        // The platform gives the exit's resident set size in kilobytes.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder
                .newBuilder().setProcessName("com.example.bank").setPid(4321).setReason(ApplicationExitInfo.REASON_CRASH).setRss(204800).build());
        // The exit info added above is for the same process name as the launch. Its RSS is
        // expected in the copied report.
        View root = open();
        // The shown root cause is the crash line's exception class and message with a "Java: "
        // prefix.
        assertTrue(Screens.shows(root, "Java: java.lang.IllegalStateException: no token"));
        Screens.withText(root, app.getString(R.string.action_copy_report)).performClick();
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text is the raw report: it has a CRASH CAUSE section whose primary kind is
        // java, and it still holds the original crash line.
        assertTrue(copied.contains("== CRASH CAUSE ==\nprimary=java"));
        assertTrue(copied.contains("guest crash package=com.example.bank"));
        // The value 204800 appears unscaled with a KiB suffix, which matches the kilobyte unit the
        // platform reports.
        assertTrue(copied.contains("rss=204800KiB"));

        // Another process whose pid starts with the launch's pid is not the launch's crash.
        String report = "== LAUNCH CORRELATION ==\nlaunch=7 package=com.example.bank user=2 pid=123\n\n== RUNTIME LOG ==\n"
                + "pid=1234 guest crash package=com.example.other uncaught thread=main java.lang.OutOfMemoryError\n"
                + "pid=123 guest crash package=com.example.bank uncaught thread=main java.lang.IllegalStateException: no token\n";
        // The unrelated OutOfMemoryError comes first and its "pid=1234" begins with the launch's
        // "123". The presenter must match the whole pid, skip that line and pick the second one.
        assertEquals("Java: java.lang.IllegalStateException: no token", DiagnosticsReportPresenter.present(report).rootCause);
    }

    @Test
    public void aReportIsSentOnceThenReportedAsAlreadySent() throws Exception {
        // The server keeps what it receives under a temporary folder and is closed by
        // try-with-resources even if an assertion fails.
        try (ReportServer server = new ReportServer(0, folder.newFolder("reports"))) {
            // commit() writes synchronously, so the endpoint is stored before the activity is
            // built and reads it.
            app.getSharedPreferences(DiagnosticsUploader.PREFS, Context.MODE_PRIVATE).edit()
                    .putString(DiagnosticsUploader.PREF_ENDPOINT, server.endpoint()).commit();
            View root = open();
            Button send = (Button) Screens.withText(root, app.getString(R.string.action_send_report));
            send.performClick();
            Screens.settle(() -> Screens.shows(root, app.getString(R.string.message_report_sent)));
            assertEquals(1, server.received());
            // After a successful send, the button is relabelled and disabled.
            assertEquals(app.getString(R.string.action_report_already_sent), send.getText().toString());
            assertFalse(send.isEnabled());

            // performClick calls the click listener even on a disabled view. This click therefore
            // reaches the handler, which must answer "already sent" without uploading, so the
            // count stays at 1.
            send.performClick();
            Screens.settle(() -> Screens.shows(root, app.getString(R.string.message_report_already_sent)));
            assertEquals(1, server.received());
        }
    }

    @Test
    public void withoutAnEndpointTheSendFails() {
        // No endpoint is stored in this test, so the send cannot reach anywhere. The failure
        // message appears and the button stays enabled, unlike after a success.
        View root = open();
        Button send = (Button) Screens.withText(root, app.getString(R.string.action_send_report));
        send.performClick();
        Screens.settle(() -> Screens.shows(root, app.getString(R.string.message_report_send_failed)));
        assertNotNull(send);
        assertTrue(send.isEnabled());
    }
}

package ru.fenranix.clonemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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
        SpaceDiagnostics.append(app, "guest crash package=com.example.bank process=com.example.bank user=2 uncaught thread=main "
                + "java.lang.IllegalStateException: no token\n\tat com.example.bank.Login.start(Login.java:10)");
        SpaceDiagnostics.append(app, launch, guestPid, "route verdict=started-then-died");
    }

    private View open() {
        View root = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get().getWindow().getDecorView();
        Screens.settle(() -> Screens.withText(root, app.getString(R.string.action_copy_report)).isEnabled());
        return root;
    }

    @Test
    public void theRootCauseFromTheSessionLogIsShownAndTheRawReportCopied() {
        View root = open();
        assertTrue(Screens.shows(root, "Java: java.lang.IllegalStateException: no token"));
        Screens.withText(root, app.getString(R.string.action_copy_report)).performClick();
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("== CRASH CAUSE ==\nprimary=java"));
        assertTrue(copied.contains("guest crash package=com.example.bank"));
    }

    @Test
    public void aReportIsSentOnceThenReportedAsAlreadySent() throws Exception {
        try (ReportServer server = new ReportServer(0, folder.newFolder("reports"))) {
            app.getSharedPreferences(DiagnosticsUploader.PREFS, Context.MODE_PRIVATE).edit()
                    .putString(DiagnosticsUploader.PREF_ENDPOINT, server.endpoint()).commit();
            View root = open();
            Button send = (Button) Screens.withText(root, app.getString(R.string.action_send_report));
            send.performClick();
            Screens.settle(() -> Screens.shows(root, app.getString(R.string.message_report_sent)));
            assertEquals(1, server.received());
            assertEquals(app.getString(R.string.action_report_already_sent), send.getText().toString());
            assertFalse(send.isEnabled());

            send.performClick();
            Screens.settle(() -> Screens.shows(root, app.getString(R.string.message_report_already_sent)));
            assertEquals(1, server.received());
        }
    }

    @Test
    public void withoutAnEndpointTheSendFails() {
        View root = open();
        Button send = (Button) Screens.withText(root, app.getString(R.string.action_send_report));
        send.performClick();
        Screens.settle(() -> Screens.shows(root, app.getString(R.string.message_report_send_failed)));
        assertNotNull(send);
        assertTrue(send.isEnabled());
    }
}

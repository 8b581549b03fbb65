/*
 * Covers the path from a guest crash to an uploaded report. GuestCrashRecorder, installed as the
 * default uncaught-exception handler, turns a crash into a LaunchFailureSignal file and
 * session-log lines. DiagnosticsUploader.buildReport, DiagnosticsReportPresenter and CrashCause
 * must each read the crash back from those lines. The second test follows one incident, keyed by
 * DiagnosticsIncident's eventId, from pending (no endpoint) to sent, then checks that a repeat
 * send is refused. waitFor polls for results that the automatic send produces later.
 */
package ru.fenranix.clonemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsUploaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aGuestCrashIsRecordedAndReadBackFromTheReport() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SpaceDiagnostics.beginSession(context);
        // The default handler is shared by the whole JVM. It is saved, cleared so the handler
        // fetched below is the one install set, and restored in finally so later tests keep the
        // runner's handler.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            GuestCrashRecorder.install(context, "com.example.bank", "com.example.bank", 4);
            // The handler is called directly with a thread that was never started, so the crash is
            // recorded without any thread actually dying.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
                    new Thread("main"), new IllegalStateException("no token"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Exactly one file with the signal prefix means this one crash wrote one signal, naming
        // the crashed package.
        File[] signals = context.getFilesDir().listFiles((dir, name) -> name.startsWith(LaunchFailureSignal.FILE_PREFIX));
        assertEquals(1, signals.length);
        assertEquals("com.example.bank", LaunchFailureSignal.read(signals[0]).packageName);

        String report = DiagnosticsUploader.buildReport(context);
        // The report must end with the session history. Both sides are trimmed so trailing
        // newlines cannot break the comparison.
        assertTrue(report.trim().endsWith(SpaceDiagnostics.readHistory(context).trim()));
        assertTrue(DiagnosticsReportPresenter.present(report).rootCause,
                DiagnosticsReportPresenter.present(report).rootCause.startsWith("Java: java.lang.IllegalStateException: no token"));
        // With an empty logcat, the current session log alone must yield both the package and the
        // exception.
        CrashCause.Summary cause = CrashCause.analyse(SpaceDiagnostics.readCurrent(context), "");
        assertEquals("com.example.bank", cause.packageName);
        assertTrue(cause.rootException.contains("IllegalStateException"));

        // A logcat crash without its Process: line keeps the guest's pid and its backtrace.
        CrashCause.Summary noPidLine = CrashCause.analyse("launch=1 guestPid=4321 launch requested\n",
                "FATAL EXCEPTION: main\njava.lang.IllegalStateException: boom\n"
                        + "pid: 4321, tid: 4321, name: main\nbacktrace:\n#00 pc 00001234 /system/lib64/libc.so\n");
        // The pid 4321 is recovered although no "Process:" line names it; it appears in the
        // session line and in the logcat "pid:" line.
        assertEquals(4321, noPidLine.pid);
        // The description must keep the native backtrace frame, not just the Java exception line.
        assertTrue(noPidLine.describe(), noPidLine.describe().contains("#00 pc 00001234"));
    }

    @Test
    public void anIncidentIsSentOnceAndStaysPendingWithoutAnEndpoint() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SpaceDiagnostics.beginSession(context);
        // The id is taken from a report built now, and the checks below expect the automatic send
        // to file the same session under the same id.
        String eventId = DiagnosticsIncident.describe(DiagnosticsUploader.buildReport(context)).eventId;

        // No endpoint is stored yet, so the incident can only be kept pending, and it must not
        // count as sent.
        DiagnosticsUploader.sendAutomatically(context, "launch-never-started");
        waitFor(() -> DiagnosticsUploader.isPending(context, eventId));
        assertFalse(DiagnosticsUploader.isSent(context, eventId));

        try (ReportServer server = new ReportServer(0, folder.newFolder("reports"))) {
            context.getSharedPreferences(DiagnosticsUploader.PREFS, Context.MODE_PRIVATE).edit()
                    .putString(DiagnosticsUploader.PREF_ENDPOINT, server.endpoint()).commit();
            // Now that an endpoint exists, a second automatic send uploads the incident.
            DiagnosticsUploader.sendAutomatically(context, "launch-never-started");
            // The upload marks the incident sent, then forgets its pending copy.
            waitFor(() -> DiagnosticsUploader.isSent(context, eventId) && !DiagnosticsUploader.isPending(context, eventId));
            assertEquals(1, server.received());

            // A direct send of the same report returns ALREADY_SENT and never reaches the server,
            // so the count stays at 1.
            assertEquals(DiagnosticsUploader.Result.ALREADY_SENT,
                    DiagnosticsUploader.send(context, DiagnosticsUploader.buildReport(context)));
            assertEquals(1, server.received());
        }
    }

    /**
     * Polls the condition every 20 ms for up to 20 seconds and then throws AssertionError. A
     * condition already true returns at once without sleeping.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}

/*
 * Checks guest-side compat helpers through their effects and through the lines they write to the
 * SpaceDiagnostics log. The first test checks that the Settings.Secure provider is restored after
 * a hook has replaced it. The second checks the auth environment probe and AuthFlowEvidence's
 * summary of its lines, and the third checks the cap on location proxy trace lines. Framework
 * internals are read and written by reflection through the field helper. The probe and trace tests
 * wait, by polling or by sleeping, because their log lines do not appear at once.
 */
package ru.fenranix.clonemanager.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import ru.fenranix.clonemanager.SpaceDiagnostics;

@RunWith(RobolectricTestRunner.class)
public class GuestSideCompatTest {

    @Test
    public void settingsProvidersReplacedByTheHooksAreRestoredOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Settings.Secure keeps its provider in sNameValueCache, then mProviderHolder, then
        // mContentProvider. These private fields are where a hook puts its replacement.
        Object holder = field(field(Settings.Secure.class, "sNameValueCache"), "mProviderHolder");
        Field provider = holder.getClass().getDeclaredField("mContentProvider");
        provider.setAccessible(true);
        Object original = provider.get(holder);

        // Capture has to run before the replacement so that the restore below has the original to
        // put back.
        SettingsProviderCompat.captureBeforeHooks(app);
        Class<?> type = Class.forName("android.content.IContentProvider");
        // A proxy that answers null to every call plays the part of the hook's replacement.
        Object hooked = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> null);
        provider.set(holder, hooked);
        SettingsProviderCompat.restoreAfterHooks(app);
        assertSame(original, provider.get(holder));
        // A second restore finds the original already in place and logs "unchanged" instead of
        // restoring again.
        SettingsProviderCompat.restoreAfterHooks(app);
        String log = SpaceDiagnostics.readCurrent(app);
        assertTrue(log.contains("settings provider restore restored Secure"));
        assertTrue(log.contains("settings provider restore unchanged"));
        assertNotSame(hooked, provider.get(holder));
    }

    @Test
    public void theAuthProbeLeavesLinesThatAuthFlowEvidenceSummarises() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GuestAuthEnvironmentProbe.install(app, app, 2, "com.example.bank");
        // The redirect URI is percent-encoded inside the query. The log must hold it decoded,
        // keeping the query's key names but not their values.
        Intent signIn = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://id.sber.ru/authorize?client_id=secret&redirect_uri=bankapp%3A%2F%2Fdone%3Fcode%3D1"));
        Robolectric.buildActivity(Activity.class, signIn).create();
        long deadline = System.currentTimeMillis() + 10000;
        // The probe's lines arrive asynchronously, so the log is polled every 20 ms until the ENV
        // marker shows or 10 seconds pass. The asserts then print the log if they fail.
        while (!SpaceDiagnostics.readCurrent(app).contains(AuthFlowEvidence.ENV) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        String log = SpaceDiagnostics.readCurrent(app);
        assertTrue(log, log.contains("auth flow redirect target=bankapp://done?keys=code"));
        // summarize reduces the log to key=value verdicts about the sign-in flow.
        String summary = AuthFlowEvidence.summarize(log);
        assertTrue(summary, summary.contains("sber_id_web=observed"));
        assertTrue(summary.contains("redirect_target=declared"));
        assertTrue(summary.contains("external_service_identity=no mismatch recorded"));
    }

    @Test
    public void locationProxyTracesAreBounded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationMasterTrace.install(app);
        for (int i = 0; i < 40; i++) {
            // Forty identical records are made, but only 24 must reach the log, so the trace stops
            // at a fixed count.
            LocationMasterTrace.recordProxy(Object.class.getMethod("toString"), 0, 10, true, null, false, null);
        }
        // Trace lines reach the log asynchronously, and the pause lets them land before they are
        // counted.
        Thread.sleep(1000);
        String log = SpaceDiagnostics.readCurrent(app);
        assertTrue(log.contains("location master api36 stage=proxy method=toString user=0 mapped=10 client=true replacement=false same=false"));
        // Splitting with limit -1 keeps the trailing empty piece, so the number of pieces minus
        // one equals the number of occurrences: "aXbX" split on X gives three pieces, which means
        // two matches.
        assertEquals(24, log.split("location master api36 stage=proxy", -1).length - 1);
    }

    private static Object field(Object owner, String name) throws Exception {
        // A Class means a static field, which is read with a null owner. Otherwise the field is
        // looked up on the object's runtime class, where getDeclaredField does not search
        // superclasses.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }
}

/*
 * Checks that the application callback registered with FCore records GuestLiveness sightings for a
 * guest. beforeCreateApplication must leave STAGE_STARTING, and afterCreatedApplication then
 * STAGE_CREATED, for the same user and package.
 */
package ru.fenranix.clonemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenvolix.lib.FCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineCallbackTest {

    @Test
    public void theRegisteredCallbackLeavesStartingThenCreatedSightings() {
        Application app = RuntimeEnvironment.getApplication();
        // The host registers the callback once its server link has bound.
        shadowOf(Looper.getMainLooper()).idle();
        // The default handler is JVM-wide, so it is saved and restored in finally in case the
        // callbacks replace it.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            FCore.get().getApplicationCallback().beforeCreateApplication("com.example.notes", "com.example.notes", 3);
            assertEquals(GuestLiveness.STAGE_STARTING, GuestLiveness.lastSighting(app, 3, "com.example.notes").stage);
            // lastSighting returns the newest stage, so CREATED must have replaced STARTING for
            // user 3.
            FCore.get().getApplicationCallback().afterCreatedApplication(app, "com.example.notes", "com.example.notes", 3);
            assertEquals(GuestLiveness.STAGE_CREATED, GuestLiveness.lastSighting(app, 3, "com.example.notes").stage);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}

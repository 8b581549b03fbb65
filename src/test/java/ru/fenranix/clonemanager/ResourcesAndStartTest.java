package ru.fenranix.clonemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesAndStartTest {

    @Test
    public void resourcesResolveThroughTheIdsOfR() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Instance 7", context.getString(R.string.instance_default_name, 7));
        assertEquals("3 instances", context.getResources().getQuantityString(R.plurals.instances_count, 3, 3));
        assertEquals(0xFFB3261E, context.getColor(R.color.state_error));
    }

    @Test
    public void theAppStartsTheEngine() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CloneManagerApp);
        assertTrue(CloneManagerApp.isSpaceCoreReady());
    }
}

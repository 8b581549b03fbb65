/*
 * Checks that string, plural and colour resources resolve by their R ids in Robolectric's
 * application, with format arguments filled in.
 */
package ru.fenranix.clonemanager;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void resourcesResolveThroughTheIdsOfR() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Instance 7", context.getString(R.string.instance_default_name, 7));
        // The first 3 picks the plural quantity and the second 3 fills its format argument.
        assertEquals("3 instances", context.getResources().getQuantityString(R.plurals.instances_count, 3, 3));
        assertEquals(0xFFB3261E, context.getColor(R.color.state_error));
    }
}

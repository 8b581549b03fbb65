/*
 * Drives VirtualInstanceBackend through a whole instance life against the engine: create, list,
 * launch, running check and delete. It also checks that a package the device does not have is
 * refused. Each test first lets the engine come up, since every backend call needs it.
 */
package ru.fenranix.clonemanager.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.fenranix.clonemanager.CloneManagerApp;
import ru.fenranix.clonemanager.SampleApps;
import ru.fenranix.clonemanager.model.VirtualInstance;

@RunWith(RobolectricTestRunner.class)
public class VirtualInstanceBackendTest {

    /**
     * The idle() call runs the main-looper work that Robolectric holds back, so the engine can
     * reach ready before the check below.
     */
    @Before
    public void engineUp() {
        // The host brings the engine up once its server link has bound.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CloneManagerApp.isSpaceCoreReady());
    }

    @Test
    public void createListLaunchAndDeleteOnTheEngine() {
        Context context = RuntimeEnvironment.getApplication();
        // Registers the package with the device's package manager. Without it create is refused,
        // as the last test shows.
        SampleApps.install(context, "com.example.notes", "Notes");
        VirtualInstanceBackend backend = new VirtualInstanceBackend(context);

        assertTrue(backend.create("com.example.notes", "Work notes").success);
        List<VirtualInstance> instances = backend.list("com.example.notes");
        assertEquals(1, instances.size());
        assertEquals("Work notes", instances.get(0).name);

        assertTrue(backend.launch(instances.get(0)).success);
        assertTrue(backend.isRunning(instances.get(0)));

        assertTrue(backend.delete(instances.get(0)).success);
        assertTrue(backend.list("com.example.notes").isEmpty());
        // The instance read before the delete is reused here, which shows that deleting an
        // instance also stops it.
        assertFalse(backend.isRunning(instances.get(0)));
    }

    @Test
    public void aPackageTheDeviceDoesNotHaveIsRefused() {
        VirtualInstanceBackend backend = new VirtualInstanceBackend(RuntimeEnvironment.getApplication());
        BackendResult result = backend.create("com.example.absent", "x");
        assertFalse(result.success);
        // A refused create leaves nothing behind: the count for the package stays at zero.
        assertEquals(0, backend.count("com.example.absent"));
    }
}

/*
 * Boots the application in the host role and answers binds to EngineBootstrapService with a real
 * service instance's binder. It installs two sample apps and opens MainActivity. Once both apps
 * and the engine-ready status show, it filters the list, lays the window out at 1080×1920, and
 * checks the rows, buttons and diagnostics report. Finally it draws the screen to a PNG.
 */
package ru.fenranix.clonemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ru.fenranix.clonemanager.space.EngineBootstrapService;
import ru.fenranix.clonemanager.space.EngineServerLink;

/**
 * Starts the app in its host here, Robolectric: CloneManagerApp and the launcher screen with two
 * sample apps installed, the engine server bound as the host process binds it, then writes the
 * screen to target/launcher.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The bind wiring below is for the host role, which the default test process must have.
        assertEquals("host", EngineServerLink.processRole(app));
        // The system's part of the bind: the real engine server answers the host's bindService.
        EngineBootstrapService server = Robolectric.setupService(EngineBootstrapService.class);
        Intent bind = new Intent(app, EngineBootstrapService.class);
        // The binder comes from the instance made by setupService, so host-side calls reach that
        // very service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, EngineBootstrapService.class), server.onBind(bind));
        SampleApps.install(app, "com.example.notes", "Notes");
        SampleApps.install(app, "com.example.weather", "Weather");
        // setup takes the activity through create, start and resume, so its views exist before the
        // list is looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = Screens.first(activity.getWindow().getDecorView(), ListView.class);
        // The wait needs both apps listed and the ready-but-empty status showing together.
        Screens.settle(() -> list.getCount() == 2
                && Screens.shows(list.getRootView(), app.getString(R.string.status_engine_ready_empty)));
        View root = activity.getWindow().getDecorView();
        // A search both apps match, so the clear button shows its word beside Refresh.
        Screens.first(root, EditText.class).setText("e");
        // An explicit layout at exactly 1080×1920 makes the ListView create its row children,
        // which getChildCount counts. It also matches the bitmap drawn below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getChildCount());
        assertTrue(Screens.shows(root, app.getString(R.string.status_engine_ready_empty)));
        assertTrue(Screens.withText(root, app.getString(R.string.action_refresh)) != null
                && Screens.withText(root, app.getString(R.string.action_clear_search)) != null);
        // The report must show that the engine came up through the bound service and found its
        // session marker. The report itself is the failure message, so a mismatch prints it.
        String report = DiagnosticsUploader.buildReport(app);
        assertTrue(report, report.contains("engine ready (server up ")
                && report.contains("engine bootstrap service created")
                && !report.contains("no session marker"));
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist when the
        // test runs.
        File out = new File("target/launcher.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("launcher screen: " + out.getAbsolutePath());
    }
}

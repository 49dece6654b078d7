package sg.edu.gallelix.nyp25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.edu.gallelix.nyp25.CameraScreenTest.view;

import android.view.View;
import android.view.ViewGroup;

import com.veltabex.framework.arise.camera.CameraActivity;
import com.veltabex.framework.arise.camerapreview.CameraPreviewBase;
import com.veltabex.framework.arise.history.database.DbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

    static final File TARGETS = new File("stubs/server/data/targets");

    private StandInServer server;

    @Before
    public void setUp() {
        SdkState.reset();
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The camera sees the image file; returns once the server has answered that frame. */
    static void show(CameraActivity camera, StandInServer server, File image) throws IOException {
        final int queries = server.recorded("QueryRemote").size();
        CameraStandIn.showImage(CameraStandIn.preview(camera), image);
        AppDriver.waitUntil("a recognition query", () -> server.recorded("QueryRemote").size() > queries);
    }

    static boolean shown(CameraActivity camera, String id) {
        return view(camera, id).getVisibility() == View.VISIBLE;
    }

    /** J5 and J34: one matching entry is shown with its assets, stored in history and tracked. */
    @Test
    public void aFrameShowingATargetShowsItsEntry() throws Exception {
        final CameraActivity camera = CameraScreenTest.openCamera(server, "standin");
        show(camera, server, new File(TARGETS, "circle.png"));
        AppDriver.waitUntil("the entry", () -> shown(camera, "sa_activity_camera_layout_entry"));

        assertTrue(shown(camera, "sa_layout_entry_camera_iv"));
        assertEquals(4, ((ViewGroup) view(camera, "sa_layout_entry_assets_rl")).getChildCount());
        assertTrue(shown(camera, "sa_layout_entry_favorites_btn"));
        assertTrue(shown(camera, "sa_layout_entry_close_btn"));
        AppDriver.waitUntil("the history", () -> !DbHelper.getInstance(camera).getHistory().isEmpty());
        assertEquals("e-tiles", DbHelper.getInstance(camera).getHistory().get(0).get("id"));
        AppDriver.waitUntil("the page view", () -> !server.recorded("pageview").isEmpty());
        Map<String, String> pageview = server.recorded("pageview").get(0);
        assertEquals("e-tiles", pageview.get("url"));
        assertEquals("standin_android", pageview.get("id"));
    }

    /** A frame showing no target changes nothing: scanning goes on. */
    @Test
    public void aFrameShowingNoTargetKeepsScanning() throws Exception {
        final CameraActivity camera = CameraScreenTest.openCamera(server, "standin");
        File blank = File.createTempFile("blank", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", blank);
        show(camera, server, blank);
        final int queries = server.recorded("QueryRemote").size();
        AppDriver.waitUntil("the next query", () -> server.recorded("QueryRemote").size() > queries);

        assertEquals(View.GONE, view(camera, "sa_activity_camera_layout_entry").getVisibility());
        assertTrue(shadowOf(CameraStandIn.camera(CameraStandIn.preview(camera))).isPreviewing());
    }
}

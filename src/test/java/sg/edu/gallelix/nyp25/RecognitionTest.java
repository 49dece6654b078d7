/*
 * Checks image recognition on the camera screen. A frame showing a picture from TARGETS becomes a
 * QueryRemote request, and the server's answer decides what appears: one entry with its assets, a
 * list to pick from, a browser, or nothing. The static helpers show, shown, recognise and TARGETS
 * are shared with the other test classes. show counts the recorded queries, feeds the picture, and
 * returns only once that count rises, so callers know the frame was queried before they wait on
 * the screen. Assertions read views by resource name, DbHelper's history and bookmarks, the
 * server's recorded tracking calls, and the intents the activity started.
 */
package sg.edu.gallelix.nyp25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.edu.gallelix.nyp25.AppDriver.view;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltabex.framework.arise.camera.CameraActivity;
import com.veltabex.framework.arise.history.database.DbHelper;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.webbrowser.SAWebBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RecognitionTest extends AppTest {

    /**
     * A relative path, resolved against the working directory of the test run.
     */
    static final File TARGETS = new File("stubs/server/data/targets");

    /** The camera sees the image file; returns once the server has answered that frame. */
    static void show(CameraActivity camera, StandInServer server, File image) throws IOException {
        // Counting before the picture is shown means earlier queries cannot satisfy the wait. With
        // 3 already recorded, show returns on the fourth.
        final int queries = server.recorded("QueryRemote").size();
        CameraStandIn.showImage(CameraStandIn.preview(camera), image);
        AppDriver.waitUntil("a recognition query", () -> server.recorded("QueryRemote").size() > queries);
    }

    static boolean shown(android.app.Activity camera, String id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE are both false.
        return view(camera, id).getVisibility() == View.VISIBLE;
    }

    /** J5 and J34: one matching entry is shown with its assets, stored in history and tracked. */
    @Test
    public void aFrameShowingATargetShowsItsEntry() throws Exception {
        final CameraActivity camera = AppDriver.openCamera(server);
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
        // The tracked page view names the entry id as its url and carries the client id
        // standin_android.
        assertEquals("standin_android", pageview.get("id"));
    }

    /** A frame showing no target changes nothing: scanning goes on. */
    @Test
    public void aFrameShowingNoTargetKeepsScanning() throws Exception {
        final CameraActivity camera = AppDriver.openCamera(server);
        // A 64 by 64 RGB image with every pixel left at zero, which the server does not match.
        File blank = File.createTempFile("blank", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", blank);
        show(camera, server, blank);
        // A further query after the first answer proves that the camera kept scanning.
        final int queries = server.recorded("QueryRemote").size();
        AppDriver.waitUntil("the next query", () -> server.recorded("QueryRemote").size() > queries);

        assertEquals(View.GONE, view(camera, "sa_activity_camera_layout_entry").getVisibility());
        assertTrue(shadowOf(CameraStandIn.camera(CameraStandIn.preview(camera))).isPreviewing());
    }

    static CameraActivity recognise(StandInServer server, String target) throws IOException {
        final CameraActivity camera = AppDriver.openCamera(server);
        show(camera, server, new File(TARGETS, target));
        AppDriver.waitUntil("the entry", () -> shown(camera, "sa_activity_camera_layout_entry"));
        return camera;
    }

    /** J5 on both camera screens: a preview smaller than the query size is sent as it is. */
    @Test
    public void aSmallPreviewIsRecognised() throws Exception {
        Camera device = Camera.open();
        // Re-initialising the preview sizes and then adding 176 by 144 leaves that small size for
        // the activity's camera to use.
        shadowOf(device.getParameters()).initSupportedPreviewSizes();
        shadowOf(device.getParameters()).addSupportedPreviewSize(176, 144);
        // The test releases the camera it opened, so the activity can open one itself.
        device.release();
        recognise(server, "circle.png");

        // With only arm64-v8a supported and the SDK state reset, the next camera opens on the
        // nonnative screen.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        SdkState.reset();
        final android.app.Activity nonnative = AppDriver.openCamera(server);
        CameraStandIn.showImage(CameraStandIn.preview(nonnative), new File(TARGETS, "circle.png"));
        // The nonnative screen has its own entry layout id, so the wait checks that one.
        AppDriver.waitUntil("the entry", () -> shown(nonnative, "sa_activity_camera_nonnative_entry_layout"));
    }

    /** J6 and J13's Back: a target two entries share shows the list; pick, close, Back. */
    @Test
    public void aSharedTargetShowsTheListToPickFrom() throws Exception {
        final CameraActivity camera = AppDriver.openCamera(server);
        // checker.png is a target that two entries share, so the answer brings up the selection
        // list instead of an entry.
        show(camera, server, new File(TARGETS, "checker.png"));
        AppDriver.waitUntil("the list", () -> shown(camera, "sa_activity_camera_select_entry_layout"));
        ListView list = (ListView) view(camera, "sa_nonnative_select_entry_layout_entries_lv");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Showing 2 items",
                ((TextView) view(camera, "sa_nonnative_select_entry_layout_footer_tv")).getText().toString());

        // Position 1 is e-pair-b, the entry the history must then record.
        shadowOf(list).performItemClick(1);
        AppDriver.waitUntil("the entry", () -> shown(camera, "sa_activity_camera_layout_entry"));
        AppDriver.waitUntil("the history", () -> !DbHelper.getInstance(camera).getHistory().isEmpty());
        assertEquals("e-pair-b", DbHelper.getInstance(camera).getHistory().get(0).get("id"));
        view(camera, "sa_layout_entry_close_btn").performClick();
        // Closing an entry that was picked from the list returns to the list, not to scanning.
        AppDriver.waitUntil("the list again", () -> shown(camera, "sa_activity_camera_select_entry_layout"));
        // Back from the list resumes scanning, which shows up as a running preview and the camera
        // layout.
        camera.onBackPressed();
        AppDriver.waitUntil("scanning", () -> !shown(camera, "sa_activity_camera_select_entry_layout")
                && shadowOf(CameraStandIn.camera(CameraStandIn.preview(camera))).isPreviewing());
        assertTrue(shown(camera, "sa_activity_camera_camera_layout"));
    }

    private static RelativeLayout.LayoutParams place(View view) {
        // Asset views sit inside a RelativeLayout, so their params can be cast this way.
        return (RelativeLayout.LayoutParams) view.getLayoutParams();
    }

    /** J7: tiles by coord and by grid, background colour, MD5-checked cache; close resumes. */
    @Test
    public void anEntryPlacesItsTilesAndShowsItsBackground() throws Exception {
        final CameraActivity camera = recognise(server, "circle.png");
        ViewGroup assets = (ViewGroup) view(camera, "sa_layout_entry_assets_rl");
        View button = assets.getChildAt(0), video = assets.getChildAt(2);
        int width = camera.getResources().getDisplayMetrics().widthPixels;
        // Sizes are fractions of the screen width, truncated by the cast. A width of 480 gives 384
        // for the width and 48 for the left margin.
        assertEquals((int) (0.8 * width), place(button).width);
        assertEquals((int) (0.1 * width), place(button).leftMargin);
        // Multiplying before dividing keeps integer precision, so a width of 481 gives 120.
        assertEquals(width * 1 / 4, place(video).leftMargin); // column 2 of the entry's 4
        assertEquals(0xFFFFF3C4, ((ColorDrawable) view(camera, "sa_layout_entry_background_iv")
                .getBackground()).getColor());
        // The cached tile is named after its MD5 digest plus .png, inside FileManager's asset
        // directory.
        final File tile = new File(FileManager.sharedManager().getAssetDirectory(camera),
                "302679e190a5f78b7ccd4e95baddb800.png");
        AppDriver.waitUntil("the tile download", tile::isFile);

        view(camera, "sa_layout_entry_close_btn").performClick();
        AppDriver.waitUntil("scanning", () -> !shown(camera, "sa_activity_camera_layout_entry"));
        // Closing removes every asset view from the container.
        assertEquals(0, assets.getChildCount());
        // Overwriting the tile breaks its MD5, so showing the target again must download the tile
        // anew instead of using the cached file.
        java.nio.file.Files.write(tile.toPath(), "damaged".getBytes());
        show(camera, server, new File(TARGETS, "circle.png"));
        AppDriver.waitUntil("the tile downloaded again", () -> FileManager.sharedManager()
                .validateMd5(tile, "302679e190a5f78b7ccd4e95baddb800"));
    }

    /** J7: a tile whose download breaks off is hidden. */
    @Test
    public void aTileWhoseDownloadBreaksOffIsHidden() throws Exception {
        // Downloads under /files/ are cut off, so tiles never finish downloading.
        server.setCutPath("/files/");
        final CameraActivity camera = recognise(server, "circle.png");
        final View button = ((ViewGroup) view(camera, "sa_layout_entry_assets_rl")).getChildAt(0);
        AppDriver.waitUntil("the tile hidden", () -> button.getVisibility() == View.GONE);
    }

    /** J7 and J34: tapping a tile tracks the click and opens its URL where its type says. */
    @Test
    public void tappingATileTracksItAndOpensItsUrl() throws Exception {
        final CameraActivity camera = recognise(server, "circle.png");
        ViewGroup assets = (ViewGroup) view(camera, "sa_layout_entry_assets_rl");
        // Child 0 is the button tile, which opens in the in-app SAWebBrowser.
        assets.getChildAt(0).performClick();
        AppDriver.waitUntil("the browser", () -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent browser = shadowOf(camera).getNextStartedActivity();
        assertEquals(SAWebBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals(server.fileUrl("page.html"), browser.getStringExtra(SAWebBrowser.KEY_URL));
        // The click is tracked as an interaction recording the object, the trigger and the URL
        // opened.
        AppDriver.waitUntil("the interaction", () -> !server.recorded("interaction").isEmpty());
        Map<String, String> interaction = server.recorded("interaction").get(0);
        assertEquals("button", interaction.get("object"));
        assertEquals("click", interaction.get("trigger"));
        assertEquals(server.fileUrl("page.html"), interaction.get("response"));

        assets.getChildAt(1).performClick(); // a banner that opens in the device browser
        AppDriver.waitUntil("the device browser", () -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent device = shadowOf(camera).getNextStartedActivity();
        // The banner's URL goes out as an ACTION_VIEW intent with the URL as its data.
        assertEquals(Intent.ACTION_VIEW, device.getAction());
        assertEquals(server.fileUrl("page2.html"), device.getDataString());
    }

    /** J7: a website asset opens the browser as soon as its entry shows. */
    @Test
    public void aWebsiteAssetOpensTheBrowserAtOnce() throws Exception {
        CameraActivity camera = recognise(server, "bar.png");
        // The browser intent already exists when recognise returns, because the website asset
        // opens it as soon as the entry shows.
        assertEquals(server.fileUrl("page.html"),
                shadowOf(camera).getNextStartedActivity().getStringExtra(SAWebBrowser.KEY_URL));
    }

    /** J8: the direct link opens assets[assetIndex] with its autoplay, callback and delay. */
    @Test
    public void aDirectLinkOpensItsAsset() throws Exception {
        CameraActivity camera = recognise(server, "half.png");
        Intent browser = shadowOf(camera).getNextStartedActivity();
        assertEquals(server.fileUrl("page.html"), browser.getStringExtra(SAWebBrowser.KEY_URL));
        assertTrue(browser.getBooleanExtra(SAWebBrowser.KEY_AUTOPLAY, false));
        assertTrue(browser.getBooleanExtra(SAWebBrowser.KEY_CALLBACK, false));
        // The -1 default makes a missing delay extra fail the check instead of passing.
        assertEquals(3, browser.getIntExtra(SAWebBrowser.KEY_DELAY, -1));
    }

    /** J9: the favourites button stores the entry once and hides; a stored one shows none. */
    @Test
    public void theFavouritesButtonStoresTheEntry() throws Exception {
        final CameraActivity camera = recognise(server, "circle.png");
        view(camera, "sa_layout_entry_favorites_btn").performClick();
        // The bookmark is stored asynchronously, so the test polls DbHelper until e-tiles is
        // bookmarked.
        AppDriver.waitUntil("the favourite", () -> DbHelper.getInstance(camera).isBookmarked("e-tiles"));
        AppDriver.waitUntil("the button hidden", () -> !shown(camera, "sa_layout_entry_favorites_btn"));

        view(camera, "sa_layout_entry_close_btn").performClick();
        AppDriver.waitUntil("scanning", () -> !shown(camera, "sa_activity_camera_layout_entry"));
        show(camera, server, new File(TARGETS, "circle.png"));
        AppDriver.waitUntil("the entry", () -> shown(camera, "sa_activity_camera_layout_entry"));
        assertEquals(View.GONE, view(camera, "sa_layout_entry_favorites_btn").getVisibility());
        // Recognising the same target again leaves exactly one bookmark, so the entry is not
        // stored twice.
        assertEquals(1, DbHelper.getInstance(camera).getBookmarks().size());
    }
}

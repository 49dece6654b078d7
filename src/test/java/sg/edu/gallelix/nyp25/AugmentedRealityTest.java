/*
 * Drives the camera screen through recognised entries that carry a 3D model, an AR video or an AR
 * model archive, and checks what the SDK builds for each: the fragment placed in the GL container,
 * its private data read by reflection, the tracking thread, and whether recognition queries are
 * scheduled. Each case opens the camera against the StandInServer, shows it a target image or a
 * generated code, and waits with AppDriver.waitUntil. Native loading is disabled before each case
 * and LocalTrackingManager is released after it, so fragments can be created without native
 * libraries and no tracking thread carries over.
 */
package sg.edu.gallelix.nyp25;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.edu.gallelix.nyp25.AppDriver.view;
import static sg.edu.gallelix.nyp25.RecognitionTest.TARGETS;

import android.app.Dialog;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.badlogic.gdx.utils.GdxNativesLoader;
import com.google.zxing.BarcodeFormat;
import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;
import com.veltabex.framework.arise.assets.augmentedreality.GdxAR3dModelData;
import com.veltabex.framework.arise.assets.gdxfragment.Gdx3DModelData;
import com.veltabex.framework.arise.assets.gdxfragment.GdxFragment;
import com.veltabex.framework.arise.assets.gdxfragmentar.GdxFragmentAR3DModel;
import com.veltabex.framework.arise.assets.gdxfragmentar.GdxFragmentARVideo;
import com.veltabex.framework.arise.camera.CameraActivity;
import com.veltabex.framework.arise.camerapreview.CameraPreviewBase;
import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.configs.language.LangPrefs;
import com.veltabex.framework.arise.dialog.ProgressDialog;
import com.veltabex.framework.arise.localtracking.LocalTrackingManager;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.webbrowser.SAWebBrowser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

/**
 * J15-J17 up to the renderer: no GL runs here, so the libGDX fragments are created without their
 * natives and their views never draw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGl.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class AugmentedRealityTest extends AppTest {

    /**
     * Relative to the working directory; holds the archives the server serves, which are compared
     * byte for byte with downloaded copies.
     */
    private static final File SERVER_FILES = new File("stubs/server/data/files");

    @Before
    public void setUp() {
        GdxNativesLoader.disableNativesLoading = true;
    }

    @After
    public void tearDown() {
        LocalTrackingManager.sharedManager().release();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, Class<?> declaring, String name) throws ReflectiveOperationException {
        Field field = declaring.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static Fragment fragmentIn(CameraActivity camera, String containerId) {
        // The container is found by its resource name, and the fragment by that view's id.
        return camera.getSupportFragmentManager().findFragmentById(view(camera, containerId).getId());
    }

    /** The tracking thread LocalTrackingManager runs between prepare and release, or null. */
    private static Thread trackingThread() throws ReflectiveOperationException {
        // Null after release, which the cases use to tell that tracking has stopped.
        return field(LocalTrackingManager.sharedManager(), LocalTrackingManager.class, "mTrackingThread");
    }

    /** True while the preview's next recognition query is scheduled. */
    private static boolean querying(CameraActivity camera) throws ReflectiveOperationException {
        CameraPreviewBase preview = CameraStandIn.preview(camera);
        Handler handler = field(preview, preview.getClass(), "mIrHandler");
        Runnable query = field(preview, preview.getClass(), "mIrRunnable");
        // False when the preview has no handler yet; otherwise true only while the query runnable
        // is posted on it.
        return handler != null && handler.hasCallbacks(query);
    }

    /** J15: a 3D model asset puts a GdxFragment with its model into the entry's GL container, at its frame. */
    @Test
    public void aModelAssetIsShownInTheEntrysGlContainer() throws Exception {
        final CameraActivity camera = AppDriver.openCamera(server);
        RecognitionTest.show(camera, server, new File(TARGETS, "frame.png"));
        AppDriver.waitUntil("the entry", () -> RecognitionTest.shown(camera, "sa_activity_camera_layout_entry"));

        GdxFragment fragment = (GdxFragment) fragmentIn(camera, "sa_layout_entry_gdx_rl");
        Gdx3DModelData model = field(fragment, GdxFragment.class, "mModelData");
        assertEquals(server.fileUrl("cube6.tar.gz"), model.modelUrl);
        // The archive cube6.tar.gz is expected to be extracted into a cube6 folder in the asset
        // directory that holds cube6.g3db.
        assertEquals(new File(FileManager.sharedManager().getAssetDirectory(camera), "cube6/cube6.g3db"), model.modelFile);
        View container = view(camera, "sa_layout_entry_gdx_rl");
        assertEquals(View.VISIBLE, container.getVisibility());
        DisplayMetrics screen = camera.getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) container.getLayoutParams();
        // The entry's frame is given as screen fractions truncated to ints: on a 1080 by 1920
        // screen the margins are 108 and 288, and the size is 864 by 864.
        assertEquals((int) (0.1 * screen.widthPixels), frame.leftMargin);
        assertEquals((int) (0.15 * screen.heightPixels), frame.topMargin);
        assertEquals((int) (0.8 * screen.widthPixels), frame.width);
        assertEquals((int) (0.45 * screen.heightPixels), frame.height);
    }

    /** J15: the nonnative camera screen shows the entry with the "not supported" toast instead. */
    @Test
    public void theNonnativeEntryShowsNotSupportedForAModel() throws Exception {
        // With arm64-v8a as the only supported ABI, the plugin starts the non-native
        // CameraActivity, as the type the screen is assigned to below requires.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        // State is reset again after the ABIs change, so the SDK starts from fresh state with them
        // in place.
        SdkState.reset();
        final com.veltabex.framework.arise.nonnative.CameraActivity camera = AppDriver.openCamera(server);
        final CameraPreviewBase preview = CameraStandIn.preview(camera);
        CameraStandIn.showImage(preview, new File(TARGETS, "frame.png"));
        AppDriver.waitUntil("the entry", () -> RecognitionTest.shown(camera, "sa_activity_camera_nonnative_entry_layout"));
        assertTrue(ShadowToast.showedToast("This entry contains a 3D model but this feature is not supported for this device."));
    }

    /** Recognises the target's AR entry; returns its fragment once it is in the camera screen's GL container. */
    private <T extends Fragment> T showAr(final CameraActivity camera, String target, Class<T> type) throws Exception {
        RecognitionTest.show(camera, server, new File(TARGETS, target));
        // Waits until the GL container holds a fragment of the requested type, then returns it
        // cast to that type.
        AppDriver.waitUntil("the AR " + type.getSimpleName(), () -> type.isInstance(fragmentIn(camera, "sa_activity_camera_gdx_view_rl")));
        return type.cast(fragmentIn(camera, "sa_activity_camera_gdx_view_rl"));
    }

    /**
     * J16: an AR video tracks the entry's target and plays over the running preview with queries
     * stopped; close releases tracking, removes the fragment and scans again.
     */
    @Test
    public void anArVideoPlaysOverThePreviewAndCloseResumesScanning() throws Exception {
        final CameraActivity camera = AppDriver.openCamera(server);
        // Logging is switched on after the screen opens, so LocalTracking's prepare message
        // reaches ShadowLog.
        SAConfigs.getConfigs().setLogEnable(true);
        GdxFragmentARVideo video = showAr(camera, "corner.png", GdxFragmentARVideo.class);

        assertTrue(ShadowLog.getLogsForTag("SA-sdk.LocalTracking").stream()
                .anyMatch(log -> log.msg.equals("prepare(): e-arvideo")));
        assertEquals(server.fileUrl("clip.mp4"), field(video, GdxFragmentARVideo.class, "mVideoUrl"));
        assertEquals(240, (int) field(video, GdxFragmentARVideo.class, "mVideoWidth"));
        assertEquals(180, (int) field(video, GdxFragmentARVideo.class, "mVideoHeight"));
        assertEquals(View.VISIBLE, view(camera, "sa_activity_camera_gdx_view_rl").getVisibility());
        assertTrue(trackingThread().isAlive());
        assertTrue(shadowOf(CameraStandIn.camera(CameraStandIn.preview(camera))).isPreviewing());
        // While the video plays, recognition queries are not scheduled, even though the preview
        // keeps running.
        assertFalse(querying(camera));

        // The close button is found by its resource name inside the fragment's own view.
        video.getView().findViewById(camera.getResources().getIdentifier(
                "sa_fragment_augmented_reality_close_btn", "id", camera.getPackageName())).performClick();
        AppDriver.waitUntil("the fragment removed", () -> fragmentIn(camera, "sa_activity_camera_gdx_view_rl") == null);
        assertNull(trackingThread());
        assertEquals(View.GONE, view(camera, "sa_activity_camera_gdx_view_rl").getVisibility());
        // After close the query runnable is posted again, so scanning resumes.
        assertTrue(querying(camera));
    }

    /** J16: go releases tracking and shows the entry layout, then its direct link. */
    @Test
    public void goFromAnArVideoShowsTheEntryAndItsDirectLink() throws Exception {
        final CameraActivity camera = AppDriver.openCamera(server);
        GdxFragmentARVideo video = showAr(camera, "corner.png", GdxFragmentARVideo.class);

        // The go button is given this handler when the GL view is created, which needs GL.
        video.mOnButtonClickListener.openEntryLayout();
        AppDriver.waitUntil("the entry", () -> RecognitionTest.shown(camera, "sa_activity_camera_layout_entry"));
        assertNull(trackingThread());
        assertNull(fragmentIn(camera, "sa_activity_camera_gdx_view_rl"));
        // The entry then opens its direct link: the next started activity is SAWebBrowser, with
        // the page address under KEY_URL.
        android.content.Intent browser = shadowOf(camera).getNextStartedActivity();
        assertEquals(SAWebBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals(server.fileUrl("page.html"), browser.getExtras().getString("KEY_URL"));
    }

    /** J17: behind the loading dialog the archive is downloaded and extracted, then the model is shown. */
    @Test
    public void anArModelIsDownloadedExtractedAndShown() throws Exception {
        final CameraActivity camera = AppDriver.openCamera(server);
        GdxFragmentAR3DModel fragment = showAr(camera, "diagonal.png", GdxFragmentAR3DModel.class);

        // The latest dialog is the loading dialog, identified by its message; it was shown and has
        // closed by the time the fragment is in place.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals(LangPrefs.sharedPrefs().progressLoading, ((TextView) loading.findViewById(camera.getResources()
                .getIdentifier("sa_dialog_progress_message_tv", "id", camera.getPackageName()))).getText().toString());
        assertFalse(loading.isShowing());
        File assets = FileManager.sharedManager().getAssetDirectory(camera);
        // The downloaded archive stays in the asset directory, byte for byte as the server holds
        // it, next to the extracted folder.
        assertArrayEquals(Files.readAllBytes(new File(SERVER_FILES, "cube8.tar.gz").toPath()),
                Files.readAllBytes(new File(assets, "cube8.tar.gz").toPath()));
        File model = new File(assets, "cube8/cube8.g3db");
        assertTrue(model.isFile());
        GdxAR3dModelData data = field(fragment, GdxFragmentAR3DModel.class, "mModelData");
        assertEquals(model.getPath(), data.getModelPath());
        assertEquals(View.VISIBLE, view(camera, "sa_activity_camera_gdx_view_rl").getVisibility());
        assertTrue(shadowOf(CameraStandIn.camera(CameraStandIn.preview(camera))).isPreviewing());
    }

    /** True once the AR model's loading dialog is the latest dialog and showing (or, with showing false, closed). */
    private static boolean loading(CameraActivity camera, boolean showing) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Matches only a ProgressDialog whose message is the loading text, so the CMS Updating
        // dialog does not count.
        return latest instanceof ProgressDialog && latest.isShowing() == showing
                && LangPrefs.sharedPrefs().progressLoading.contentEquals(((TextView) latest.findViewById(camera.getResources()
                .getIdentifier("sa_dialog_progress_message_tv", "id", camera.getPackageName()))).getText());
    }

    /** J17: an AR model whose archive cannot be downloaded gives the camera back: tracking released, scanning on. */
    @Test
    public void anArModelThatCannotBeDownloadedResumesScanning() throws Exception {
        final CameraActivity camera = AppDriver.openCamera(server);
        // The camera is shown a generated QR code instead of a target image.
        CameraStandIn.showImage(CameraStandIn.preview(camera), CodesTest.code("STANDIN-QR-ARMODEL-GONE", BarcodeFormat.QR_CODE, 300, 300));
        AppDriver.waitUntil("the failed download", () -> loading(camera, false));
        // Once the dialog has closed, tracking is released, queries are scheduled and the camera
        // layout is shown again.
        assertNull(trackingThread());
        assertTrue(querying(camera));
        assertTrue(RecognitionTest.shown(camera, "sa_activity_camera_camera_layout"));
    }

    /** J17: a screen paused while its model downloads shows the model when the download ends. */
    @Test
    public void anArModelDownloadedWhilePausedIsShown() throws Exception {
        ActivityController<CameraActivity> controller = AppDriver.startCamera(server);
        final CameraActivity camera = AppDriver.open(controller);
        // Each server answer is delayed by 1 s, so the download is still running when the screen
        // pauses.
        server.setDelayMillis(1000);
        CameraStandIn.showImage(CameraStandIn.preview(camera), new File(TARGETS, "diagonal.png"));
        AppDriver.waitUntil("the loading dialog", () -> loading(camera, true));
        // The screen pauses while the loading dialog shows; the model must still be placed once
        // the delayed download finishes.
        controller.pause();
        AppDriver.waitUntil("the model", () -> fragmentIn(camera, "sa_activity_camera_gdx_view_rl") instanceof GdxFragmentAR3DModel);
    }

    /** J17: a model already on disk is shown without downloading its archive again. */
    @Test
    public void anArModelOnDiskIsNotDownloadedAgain() throws Exception {
        final CameraActivity camera = AppDriver.openCamera(server);
        File assets = FileManager.sharedManager().getAssetDirectory(camera);
        File model = new File(assets, "cube8/cube8.g3db");
        model.getParentFile().mkdirs();
        // A placeholder at the extracted path: downloading and extracting again would replace its
        // content and leave the archive file behind, and both are checked below.
        Files.write(model.toPath(), "kept".getBytes(StandardCharsets.UTF_8));

        showAr(camera, "diagonal.png", GdxFragmentAR3DModel.class);
        assertFalse(new File(assets, "cube8.tar.gz").exists());
        assertEquals("kept", new String(Files.readAllBytes(model.toPath()), StandardCharsets.UTF_8));
    }

    /** J17: an archive entry that would land outside the asset folder is skipped, the others extracted. */
    @Test
    public void archiveEntriesOutsideTheAssetFolderAreSkipped() throws Exception {
        CameraActivity camera = AppDriver.openCamera(server);
        File assets = FileManager.sharedManager().getAssetDirectory(camera);
        File archive = new File(assets, "escape.tar.gz");
        // Builds a gzipped tar with the directory entry escape/ and two 1-byte files, one of which
        // names a path above the archive's folder.
        try (TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(archive)))) {
            tar.putNextEntry(new TarEntry("escape/"));
            tar.closeEntry();
            for (String name : new String[] {"../escaped.g3db", "escape/escape.g3db"}) {
                TarEntry entry = new TarEntry(name);
                entry.setSize(1);
                tar.putNextEntry(entry);
                tar.write('x');
                tar.closeEntry();
            }
        }

        // extractTarGzFile is private on CameraActivity, so it is called by reflection with the
        // archive.
        Method extract = CameraActivity.class.getDeclaredMethod("extractTarGzFile", File.class);
        extract.setAccessible(true);
        extract.invoke(camera, archive);
        // The escaping entry would land in the asset directory's parent, so that is where its
        // absence is checked.
        assertFalse(new File(assets.getParentFile(), "escaped.g3db").exists());
        assertTrue(new File(assets, "escape/escape.g3db").isFile());
    }
}

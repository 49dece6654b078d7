/*
 * Checks the camera screen under Robolectric: how settings fetched from the CMS at start are
 * applied, stored and reused, what the preview and its interface show, where its buttons lead and
 * how a camera that will not open is reported. Tests start the screen through AppDriver against
 * the inherited test server, make the preview surface appear with CameraStandIn and read private
 * state by reflection where no accessor exists. Two nested shadows, enabled per test with @Config,
 * replace android.hardware.Camera: one hands out a fresh copy of the parameters on each read, the
 * other fails on open.
 */
package sg.edu.gallelix.nyp25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static sg.edu.gallelix.nyp25.AppDriver.view;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltabex.framework.arise.camera.CameraActivity;
import com.veltabex.framework.arise.camerainterface.FocusView;
import com.veltabex.framework.arise.configs.language.LangPrefs;
import com.veltabex.framework.arise.history.HistoryActivity;
import com.veltabex.framework.arise.setting.SettingActivity;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.utils.SAUtils;
import com.veltabex.framework.arise.camerapreview.CameraPreviewBase;
import com.veltabex.framework.arise.configs.SAConfigs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest extends AppTest {

    /** J3 */
    @Test
    public void theCameraScreenAppliesTheCmsSettingsThenStartsThePreview() {
        // A 1 s answer delay keeps the CMS request pending, so the update dialog and the settings
        // in place before the answer can be checked.
        server.setDelayMillis(1000);
        CameraActivity camera = AppDriver.<CameraActivity>startCamera(server,
                "ARiseSnapApi", server.baseUrl() + "/before-cms").get();

        Dialog updating = AppDriver.updateDialog();
        assertTrue(updating.isShowing());
        // The message view's id is looked up by name in the camera's package.
        assertTrue(((TextView) updating.findViewById(camera.getResources().getIdentifier(
                "sa_dialog_progress_message_tv", "id", camera.getPackageName()))).getText().toString()
                .startsWith("Updating"));
        // Until the CMS answers, the recognition API passed at start is in effect.
        assertEquals(server.baseUrl() + "/before-cms", SAConfigs.getConfigs().getImageRecognitionApi());
        // The dialog closing marks the CMS settings as applied.
        AppDriver.waitUntil("the CMS settings", () -> !updating.isShowing());
        // Later requests get no delay, so the preview is not slowed.
        server.setDelayMillis(0);
        // The CMS answer replaces the API passed at start and sets the tracking API too.
        assertEquals(server.baseUrl() + "/snap", SAConfigs.getConfigs().getImageRecognitionApi());
        assertEquals(server.baseUrl() + "/tracking", SAConfigs.getConfigs().getTrackingApi());

        CameraPreviewBase preview = CameraStandIn.showSurface(camera);
        // The preview starts only after its surface exists, so the surface is shown first and
        // previewing awaited.
        AppDriver.waitUntil("the preview", () -> shadowOf(CameraStandIn.camera(preview)).isPreviewing());
        assertEquals(View.VISIBLE, view(camera, "sa_layout_camera_interface_scanning_indicator").getVisibility());
        assertEquals(View.VISIBLE, view(camera, "sa_layout_camera_interface_close_btn").getVisibility());
        assertEquals(View.VISIBLE, view(camera, "sa_layout_camera_interface_logo_iv").getVisibility());
    }

    private static int strokeColor(View focusView) throws ReflectiveOperationException {
        // The focus view keeps its configs in a private field with no getter, so reflection reads
        // it.
        java.lang.reflect.Field configs = FocusView.class.getDeclaredField("mConfigs");
        configs.setAccessible(true);
        return ((FocusView.Configs) configs.get(focusView)).getStrokeColor();
    }

    private static void assertCustomUserInterface(CameraActivity camera) throws ReflectiveOperationException {
        assertEquals(View.GONE, view(camera, "sa_layout_camera_interface_logo_iv").getVisibility());
        ImageButton close = (ImageButton) view(camera, "sa_layout_camera_interface_close_btn");
        assertNotNull(((BitmapDrawable) close.getDrawable()).getBitmap());
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) close.getLayoutParams();
        // The button's width and margin are set in dp, so they are compared after conversion to
        // pixels for this density.
        assertEquals(SAUtils.dp2Px(camera, 48), place.width);
        assertEquals(SAUtils.dp2Px(camera, 16), place.leftMargin);
        // getRules holds RelativeLayout.TRUE at the index of a rule that is set, here aligning the
        // button to the parent's left.
        assertEquals(RelativeLayout.TRUE, place.getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
        assertEquals(0xCCFF00FF, strokeColor(view(camera, "sa_layout_camera_interface_focus_view")));
    }

    /** J4: a client that turns the defaults off gets its own images, places and colours. */
    @Test
    public void cmsUserInterfaceSettingsReplaceTheDefaults() throws Exception {
        // The client id chooses the CMS settings that turn the defaults off.
        CameraActivity camera = AppDriver.openCamera(server, "ARiseClientId", "standin-ui");
        assertCustomUserInterface(camera);
        File images = FileManager.sharedManager().getUserInterfaceDirectory(camera);
        // The settings' image is saved into the user interface directory under its file name.
        assertTrue(new File(images, "481ed10faa413e572bcf766ded4ee259.png").isFile());
    }

    /**
     * J3: with the CMS down, its answer cut off or an image of its settings missing, the settings
     * stored by the last successful start are used.
     */
    @Test
    public void storedSettingsAreUsedWhenTheCmsIsDown() throws Exception {
        // A first successful start stores the settings that the later starts fall back to.
        AppDriver.openCamera(server, "ARiseClientId", "standin-ui").finish();
        // Answers for paths under /cms/ are cut off, so the start falls back to the stored
        // settings.
        server.setCutPath("/cms/");
        assertCustomUserInterface(AppDriver.openCamera(server, "ARiseClientId", "standin-ui"));
        server.setCutPath(null);
        // These settings name an image the server does not have.
        CameraActivity camera = AppDriver.openCamera(server, "ARiseClientId", "standin-lost-image");
        assertCustomUserInterface(camera);
        // The missing image is not written to the directory.
        assertFalse(new File(FileManager.sharedManager().getUserInterfaceDirectory(camera),
                "00000000000000000000000000000000.png").exists());
        // With the server stopped, no CMS request succeeds at all.
        server.stop();
        assertCustomUserInterface(AppDriver.openCamera(server, "ARiseClientId", "standin-ui"));
    }

    /** J3: a screen the system restores after the process ended has no client id; it still opens the camera. */
    @Test
    public void aRestoredScreenWithoutClientIdStillAddsThePreview() {
        // Built with no intent, so the screen has no client id, as when the system restores it.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The preview is added only after the CMS settings step, so that is awaited first.
        AppDriver.awaitCmsSettings();
        assertNotNull(CameraStandIn.preview(camera));
    }

    /** J3: the camera is set to JPEG pictures at quality 100 before its sizes are set. */
    @Test
    @Config(shadows = DeviceCamera.class)
    public void theCameraKeepsItsPictureFormat() {
        // With DeviceCamera each getParameters call returns a copy, so these values hold only if
        // the screen passed its changes back to the camera.
        CameraActivity camera = AppDriver.openCamera(server);
        Camera.Parameters parameters = CameraStandIn.camera(CameraStandIn.preview(camera)).getParameters();
        assertEquals(ImageFormat.JPEG, parameters.getPictureFormat());
        // The JPEG quality is read by its parameter key.
        assertEquals(100, parameters.getInt("jpeg-quality"));
        // A preview width of 640 shows the sizes were set as well.
        assertEquals(640, parameters.getPreviewSize().width);
    }

    /** J13: close finishes the screen; history and settings open their screens. */
    @Test
    public void theCameraButtonsOpenHistorySettingsAndClose() {
        CameraActivity camera = AppDriver.openCamera(server);
        view(camera, "sa_layout_camera_interface_history_btn").performClick();
        assertEquals(HistoryActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        view(camera, "sa_layout_camera_interface_setting_btn").performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        view(camera, "sa_layout_camera_interface_close_btn").performClick();
        assertTrue(camera.isFinishing());
    }

    /** J14: a camera that cannot be opened shows the error dialog; dismissing it finishes. */
    @Test
    @Config(shadows = UnavailableCamera.class)
    public void aCameraThatCannotOpenShowsAnErrorAndFinishes() {
        CameraActivity camera = AppDriver.<CameraActivity>startCamera(server).get();
        AppDriver.awaitCmsSettings();
        // Showing the surface makes the screen open the camera, which UnavailableCamera makes
        // throw.
        CameraStandIn.showSurface(camera);
        // The error dialog is shown from work posted to the main looper.
        ShadowLooper.idleMainLooper();

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(LangPrefs.sharedPrefs().cameraNotAvailable, ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Dismissing with the positive button finishes the screen once the posted work runs.
        assertTrue(camera.isFinishing());
    }

    /** The device stand-in for a camera whose parameters are read as a copy, as a device's are. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * The shadowed camera, needed to construct a Parameters object for it.
         */
        @RealObject
        private Camera real;

        @Implementation
        protected Camera.Parameters getParameters() {
            // Camera.Parameters has no public constructor, so reflection calls the one taking the
            // camera.
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                    ReflectionHelpers.ClassParameter.from(Camera.class, real));
            // Flattening and unflattening copies every key and value, so editing the returned
            // object leaves the camera's own parameters as they were.
            copy.unflatten(super.getParameters().flatten());
            return copy;
        }
    }

    /** The device stand-in for a camera that cannot be opened. */
    @Implements(Camera.class)
    public static class UnavailableCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Throws from open, as the camera service does when it refuses the connection.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }
}

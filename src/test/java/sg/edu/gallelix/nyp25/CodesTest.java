/*
 * Checks how the camera screen handles QR codes, EAN-13 barcodes and its connection-status banner.
 * ZXing renders each code into a temporary PNG, and CameraStandIn feeds that picture to the
 * preview of a camera opened against the server inherited from AppTest. Each test then polls with
 * AppDriver.waitUntil or waitForAlert until the entry layout or an AlertDialog appears. A known
 * code is confirmed by the parameters the server recorded under QRToAR or BARToAR. An unknown one
 * is confirmed by its dialog's title, text and buttons. LanguageLocationLogTest reuses the static
 * code helper.
 */
package sg.edu.gallelix.nyp25;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.edu.gallelix.nyp25.AppDriver.view;
import static sg.edu.gallelix.nyp25.RecognitionTest.shown;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.veltabex.framework.arise.camera.CameraActivity;
import com.veltabex.framework.arise.dialog.ProgressDialog;
import com.veltabex.framework.arise.webbrowser.SAWebBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CodesTest extends AppTest {

    /** A picture of the code, as printed: black modules on white. */
    static File code(String text, BarcodeFormat format, int width, int height) throws Exception {
        // The image is sized from the matrix and not from the requested width and height, so it
        // always matches whatever dimensions the writer returns.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Set modules become black (0) and unset ones become white (0xffffff), and
                // TYPE_INT_RGB has no alpha. A 300 by 300 QR request thus yields 90000 pixels,
                // each purely black or white.
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        // Every call creates a new temp file named code…png, and this method never deletes it.
        File file = File.createTempFile("code", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * Shows the picture and returns the AlertDialog that the code produces. The string passed to
     * waitForAlert only names what is being waited for.
     */
    static AlertDialog dialogAfter(CameraActivity camera, File picture) throws Exception {
        CameraStandIn.showImage(CameraStandIn.preview(camera), picture);
        return AppDriver.waitForAlert("the code's dialog");
    }

    static String title(AlertDialog dialog) {
        // The title is read from appcompat's alertTitle view, so these checks depend on the
        // support library's AlertDialog layout.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** J10: a QR code the server knows shows its entry. */
    @Test
    public void aKnownQrCodeShowsItsEntry() throws Exception {
        final CameraActivity camera = AppDriver.openCamera(server);
        CameraStandIn.showImage(CameraStandIn.preview(camera), code("STANDIN-QR-1", BarcodeFormat.QR_CODE, 300, 300));
        AppDriver.waitUntil("the entry", () -> shown(camera, "sa_activity_camera_layout_entry"));
        // The first recorded QRToAR request must carry the QR text as its token parameter. This
        // assumes no earlier QRToAR call was recorded on this server during the test.
        assertEquals("STANDIN-QR-1", server.recorded("QRToAR").get(0).get("token"));
    }

    /** J10: a QR code's entry that comes once the screen has paused is shown on its return. */
    @Test
    public void aQrCodesEntryThatComesWhilePausedIsShown() throws Exception {
        // The camera is started through a controller rather than openCamera so that the test can
        // pause and resume its lifecycle itself.
        ActivityController<CameraActivity> controller = AppDriver.startCamera(server);
        final CameraActivity camera = AppDriver.open(controller);
        // A one-second answer delay keeps the QR request pending, so the progress dialog is still
        // showing when the screen pauses.
        server.setDelayMillis(1000);
        CameraStandIn.showImage(CameraStandIn.preview(camera), code("STANDIN-QR-1", BarcodeFormat.QR_CODE, 300, 300));
        AppDriver.waitUntil("the code's progress dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // The pause comes while the answer is still outstanding. The entry must then become
        // visible during the pause, and the resume must not hide it again.
        controller.pause();
        AppDriver.waitUntil("the entry", () -> shown(camera, "sa_activity_camera_layout_entry"));
        controller.resume();
        assertTrue(shown(camera, "sa_activity_camera_layout_entry"));
    }

    /** J10: an unknown QR code shows its text: Open browses it, Cancel resumes scanning. */
    @Test
    public void anUnknownQrCodeOffersToOpenIt() throws Exception {
        CameraActivity camera = AppDriver.openCamera(server);
        // The text is a URL to a plain page, which the server answers as an unknown code, so the
        // QR dialog appears instead of an entry.
        String text = server.fileUrl("page.html");
        AlertDialog dialog = dialogAfter(camera, code(text, BarcodeFormat.QR_CODE, 300, 300));
        assertEquals("QR Code", title(dialog));
        // Cancel is the negative button, and scanning counts as resumed once the shadow camera
        // reports that it is previewing again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.waitUntil("scanning", () -> shadowOf(CameraStandIn.camera(CameraStandIn.preview(camera))).isPreviewing());

        // The same code is shown again, so the scanner must accept a repeated text after Cancel.
        dialog = dialogAfter(camera, code(text, BarcodeFormat.QR_CODE, 300, 300));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work that starts the browser before the started
        // intent is read.
        ShadowLooper.idleMainLooper();
        Intent browser = shadowOf(camera).getNextStartedActivity();
        assertEquals(SAWebBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals(text, browser.getStringExtra(SAWebBrowser.KEY_URL));
    }

    /** J11: a barcode the server knows shows its entry; an unknown one shows its type and value. */
    @Test
    public void barcodesShowTheirEntryOrTheirValue() throws Exception {
        final CameraActivity camera = AppDriver.openCamera(server);
        // The server knows this EAN-13 value as an entry. The 400 by 200 size gives the
        // one-dimensional code a wide, short picture.
        CameraStandIn.showImage(CameraStandIn.preview(camera), code("4006381333931", BarcodeFormat.EAN_13, 400, 200));
        AppDriver.waitUntil("the entry", () -> shown(camera, "sa_activity_camera_layout_entry"));
        // The barcode's format reaches the server spelled with a hyphen, as "EAN-13".
        assertEquals("EAN-13", server.recorded("BARToAR").get(0).get("type"));
        view(camera, "sa_layout_entry_close_btn").performClick();
        AppDriver.waitUntil("scanning", () -> !shown(camera, "sa_activity_camera_layout_entry"));

        // The second value is unknown to the server, so a dialog appears whose title carries the
        // format in parentheses.
        AlertDialog dialog = dialogAfter(camera, code("5901234123457", BarcodeFormat.EAN_13, 400, 200));
        assertEquals("Barcode (EAN-13)", title(dialog));
        // The value view's id is looked up by resource name at run time, in the camera's own
        // package.
        assertEquals("5901234123457", ((TextView) dialog.findViewById(camera.getResources().getIdentifier(
                "sa_dialog_barcode_view_code_value_tv", "id", camera.getPackageName()))).getText().toString());
    }

    /** J12: a slow server shows "Slow connection", then "No connection"; an answer hides it. */
    @Test
    public void aSlowServerShowsTheConnectionStatus() throws Exception {
        final CameraActivity camera = AppDriver.openCamera(server);
        // A seven-second answer delay keeps the recognition query pending long enough for the
        // banner to pass through both of its texts.
        server.setDelayMillis(7000);
        // Any target picture will do here; it only has to make the camera send a recognition
        // query.
        CameraStandIn.showImage(CameraStandIn.preview(camera), new File(RecognitionTest.TARGETS, "checker.png"));
        final TextView status = (TextView) view(camera, "sa_layout_connection_status_tv");
        AppDriver.waitUntil("slow", () -> shown(camera, "sa_layout_camera_interface_connection_status_rl")
                && "Slow connection".contentEquals(status.getText()));
        AppDriver.waitUntil("no connection", () -> "No connection".contentEquals(status.getText()));
        // With the delay removed the next answer comes back at once, and that answer must hide the
        // banner.
        server.setDelayMillis(0);
        AppDriver.waitUntil("an answer", () -> !shown(camera, "sa_layout_camera_interface_connection_status_rl"));
        // The check only requires that the banner is not VISIBLE, so either GONE or INVISIBLE
        // passes.
        assertTrue(view(camera, "sa_layout_camera_interface_connection_status_rl").getVisibility() != View.VISIBLE);
    }
}

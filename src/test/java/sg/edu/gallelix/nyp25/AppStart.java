/*
 * Runs the app end to end once: it starts the StandInServer, launches MainActivity with the server
 * preferences, presses Scan, opens the camera screen and writes screenshots, optionally showing
 * the camera an image first. The server is stopped in finally whether or not a step fails.
 * Screenshots render a window's decor view into a bitmap the size of the configured display.
 */
package sg.edu.gallelix.nyp25;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.veltabex.framework.arise.camerapreview.CameraPreviewBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The README's start command (not part of the test run): starts the stand-in server and the app in
 * its host as the system would, presses Scan, shows the camera the image named by -Dimage (if
 * any), prints what it sees and writes PNGs of the screens under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws IOException {
        StandInServer server = StandInServer.start();
        try {
            Map<String, String> preferences = AppDriver.serverPreferences(server);
            // -Dclient overrides the client id, which is otherwise standin.
            preferences.put("ARiseClientId", System.getProperty("client", "standin"));
            MainActivity main = AppDriver.startApp(preferences);
            WebView page = (WebView) main.findViewById(100);
            System.out.println("MainActivity loaded " + shadowOf(page).getLastLoadedUrl());
            screenshot(main, "main");

            System.out.println("Scan pressed");
            AppDriver.pressScan(main);
            // open waits for the CMS answer and the running preview before the screenshot is
            // taken.
            Activity camera = AppDriver.open(AppDriver.startNext(main));
            CameraPreviewBase preview = CameraStandIn.preview(camera);
            System.out.println(camera.getClass().getName() + " shows the camera preview");
            screenshot(camera, "camera");

            String image = System.getProperty("image");
            if (image != null && !image.isEmpty()) {
                System.out.println("The camera sees " + image);
                CameraStandIn.showImage(preview, new File(image));
                // Waits until the server has recorded any of the three request kinds, so any of
                // those routes counts as an answer.
                AppDriver.waitUntil("an answer", () -> !server.recorded("QueryRemote").isEmpty()
                        || !server.recorded("QRToAR").isEmpty() || !server.recorded("BARToAR").isEmpty());
                // Then gives the screen one more second of real time to react before the
                // screenshot.
                AppDriver.waitUntil("the screen to settle", settled(1000));
                screenshot(camera, "after-image");
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    // A dialog has its own window, which the activity's decor view doesn't
                    // include, so it is written separately.
                    screenshot(dialog.getWindow().getDecorView(), "dialog");
                }
            }
        } finally {
            server.stop();
        }
    }

    private static java.util.function.BooleanSupplier settled(long millis) {
        // The deadline is fixed when settled is called, not when the condition is first checked.
        final long end = System.currentTimeMillis() + millis;
        return () -> System.currentTimeMillis() > end;
    }

    static void screenshot(Activity activity, String name) throws IOException {
        screenshot(activity.getWindow().getDecorView(), name);
    }

    static void screenshot(View root, String name) throws IOException {
        // The display size comes from the Config qualifiers: 360 by 640 dp at xxhdpi, three pixels
        // per dp, gives 1080 by 1920 pixels.
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out at exactly the display size makes the drawing fill the whole
        // bitmap, whatever size the view last had.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        // Creates target/start on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getPath());
    }
}

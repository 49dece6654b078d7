package sg.edu.gallelix.nyp25;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.veltabex.framework.arise.camerapreview.CameraPreviewBase;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the camera device, for runs and tests: the display makes the preview's surface available, and
 * frames are NV21 bytes of the preview size made from an image file (fitted and centred on white,
 * as a camera would see a picture held in front of it), handed to Robolectric's camera.
 */
public final class CameraStandIn {

    private CameraStandIn() {
    }

    /** The camera screen's preview, or null when it has none. */
    static CameraPreviewBase preview(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    private static CameraPreviewBase find(View view) {
        if (view instanceof CameraPreviewBase) {
            return (CameraPreviewBase) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CameraPreviewBase found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Makes the preview's surface available, as the display does once the view is shown. */
    static CameraPreviewBase showSurface(Activity activity) {
        CameraPreviewBase preview = preview(activity);
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        return preview;
    }

    /** Hands the camera one frame showing the image file. */
    static void showImage(CameraPreviewBase preview, File image) throws IOException {
        Camera camera = camera(preview);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21(ImageIO.read(image), size.width, size.height));
    }

    static Camera camera(CameraPreviewBase preview) {
        try {
            Field field = CameraPreviewBase.class.getDeclaredField("mCamera");
            field.setAccessible(true);
            return (Camera) field.get(preview);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] nv21(BufferedImage image, int width, int height) {
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
        int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
        g.drawImage(image, (width - w) / 2, (height - h) / 2, w, h, null);
        g.dispose();

        byte[] out = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = frame.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, gr = (rgb >> 8) & 0xff, b = rgb & 0xff;
                out[y * width + x] = (byte) clamp((66 * r + 129 * gr + 25 * b + 128 >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int i = uv + (y / 2) * width + x;
                    out[i] = (byte) clamp((112 * r - 94 * gr - 18 * b + 128 >> 8) + 128);
                    out[i + 1] = (byte) clamp((-38 * r - 74 * gr + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * The device's JPEG encoder for camera frames, which Robolectric's YuvImage lacks: NV21 to a
     * JPEG of the given rectangle and quality (registered in robolectric.properties).
     */
    @Implements(YuvImage.class)
    public static class JpegEncoder {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int width = image.getWidth();
            byte[] nv21 = image.getYuvData();
            BufferedImage frame = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    int px = rect.left + x, py = rect.top + y;
                    int luma = (nv21[py * width + px] & 0xff) - 16;
                    int i = image.getHeight() * width + (py / 2) * width + (px & ~1);
                    int v = (nv21[i] & 0xff) - 128, u = (nv21[i + 1] & 0xff) - 128;
                    int r = clamp((298 * luma + 409 * v + 128) >> 8);
                    int g = clamp((298 * luma - 100 * u - 208 * v + 128) >> 8);
                    int b = clamp((298 * luma + 516 * u + 128) >> 8);
                    frame.setRGB(x, y, (r << 16) | (g << 8) | b);
                }
            }
            try {
                ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(quality / 100f);
                try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
                    writer.setOutput(out);
                    writer.write(null, new IIOImage(frame, null, null), param);
                }
                writer.dispose();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }
}

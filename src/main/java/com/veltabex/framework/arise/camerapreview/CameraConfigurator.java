/*
 * Chooses and applies Android camera settings through one shared instance. configure sets the
 * display orientation and capture rotation from the given configuration orientation. It then sets
 * JPEG format at full quality if the camera offers it, picks picture and preview sizes closest to
 * 4:3 within 640x480, and turns on auto white balance and continuous-video focus when supported.
 * Each step reads parameters from the camera and writes them back, so the order of reads and
 * writes decides which earlier settings survive. All steps run while holding the instance lock.
 */
package com.veltabex.framework.arise.camerapreview;

import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Singleton: the private constructor leaves the eagerly created default instance as the only one.
 */
public class CameraConfigurator {

    // Logcat
    private static final String										TAG								= "SA-sdk.CameraConfigs";

    // Default configurations.
    private static final int										OPTIMAL_PREVIEW_WIDTH			= 640;

    /**
     * Size caps: the size pickers only choose a size whose width and height both fit within these
     * values.
     */
    private static final int										OPTIMAL_PREVIEW_HEIGHT			= 480;

    private static final int										OPTIMAL_PICTURE_WIDTH			= 640;

    private static final int										OPTIMAL_PICTURE_HEIGHT			= 480;

    /**
     * Set only if it appears in the camera's supported picture formats.
     */
    private static final int										DEFAULT_PICTURE_FORMAT			= ImageFormat.JPEG;

    // Configurator.
    private static CameraConfigurator 								sDefaultConfigurator			= new CameraConfigurator();

    /**
     * Get the default configurator.
     * @return {@link #sDefaultConfigurator}
     */
    public static CameraConfigurator getDefaultConfigurator() {
        return sDefaultConfigurator;
    }

    /**
     * Construct a new CameraConfigurator object.
     */
    private CameraConfigurator() {
    }

    /**
     * Configure the camera.
     * @param camera The camera to be configured.
     */
    public void configure(final android.hardware.Camera camera, int orientation) {
        // A null camera makes the whole call a no-op.
        if (camera != null) {
            // The helpers lock on the same instance; Java monitors are re-entrant, so these nested
            // calls do not block.
            synchronized (this) {
                Parameters parameters = camera.getParameters();
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Display orientation rotates the on-screen preview, while setRotation below
                    // sets the rotation for captured pictures. An orientation that is neither
                    // portrait nor landscape leaves both unchanged.
                    camera.setDisplayOrientation(90);
                    parameters.set("orientation", "portrait");
                    parameters.setRotation(90);
                    // Written now because the parameters are read again from the camera later, and
                    // any unwritten change would be lost.
                    camera.setParameters(parameters);
                }
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    camera.setDisplayOrientation(0);
                    parameters.set("orientation", "landscape");
                    parameters.setRotation(0);
                    camera.setParameters(parameters);
                }

                // Configure picture format.
                configurePictureFormat(camera);
                // Read again, so that writing the sizes below keeps the format just set.
                parameters = camera.getParameters();

                // Configure picture size.
                Size pictureSize = getOptimalPictureSize(camera.getParameters().getSupportedPictureSizes());
                // The parameters re-read just above already include the picture format, so this
                // write keeps it.
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
                camera.setParameters(parameters);

                // Configure preview size.
                Size previewSize = getOptimalPreviewSize(camera.getParameters().getSupportedPreviewSizes());
                // The same parameters object still holds the picture size, so the write below
                // applies both sizes again.
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                camera.setParameters(parameters);

                // Configure white balance.
                configureWhiteBalance(camera);

                // Configure focus mode
                configureFocusMode(camera);
            }
        }
    }

    /**
     * Configure the picture format to be used for the given camera.
     * @param camera The camera being configured.
     */
    private void configurePictureFormat(final android.hardware.Camera camera) {
        if (camera != null) {
            synchronized (this) {
                Parameters parameters = camera.getParameters();
                // If JPEG is not among the supported formats, the format and quality stay as the
                // camera had them.
                for (int pictureFormat : parameters.getSupportedPictureFormats()) {
                    if (pictureFormat == DEFAULT_PICTURE_FORMAT) {
                        parameters.setPictureFormat(pictureFormat);

                        // Sets the JPEG quality to the maximum, 100.
                        parameters.set("jpeg-quality", 100);

                        camera.setParameters(parameters);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Get the most optimal available resolution for picture.
     * @param supportedSizes Supported resolution for picture.
     * @return The most optimal size.
     */
    private Size getOptimalPictureSize(final List<Size> supportedSizes) {
        // Stays null only when the list is null or empty.
        Size optimalSize = null;
        if (supportedSizes != null && !supportedSizes.isEmpty()) {
            // Sort the supported picture sizes in ascending order, depending on width.
            Collections.sort(supportedSizes, new Comparator<Size>() {

                @Override
                public int compare(final Size size1, final Size size2) {
                    // Ascending by width, then by height, so 640x360 sorts before 640x480 and
                    // index 0 holds the narrowest size.
                    int result = size1.width - size2.width;
                    if (result == 0) {
                        result = size1.height - size2.height;
                    }
                    return result;
                }
            });

            final float ratio = 4f / 3f;
            float differenceRatio = Float.MAX_VALUE;
            for (int i = 0; i < supportedSizes.size(); i++) {
                Size size = supportedSizes.get(i);
                // Example: 320x240, 640x480, 800x600 and 1280x720 give ratios of 1.333, 1.333,
                // 1.333 and 1.778. 320x240 is taken first, 640x480 replaces it because the
                // difference ties at 0, 800x600 exceeds the cap, and 1280x720 is farther from 4:3.
                // The result is 640x480.
                float r = (float) size.width / (float) size.height;
                float d = Math.abs(ratio - r);
                // Because of <=, a later size with an equal difference replaces an earlier one, so
                // the largest size within the cap wins among the best-matching ratios.
                if (d <= differenceRatio) {
                    // An oversized size never lowers differenceRatio, so a close ratio outside the
                    // cap cannot block smaller sizes.
                    if (size.width <= OPTIMAL_PICTURE_WIDTH && size.height <= OPTIMAL_PICTURE_HEIGHT) {
                        optimalSize = size;
                        differenceRatio = d;
                    }
                }
            }

            if (optimalSize == null && !supportedSizes.isEmpty()) {
                // When no size fits the cap, the smallest size after sorting is used; for example,
                // 800x600 from {800x600, 1280x720}.
                optimalSize = supportedSizes.get(0);
            }
        }
        return optimalSize;
    }

    /**
     * Get the most optimal available resolution for preview.
     * @param supportedSizes Supported resolution for preview.
     * @return The most optimal size.
     */
    private Size getOptimalPreviewSize(final List<Size> supportedSizes) {
        Size optimalSize = null;
        if (supportedSizes != null && !supportedSizes.isEmpty()) {
            // Sort the supported preview sizes in ascending order, depending on width.
            Collections.sort(supportedSizes, new Comparator<Size>() {

                @Override
                public int compare(final Size size1, final Size size2) {
                    int result = size1.width - size2.width;
                    if (result == 0) {
                        result = size1.height - size2.height;
                    }
                    return result;
                }
            });

            final float ratio = 4f / 3f;
            float differenceRatio = Float.MAX_VALUE;
            // Same selection as for pictures. With 176x144, 352x288, 640x480 and 1920x1080,
            // 352x288 replaces 176x144 at a tied difference of 0.111, 640x480 then wins with a
            // difference of 0, and 1920x1080 is skipped.
            for (int i = 0; i < supportedSizes.size(); i++) {
                Size size = supportedSizes.get(i);
                float r = (float) size.width / (float) size.height;
                float d = Math.abs(ratio - r);
                if (d <= differenceRatio) {
                    if (size.width <= OPTIMAL_PREVIEW_WIDTH && size.height <= OPTIMAL_PREVIEW_HEIGHT) {
                        optimalSize = size;
                        differenceRatio = d;
                    }
                }
            }

            if (optimalSize == null && !supportedSizes.isEmpty()) {
                // For example, when only 1280x720 and 1920x1080 are offered, the result is
                // 1280x720.
                optimalSize = supportedSizes.get(0);
            }
        }
        return optimalSize;
    }

    /**
     * Configure focus mode for preview.
     */
    private void configureFocusMode(final android.hardware.Camera camera) {
        if (camera != null) {
            synchronized (this) {
                Parameters parameters = camera.getParameters();
                List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                if (supportedFocusModes != null && !supportedFocusModes.isEmpty()) {
                    for (String modeString : supportedFocusModes) {
                        // compareToIgnoreCase returning 0 means the strings match regardless of
                        // case; if the mode is not listed, focus is left unchanged.
                        if ((android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO).compareToIgnoreCase(modeString) == 0) {
                            parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                            camera.setParameters(parameters);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Configure white balance for preview.
     */
    private void configureWhiteBalance(final android.hardware.Camera camera) {
        if (camera != null) {
            synchronized (this) {
                Parameters parameters = camera.getParameters();
                List<String> supportedWhiteBalances = parameters.getSupportedWhiteBalance();
                if (supportedWhiteBalances != null && !supportedWhiteBalances.isEmpty()) {
                    for (String whiteBalanceType : supportedWhiteBalances) {
                        // Same case-insensitive match; white balance stays unchanged when auto is
                        // not offered.
                        if ((android.hardware.Camera.Parameters.WHITE_BALANCE_AUTO).compareToIgnoreCase(whiteBalanceType) == 0) {
                            parameters.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_AUTO);
                            camera.setParameters(parameters);
                            break;
                        }
                    }
                }
            }
        }
    }

}

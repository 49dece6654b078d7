package com.veltabex.framework.arise.camerapreview;

import com.veltabex.framework.arise.barcode.BarcodeScanner;

/**
 * Holder for the listener interfaces used by CameraPreviewBase; it has no members of its own.
 */
public class CameraPreviewInterface {

    /**
     * onConnected hands over the shared camera; onNotAvailable is the only signal when no camera
     * can be used.
     */
    public interface CameraListener {
        /**
         * Invoked to notify handler that the preview has been connected to camera.

         * @param camera The shared camera object.
         */
        void onConnected(final android.hardware.Camera camera);

        /**
         * Invoked when the device currently does not have any camera that available for SnapARise.
         */
        void onNotAvailable();
    }

    public interface PreviewListener {

        /**
         * Invoked when the preview start rendering.
         */
        void onStartPreview();

        /**
         * Invoked when the preview stop rendering.
         */
        void onStopPreview();

        /**
         * Invoked when the surface texture available.
         */
        void onSurfaceTextureAvailable();
    }

    public interface QueryListener {

        /**
         * Called when the query receives a response.
         * @param response {@link String} object indicates the response message.
         */
        void onReceiveResponse(final String response);

        /**
         * Called when the connection is slow.
         */
        void onSlowConnection();

        /**
         * Called when there is no network connection.
         */
        void onNoConnection();
    }

    /**
     * Delivers a recognized barcode together with its type.
     */
    public interface BarcodeListener {

        /**
         * Called when a barcode is recognized and its value is available.
         *
         * @param type {@link BarcodeScanner.BarcodeType} value.
         * @param value The barcode value.
         */
        void onRecognizeBarcode(final BarcodeScanner.BarcodeType type, final String value);
    }


}

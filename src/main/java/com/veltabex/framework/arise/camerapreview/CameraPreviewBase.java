package com.veltabex.framework.arise.camerapreview;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;

import com.veltabex.framework.arise.barcode.BarcodeScanner;
import com.veltabex.framework.arise.barcode.BarcodeScanner.OnCompleteListener;
import com.veltabex.framework.arise.camerapreview.CameraPreviewInterface.BarcodeListener;
import com.veltabex.framework.arise.camerapreview.CameraPreviewInterface.CameraListener;
import com.veltabex.framework.arise.camerapreview.CameraPreviewInterface.PreviewListener;
import com.veltabex.framework.arise.camerapreview.CameraPreviewInterface.QueryListener;

/**
 * Base class for custom implementation of camera preview.
 */
public abstract class CameraPreviewBase extends TextureView implements SurfaceTextureListener, OnCompleteListener {

    protected static final String HANDLER_THREAD_NAME 			= "camera_preview_ir_handler_thread";
    protected static final String TAG 							= "SA-sdk.CameraPreview";

    /**
     * Shared camera object.
     */
    protected Camera                                            mCamera;

    /**
     * Callback buffer.
     */
    protected byte[]                                            mCallbackBuffer;

    /**
     * Latest camera frame received.
     */
    protected byte[]                                            mLatestCameraFrame;

    /**
     * Context the view was created with.
     */
    protected Context                                           mContext;

    /**
     * Camera listener.
     */
    protected CameraListener                                    mCameraListener;

    /**
     * Preview listener.
     */
    protected PreviewListener                                   mPreviewListener;

    /**
     * Query listener.
     */
    protected QueryListener                                     mQueryListener;

    /**
     * Barcode listener.
     */
    protected BarcodeListener                                   mBarcodeListener;

    /**
     * Preview callback.
     */
    protected PreviewCallback                                   mPreviewCallback;

    /**
     * Constructor.
     * @param context The context of the parent activity who created this view.
     */
    public CameraPreviewBase(final Context context) {
        // All three constructors run the same steps in the same order; a change to one belongs in
        // all of them.
        super(context);

        // initializePreviewCallback below is abstract and runs while this constructor is still
        // executing, before any subclass field initializers, so implementations must not rely on
        // subclass fields.
        mContext = context;

        // Set the on-complete-listener for the barcode scanner
        BarcodeScanner.sharedScanner().setOnCompleteListener(this);

        // Initialize the preview callback
        mPreviewCallback = initializePreviewCallback();

        // Set the surface texture listener
        setSurfaceTextureListener(this);
    }

    /**
     * Constructor.
     * @param context The context of the parent activity who created this view.
     */
    @SuppressWarnings("unused")
    public CameraPreviewBase(final Context context, final AttributeSet attrs) {
        // Same steps as the single-argument constructor, including the early call to
        // initializePreviewCallback.
        super(context, attrs);

        mContext = context;

        // Set the on-complete-listener for the barcode scanner
        BarcodeScanner.sharedScanner().setOnCompleteListener(this);

        // Initialize the preview callback
        mPreviewCallback = initializePreviewCallback();

        // Set the surface texture listener
        setSurfaceTextureListener(this);
    }

    /**
     * Constructor.
     * @param context The context of the parent activity who created this view.
     */
    @SuppressWarnings("unused")
    public CameraPreviewBase(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        // Same steps as the single-argument constructor, including the early call to
        // initializePreviewCallback.
        super(context, attrs, defStyleAttr);

        mContext = context;

        // Set the on-complete-listener for the barcode scanner
        BarcodeScanner.sharedScanner().setOnCompleteListener(this);

        // Initialize the preview callback
        mPreviewCallback = initializePreviewCallback();

        // Set the surface texture listener
        setSurfaceTextureListener(this);
    }

    /**
     * Set a camera listener for an instance of this class.
     * @param cameraListener The camera listener to be set.
     */
    public void setCameraListener(CameraListener cameraListener) {
        // Each setter replaces any previous listener; passing null clears it, since nothing here
        // rejects null.
        mCameraListener = cameraListener;
    }

    /**
     * Set a preview listener for an instance of this class.
     * @param previewListener The preview listener to be set.
     */
    public void setPreviewListener(PreviewListener previewListener) {
        mPreviewListener = previewListener;
    }

    /**
     * Set a query listener for an instance of this class.
     * @param queryListener The query listener to be set.
     */
    public void setQueryListener(QueryListener queryListener) {
        mQueryListener = queryListener;
    }

    /**
     * Set a barcode listener for an instance of this class.
     * @param barcodeListener The barcode listener to be set.
     */
    public void setBarcodeListener(BarcodeListener barcodeListener) {
        mBarcodeListener = barcodeListener;
    }

    /**
     * Return the latest camera frame received.
     * @return The latest camera frame received.
     */
    public byte[] getLatestCameraFrame() {
        // Returns the stored array itself, not a copy, so callers see whatever is later written
        // into it and should not modify it.
        return mLatestCameraFrame;
    }

    /**
     * Get the current preview width.
     * @return {@code int} value of the current preview width.
     */
    public abstract int getPreviewWidth();

    /**
     * Get the current preview height.
     * @return {@code int} value of the current preview height.
     */
    public abstract int getPreviewHeight();

    /**
     * The abstract method to release the resources of the shared camera object used by this class.
     */
    public abstract void releaseCamera();

    /**
     * The abstract method to connect to the shared camera object.
     */
    protected abstract void connectCamera();

    /**
     * Start the preview on the shared camera object.
     */
    public abstract void startPreview();

    /**
     * Stop the preview on the shared camera object which is being connected with this class.
     */
    public abstract void stopPreview();

    /**
     * Begin to query for barcode.
     */
    public abstract void startQuery();

    /**
     * Stop to query for barcode.
     */
    public abstract void stopQuery();

    /**
     * Initialize the preview callback.
     * @return {@link PreviewCallback} object.
     */
    protected abstract PreviewCallback initializePreviewCallback();
}

/*
 * Drives a legacy android.hardware.Camera preview on a TextureView surface and runs a
 * once-a-second recognition loop on its frames. When the surface becomes available, the camera is
 * opened, configured and bound to it. startPreview then registers a callback that copies each
 * full-size NV21 frame into mLatestCameraFrame through one reused buffer. startQuery starts a
 * background HandlerThread whose runnable takes the latest frame, scans it for barcodes locally
 * and, when online, sends a shrunken bitmap to ImageRecognitionManager; results come back through
 * the ResponseListener methods and go to the app's listeners. mCameraState tracks NOT_CONNECTED,
 * STOPPED and PREVIEWING, and the start, stop and release methods act only from the matching
 * state.
 */
package com.veltabex.framework.arise.nonnative;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;

import com.veltabex.framework.arise.barcode.BarcodeScanner;
import com.veltabex.framework.arise.camerapreview.CameraConfigurator;
import com.veltabex.framework.arise.camerapreview.CameraPreviewBase;
import com.veltabex.framework.arise.camerapreview.CameraState;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionManager;
import com.veltabex.framework.arise.utils.SALog;
import com.veltabex.framework.arise.utils.SAUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraPreview extends CameraPreviewBase implements ImageRecognitionManager.ResponseListener {
    /**
     * Starts disconnected. connectCamera moves it to STOPPED, startPreview moves it to PREVIEWING,
     * stopPreview moves it back to STOPPED and releaseCamera moves it to NOT_CONNECTED. The
     * getters and the query runnable read it without taking the lock.
     */
    private CameraState mCameraState = CameraState.NOT_CONNECTED;

    /**
     * Created once in initializeHandler and quit in releaseCamera; mIrHandler runs mIrRunnable on
     * this thread's looper, off the UI thread.
     */
    protected HandlerThread mIrHandlerThread;
    protected Handler mIrHandler;
    protected Runnable mIrRunnable;

    public CameraPreview(Context context) {
        super(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void connectCamera() {
        synchronized (this) {
            try {
                // Camera.open() opens the first back-facing camera and can return null when there
                // is none, which leaves the state STOPPED with a null mCamera; callers therefore
                // test mCamera as well as the state.
                mCamera = Camera.open();
                mCameraState = CameraState.STOPPED;
            } catch (Exception e) {
                SALog.e(TAG, "Exception occurred while connecting to hardware camera", e);
                // A failed open leaves both fields disconnected, which onSurfaceTextureAvailable
                // reports through onNotAvailable.
                mCamera = null;
                mCameraState = CameraState.NOT_CONNECTED;
            }
        }
    }

    @Override
    protected Camera.PreviewCallback initializePreviewCallback() {
        return new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                try {
                    // data is the buffer queued with addCallbackBuffer; an empty delivery is
                    // skipped, but the finally block still queues the buffer again.
                    if (data == null || data.length == 0) {
                        return;
                    }
                    int previewWidth = getPreviewWidth();
                    int previewHeight = getPreviewHeight();
                    if (previewWidth == -1 || previewHeight == -1) {
                        return;
                    }
                    // NV21 uses 12 bits per pixel, so a 640x480 preview gives 640*480*3/2 = 460800
                    // bytes, the same formula used to size mCallbackBuffer.
                    int expectedFrameDataLength = previewWidth * previewHeight * 3 / 2;
                    if (data.length == expectedFrameDataLength) {
                        // keep the frame only if its length matches the expected preview frame
                        // size; a copy, as the buffer goes back to the camera below while the
                        // query thread may still read the frame
                        mLatestCameraFrame = data.clone();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // With setPreviewCallbackWithBuffer the camera only delivers frames while a
                    // buffer is queued, so handing the single buffer back after every frame,
                    // including skipped or failed ones, keeps frames coming.
                    if (camera != null) {
                        camera.addCallbackBuffer(mCallbackBuffer);
                    }
                }
            }
        };
    }

    @Override
    public void releaseCamera() {
        synchronized (this) {
            // The query thread ends with the camera: a released preview is not queried again.
            if (mIrHandlerThread != null) {
                mIrHandlerThread.quit();
            }
            // From PREVIEWING the preview is stopped first, which moves the state to STOPPED, and
            // the camera is then released; in NOT_CONNECTED a second call does nothing.
            switch (mCameraState) {
                case PREVIEWING:
                    stopPreview();
                    if (mCamera != null) {
                        mCamera.release();
                        mCamera = null;
                        mCameraState = CameraState.NOT_CONNECTED;
                    }
                    break;
                case STOPPED:
                    if (mCamera != null) {
                        mCamera.release();
                        mCamera = null;
                        mCameraState = CameraState.NOT_CONNECTED;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int getPreviewWidth() {
        if (mCameraState == CameraState.NOT_CONNECTED || mCamera == null) {
            return -1;
        }
        // Reads the live camera parameters on each call; -1 means no camera, and the frame
        // callback and query runnable treat it as no usable frame size.
        return mCamera.getParameters().getPreviewSize().width;
    }

    @Override
    public int getPreviewHeight() {
        if (mCameraState == CameraState.NOT_CONNECTED || mCamera == null) {
            return -1;
        }
        return mCamera.getParameters().getPreviewSize().height;
    }

    @Override
    public void startPreview() {
        synchronized (this) {
            // Only a connected, stopped camera starts; calling this while previewing or
            // disconnected does nothing and notifies no listener.
            switch (mCameraState) {
                case STOPPED:
                    if (mCamera != null) {
                        // The callback is cleared and set again, then the one buffer sized in
                        // onSurfaceTextureAvailable is queued so the first frame has somewhere to
                        // land.
                        mCamera.setPreviewCallbackWithBuffer(null);
                        mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
                        mCamera.addCallbackBuffer(mCallbackBuffer);
                        mCamera.startPreview();
                        mCameraState = CameraState.PREVIEWING;
                        if (mPreviewListener != null) {
                            mPreviewListener.onStartPreview();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void stopPreview() {
        synchronized (this) {
            switch (mCameraState) {
                case PREVIEWING:
                    if (mCamera != null) {
                        // Frame delivery is detached before the preview halts; once the state
                        // leaves PREVIEWING the query runnable stops posting itself.
                        mCamera.setPreviewCallback(null);
                        mCamera.stopPreview();
                        mCameraState = CameraState.STOPPED;
                        if (mPreviewListener != null) {
                            mPreviewListener.onStopPreview();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void startQuery() {
        synchronized (this) {
            initializeHandler();

            if (mIrHandler != null && mIrRunnable != null) {
                // The first query runs one second after this call; each run then posts the next,
                // so the loop lasts while the preview stays in PREVIEWING.
                mIrHandler.postDelayed(mIrRunnable, 1000);
            }
        }
    }

    @Override
    public void stopQuery() {
        synchronized (this) {
            if (mIrHandler != null && mIrRunnable != null) {
                // Removes the pending run from the handler queue, which ends the self-posting loop
                // between runs.
                mIrHandler.removeCallbacks(mIrRunnable);
            }
        }
    }

    private Bitmap resizeFrameForRemoteQuery(Bitmap originalBmp) {
        int newWidth = 0;
        int newHeight = 0;
        // The shorter side is capped at 240 and the other side keeps the aspect ratio. For
        // example, 640x480 becomes 320x240 and 480x640 becomes 240x320; 176x144 keeps its size.
        // Square frames take the height branch.
        if (originalBmp.getWidth() < originalBmp.getHeight()) {
            if (originalBmp.getWidth() > 240) {
                newWidth = 240;
            } else {
                newWidth = originalBmp.getWidth();
            }
        } else {
            if (originalBmp.getHeight() > 240) {
                newHeight = 240;
            } else {
                newHeight = originalBmp.getHeight();
            }
        }

        if (newHeight > 0) {
            // Integer division truncates: for 500x333 the height branch gives newHeight 240 and
            // newWidth = 500*240/333 = 360.
            newWidth = originalBmp.getWidth() * newHeight / originalBmp.getHeight();
        } else if (newWidth > 0) {
            newHeight = originalBmp.getHeight() * newWidth / originalBmp.getWidth();
        }

        return SAUtils.getResizedBitmap(originalBmp, newHeight, newWidth);
    }

    /*
    TextureView.SurfaceTextureListener Implementation
     */

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        connectCamera();
        if (mCamera == null || mCameraState == CameraState.NOT_CONNECTED) {
            if (mCameraListener != null) {
                mCameraListener.onNotAvailable();
            }
        } else {
            // Configured with the current screen orientation before the buffer below is sized, so
            // the buffer follows the preview size the camera reports after configuration.
            CameraConfigurator.getDefaultConfigurator().configure(mCamera, getResources().getConfiguration().orientation);

            if (mCameraListener != null) {
                mCameraListener.onConnected(mCamera);
            }

            // One NV21-sized buffer is reused for every frame; it must exist before startPreview
            // queues it.
            mCallbackBuffer = new byte[getPreviewWidth() * getPreviewHeight() * 3 / 2];

            try {
                // Binding the texture does not start the preview; that waits for startPreview.
                mCamera.setPreviewTexture(surface);
                if (mPreviewListener != null) {
                    mPreviewListener.onSurfaceTextureAvailable();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        //leave it empty
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false leaves releasing the SurfaceTexture to the app under the TextureView
        // listener contract; the camera stays open here.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        //leave it empty
    }

    @Override
    public void onRecognize(BarcodeScanner.BarcodeType barcodeType, String barcodeValue) {
        // Forwards a recognized barcode to the app's barcode listener, if one is set.
        if (mBarcodeListener != null) {
            mBarcodeListener.onRecognizeBarcode(barcodeType, barcodeValue);
        }
    }

    @Override
    public void onNoResult() {

    }

    private void initializeHandler() {
        synchronized (this) {
            // Registers this view with the manager on every startQuery, so query results reach
            // onNormalConnection and the other callbacks.
            ImageRecognitionManager.getManager().setResponseListener(this);

            // The thread, handler and runnable are each built only on first use and reused by
            // later startQuery calls.
            if (mIrHandlerThread == null) {
                mIrHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
                mIrHandlerThread.start();
            }

            if (mIrHandler == null) {
                mIrHandler = new Handler(mIrHandlerThread.getLooper());
            }

            if (mIrRunnable == null) {
                mIrRunnable = new Runnable() {
                    @Override
                    public void run() {
                        byte[] curData = null;
                        int curWidth = -1;
                        int curHeight = -1;

                        try {
                            // The field is read once into a local, so the whole run works on one
                            // frame even if the preview callback swaps in a newer copy meanwhile.
                            curData = mLatestCameraFrame;

                            curWidth = getPreviewWidth();
                            curHeight = getPreviewHeight();

                        } catch (Exception e) {
                            SALog.e(TAG, "Exception occurred while preparing values for image recognition queries", e);
                        }

                        // If no frame has arrived yet or the camera is gone, the run returns
                        // without posting itself again, so the loop ends until startQuery is
                        // called again.
                        if (curData == null || curWidth == -1 || curHeight == -1) {
                            return;
                        }

                        // Outside PREVIEWING nothing is scanned or sent and no next run is posted.
                        if (mCameraState == CameraState.PREVIEWING) {
                            //scan barcode, local query
                            BarcodeScanner.sharedScanner().scan(curData, curWidth, curHeight);

                            // Without internet only the local barcode scan happens this round; the
                            // query listener hears onNoConnection and the loop goes on.
                            if (!SAUtils.checkInternetState(mContext)) {
                                SALog.e(TAG, "---- No internet access!!! ----");
                                if (mQueryListener != null) {
                                    mQueryListener.onNoConnection();
                                }
                            } else {
                                //send new query
                                YuvImage yuvImage = new YuvImage(curData, ImageFormat.NV21, curWidth, curHeight, null);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // The whole frame is compressed at JPEG quality 80 and decoded
                                // back, turning the NV21 bytes into a Bitmap that can be scaled.
                                yuvImage.compressToJpeg(new Rect(0, 0, curWidth, curHeight), 80, baos);
                                byte[] jpegByteArray = baos.toByteArray();
                                Bitmap bmp = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length);

                                Bitmap resizedBmp = resizeFrameForRemoteQuery(bmp);

                                ImageRecognitionManager.getManager().sendNewQuery(resizedBmp);

                                bmp.recycle();
                            }

                            //process next frame
                            mIrHandler.postDelayed(mIrRunnable, 1000);
                        }
                    }
                };
            }
        }
    }

    /**
     * Each of these connection callbacks passes straight through to mQueryListener and does
     * nothing when it is null.
     */
    @Override
    public void onNormalConnection(String responseString) {
        if (mQueryListener != null) {
            mQueryListener.onReceiveResponse(responseString);
        }
    }

    @Override
    public void onSlowConnection() {
        if (mQueryListener != null) {
            mQueryListener.onSlowConnection();
        }
    }

    @Override
    public void onNoConnection() {
        if (mQueryListener != null) {
            mQueryListener.onNoConnection();
        }
    }
}

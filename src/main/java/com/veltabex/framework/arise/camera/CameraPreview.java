package com.veltabex.framework.arise.camera;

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
import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionManager;
import com.veltabex.framework.arise.localtracking.LocalTrackingManager;
import com.veltabex.framework.arise.utils.SALog;
import com.veltabex.framework.arise.utils.SAUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Camera preview that connects to the camera when its surface is ready and keeps the latest NV21
 * frame. Once a second it sends that frame to the barcode scanner and to remote image recognition.
 */
public class CameraPreview extends CameraPreviewBase implements ImageRecognitionManager.ResponseListener
{
	//--------------------------------------------//
	// Camera state
	//--------------------------------------------//
	private CameraState						mCameraState = CameraState.NOT_CONNECTED;

	/**
	 * Created lazily in initializeHandler and reused across startQuery and stopQuery.
	 */
	protected HandlerThread					mIrHandlerThread;
	protected Handler						mIrHandler;
	protected Runnable						mIrRunnable;

	//--------------------------------------------//
	// Constructors
	//--------------------------------------------//
	/**
	 * Constructor. Does nothing.
	 *
	 * @param context Application / activity context
	 * @param attrs Styling attribute set
	 */
	public CameraPreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Constructor. Does nothing.
	 *
	 * @param context Application / activity context
	 * @param attrs Styling attribute set
	 * @param defStyle Style resource id
	 */
	public CameraPreview(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Constructor. Does nothing.
	 *
	 * @param context Application / activity context
	 */
	public CameraPreview(Context context)
	{
		super(context);
	}

	//--------------------------------------------//
	// Overrides
	//--------------------------------------------//
	/**
	 * Implementation of camera connection.
	 * Executes in try-catch block to handle exceptions occurring because of the hardware camera.
	 * (e.g. camera not available)
	 */
	@Override
	protected void connectCamera()
	{
		synchronized (this) {
			try {
				// Camera.open() returns null when there is no back-facing camera, yet the state
				// still becomes STOPPED. Callers therefore check mCamera as well as the state, as
				// onSurfaceTextureAvailable does.
				mCamera = Camera.open();
				mCameraState = CameraState.STOPPED;
			} catch (Exception e) {
				SALog.e(TAG, "Exception occurred while connecting to hardware camera", e);
				mCamera = null;
				mCameraState = CameraState.NOT_CONNECTED;
			}
		}
	}

	/**
	 * Instantiates camera preview callback.
	 * The callback is responsible for setting the latest frame data and passing the frame
	 * to the local tracking when the native library is supported.
	 *
	 * @return The preview callback instance
	 */
	@Override
	protected Camera.PreviewCallback initializePreviewCallback()
	{
		return new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera)
			{
				try {
					if (data == null || data.length == 0) {
						return;
					}

					int previewWidth = getPreviewWidth();
					int previewHeight = getPreviewHeight();
					// -1 means no connected camera.
					if (previewWidth == -1 || previewHeight == -1) {
						return;
					}

					// Validate the length of the incoming data.
					// This will check the data size against known width, height and image color format
					// and prevent invalid data from being set.
					int theoreticalLength = previewWidth * previewHeight * 3 / 2;
					// NV21 uses 12 bits per pixel, e.g. 640x480 gives 460800 bytes. Frames of any
					// other length are not stored but still go to local tracking.
					// A copy is kept: the buffer goes back to the camera below and is refilled
					// while the query thread may still read the frame.
					if (data.length == theoreticalLength) {
						mLatestCameraFrame = data.clone();
					}

					// Pass a frame to LocalTrackingManager
					if (SAConfigs.getConfigs().isNativeLibrarySupported()) {
						LocalTrackingManager.sharedManager().setCameraFrame(data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Hand the buffer back to the camera for the next frame
					if (camera != null) camera.addCallbackBuffer(mCallbackBuffer);
				}
			}
		};
	}

	/**
	 * Release methods for camera.
	 * This will release any hardware camera which we might have connected previously.
	 */
	@Override
	public void releaseCamera()
	{
		synchronized (this) {
			// The query thread ends with the camera: a released preview is not queried again.
			if (mIrHandlerThread != null) mIrHandlerThread.quit();

			// Both connected states end as NOT_CONNECTED. A previewing camera is stopped before it
			// is released.
			switch (mCameraState) {
			case PREVIEWING:
				// In case of releasing camera while previewing, stop the preview beforehand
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

			case NOT_CONNECTED:
				break;
			}
		}
	}

	@Override
	public int getPreviewWidth()
	{
		// Reads the camera parameters on every call; -1 means not connected.
		return mCameraState != CameraState.NOT_CONNECTED && mCamera != null ?
				mCamera.getParameters().getPreviewSize().width : -1;
	}

	@Override
	public int getPreviewHeight()
	{
		return mCameraState != CameraState.NOT_CONNECTED && mCamera != null ?
				mCamera.getParameters().getPreviewSize().height : -1;
	}

	/**
	 * Start preview. Setting the preview callback also sets the callback's receive buffer.
	 * After this method has been called and succeeded the first time, {@link #startPreview()} will do nothing
	 * until {@link #stopPreview()} is called.
	 */
	@Override
	public void startPreview()
	{
		synchronized (this) {
			switch (mCameraState) {
			case STOPPED:
				if (mCamera != null) {
					// Passing null clears the callback and any queued buffers, so exactly one
					// buffer is queued below.
					mCamera.setPreviewCallbackWithBuffer(null);
					mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
					// Only one buffer is in flight. The camera drops frames until the callback
					// returns it.
					mCamera.addCallbackBuffer(mCallbackBuffer);
					mCamera.startPreview();
					mCameraState = CameraState.PREVIEWING;
					if (mPreviewListener != null) mPreviewListener.onStartPreview();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Stops current camera preview.
	 * If there are any outstanding data refresh requests, they should first be flushed before calling this
	 * to avoid receiving invalid data.
	 * If continuous data requests are needed to be managed, {@link #stopQuery()} before calling this.
	 */
	@Override
	public void stopPreview()
	{
		synchronized (this) {
			switch (mCameraState) {
			case PREVIEWING:
				if (mCamera != null) {
					// Reset all preview callbacks
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
					mCameraState = CameraState.STOPPED;
					if (mPreviewListener != null) mPreviewListener.onStopPreview();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void startQuery()
	{
		synchronized (this) {
			initializeHandler();

			if (mIrHandler != null && mIrRunnable != null) {
				// The first query runs after 1000 ms, and each run reschedules itself.
				mIrHandler.postDelayed(mIrRunnable, 1000);
			}
		}
	}

	@Override
	public void stopQuery()
	{
		synchronized (this) {
			if (mIrHandler != null && mIrRunnable != null) {
				mIrHandler.removeCallbacks(mIrRunnable);
			}
		}
	}

	/**
	 * Caps the shorter side at 240 px and keeps the aspect ratio. Portrait 480x640 gives 240x320.
	 * Landscape 1280x720 gives 426x240, since integer division truncates. A smaller frame keeps
	 * its size.
	 */
	private Bitmap resizeFrameForRemoteQuery(Bitmap originalBmp)
	{
		int newHeight = 0;
		int newWidth = 0;

		if (originalBmp.getWidth() < originalBmp.getHeight()) {
			// Portrait mode
			newWidth = originalBmp.getWidth() > 240 ? 240 : originalBmp.getWidth();
		} else {
			// Landscape mode
			newHeight = originalBmp.getHeight() > 240 ? 240 : originalBmp.getHeight();
		}

		if (newHeight > 0) newWidth = originalBmp.getWidth() * newHeight / originalBmp.getHeight();
		else if (newWidth > 0) newHeight = originalBmp.getHeight() * newWidth / originalBmp.getWidth();

		return SAUtils.getResizedBitmap(originalBmp, newHeight, newWidth);
	}

	//--------------------------------------------//
	// SurfaceTextureListener implementation
	//--------------------------------------------//
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		connectCamera();

		if (mCamera == null || mCameraState == CameraState.NOT_CONNECTED) {
			// Failed to connect
			if (mCameraListener != null) {
				mCameraListener.onNotAvailable();
			}
		} else {
			// The camera must be configured first, because the callback buffer created below is
			// sized from the preview size this sets.
			CameraConfigurator.getDefaultConfigurator().configure(mCamera, getResources().getConfiguration().orientation);

			// Connected successfully
			if (mCameraListener != null) {
				// The listener receives the camera before the preview texture is attached.
				mCameraListener.onConnected(mCamera);
			}

			// Generate buffer in preparation for callback
			mCallbackBuffer = new byte[getPreviewWidth() * getPreviewHeight() * 3 / 2];
			try {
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
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		// Returning false leaves releasing the SurfaceTexture to its owner rather than the
		// TextureView.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
	//--------------------------------------------//

	//--------------------------------------------//
	// Barcode scanning callback
	//--------------------------------------------//
	@Override
	public void onRecognize(BarcodeScanner.BarcodeType type, String value)
	{
		if (mBarcodeListener != null) mBarcodeListener.onRecognizeBarcode(type, value);
	}

	@Override
	public void onNoResult() { }

	//--------------------------------------------//
	// Image recognition handler callbacks
	//--------------------------------------------//
	private void initializeHandler()
	{
		synchronized (this) {
			// Registered on every startQuery so responses come back to this preview.
			ImageRecognitionManager.getManager().setResponseListener(this);

			// The thread is created once and kept for later queries.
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
					public void run()
					{
						byte[] curData;
						int curWidth;
						int curHeight;

						try {
							// getParameters can throw once the camera is released; such a tick
							// then skips its work.
							curData = mLatestCameraFrame;
							curWidth = getPreviewWidth();
							curHeight = getPreviewHeight();
						} catch (Exception e) {
							SALog.e(TAG, "Exception occurred while preparing values for image recognition queries", e);
							curData = null;
							curWidth = curHeight = -1;
						}

						// The runnable reschedules itself only inside this branch. A tick with
						// no frame, or outside PREVIEWING, ends the loop until startQuery is
						// called again.
						if (curData != null && curWidth != -1 && curHeight != -1 && mCameraState == CameraState.PREVIEWING) {
							// Send the frame to BarcodeScanner
							BarcodeScanner.sharedScanner().scan(curData, curWidth, curHeight);

							// Send the frame to server for recognition
							if (!SAUtils.checkInternetState(mContext)) {
								SALog.e(TAG, "---- No internet access!!! ----");
								if (mQueryListener != null) {
									mQueryListener.onNoConnection();
								}
							} else {
								// NV21 matches the preview frame layout; the full frame is
								// compressed to JPEG at quality 80.
								YuvImage yuvImage = new YuvImage(curData, ImageFormat.NV21, curWidth, curHeight, null);
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								yuvImage.compressToJpeg(new Rect(0, 0, curWidth, curHeight), 80, baos);
								byte[] jpegByteArray = baos.toByteArray();
								Bitmap bmp = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length);

								Bitmap resizedBmp = resizeFrameForRemoteQuery(bmp);
								ImageRecognitionManager.getManager().sendNewQuery(resizedBmp);
								// The full-size bitmap is recycled after the query; the
								// resized bitmap goes to the manager.
								bmp.recycle();
							}

							// Re-schedule next runnable
							mIrHandler.postDelayed(mIrRunnable, 1000);
						}
					}
				};
			}
		}
	}
	
	@Override
	public void onNormalConnection(String response)
	{
		// Responses are forwarded as received, with no parsing here.
		if (mQueryListener != null) mQueryListener.onReceiveResponse(response);
	}

	@Override
	public void onSlowConnection()
	{
		if (mQueryListener != null) mQueryListener.onSlowConnection();
	}

	@Override
	public void onNoConnection()
	{
		if (mQueryListener != null) mQueryListener.onNoConnection();
	}
}

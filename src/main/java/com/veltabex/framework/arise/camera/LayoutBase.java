/*
 * Base class for the camera-screen layouts. Each constructor stores the context, creates a handler
 * bound to the main looper and then calls the subclass's inflateViews, so subclasses find their
 * views, mCameraIv included, during construction. setCameraFrame turns an NV21 preview frame into
 * a small rotated bitmap in mCameraIv, or hides that view when its arguments are invalid. show,
 * hide, close and clearContents are left to subclasses, and close listeners are told when a layout
 * is removed.
 */
package com.veltabex.framework.arise.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;

public abstract class LayoutBase extends RelativeLayout {
    protected Context mContext;
    /**
     * Handler on the main looper that the re-post-to-main-thread pattern in this class and its
     * subclasses uses.
     */
    protected Handler mMainHandler;

    /**
     * Assigned by subclasses in inflateViews and may stay null, so every use checks it first.
     */
    protected ImageView mCameraIv;

    /**
     * Optional listener; it may be null, and callers check it before invoking.
     */
    protected OnCloseListener mOnCloseListener;

    /**
     * {@inheritDoc}
     */
    public LayoutBase(Context context) {
        super(context);
        mContext = context;
        mMainHandler = new Handler(Looper.getMainLooper());
        // inflateViews runs inside this constructor before subclass field initializers, so a field
        // it assigns must have no initializer, or the initializer would overwrite it.
        inflateViews(context);
    }

    /**
     * {@inheritDoc}
     */
    public LayoutBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mMainHandler = new Handler(Looper.getMainLooper());
        inflateViews(context);
    }

    /**
     * {@inheritDoc}
     */
    public LayoutBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mMainHandler = new Handler(Looper.getMainLooper());
        inflateViews(context);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    /**
     * shows the given camera preview frame, or hides the camera frame if the arguments are invalid
     *
     * @param cameraFrame   frame in NV21 format
     * @param previewWidth  frame width
     * @param previewHeight frame height
     */
    @MainThread
    public void setCameraFrame(final byte[] cameraFrame, final int previewWidth, final int previewHeight) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setCameraFrame(cameraFrame, previewWidth, previewHeight);
                }
            });
        } else {
            boolean isValidArguments = true;
            // Any invalid argument (null or empty data, or a non-positive size) hides the camera
            // view instead of drawing.
            if (cameraFrame == null || cameraFrame.length == 0) {
                isValidArguments = false;
            }

            if (previewWidth <= 0) {
                isValidArguments = false;
            }

            if (previewHeight <= 0) {
                isValidArguments = false;
            }

            if (!isValidArguments) {
                clearCameraFrame();
            } else {
                // convert frame
                if (mCameraIv != null) {
                    mCameraIv.setVisibility(View.VISIBLE);

                    YuvImage yuv_image = new YuvImage(cameraFrame, ImageFormat.NV21, previewWidth, previewHeight, null);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The whole frame is compressed to JPEG at quality 80 only so that
                    // BitmapFactory can decode it.
                    yuv_image.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 80, byteArrayOutputStream);
                    byte[] jpegByteArray = byteArrayOutputStream.toByteArray();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decoding at 1/8 size, e.g. a 1280x720 frame gives a 160x90 bitmap, which
                    // becomes 90x160 after the rotation below.
                    options.inSampleSize = 8;
                    Bitmap cameraFrameBmp = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length, options);

                    Matrix matrix = new Matrix();
                    // Rotates 90 degrees clockwise; the true flag below turns on filtering during
                    // the transform.
                    matrix.postRotate(90);
                    Bitmap rotatedBmp = Bitmap.createBitmap(cameraFrameBmp , 0, 0, cameraFrameBmp.getWidth(), cameraFrameBmp.getHeight(), matrix, true);

                    // The unrotated bitmap is recycled once the rotated copy exists; only the
                    // rotated one is shown.
                    cameraFrameBmp.recycle();

                    // show the bitmap
                    mCameraIv.setScaleType(ImageView.ScaleType.FIT_XY);
                    mCameraIv.setImageBitmap(rotatedBmp);
                }
            }
        }
    }

    @MainThread
    protected void clearCameraFrame() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    clearCameraFrame();
                }
            });
        } else if (mCameraIv != null) {
            // Hides the view but leaves the last bitmap set in it.
            mCameraIv.clearAnimation();
            mCameraIv.setVisibility(View.GONE);
        }
    }

    /**
     * shows the layout on screen
     */
    @MainThread
    public abstract void show();

    /**
     * hides the layout on screen, but doesn't actually remove from the screen
     */
    @MainThread
    public abstract void hide();

    /**
     * removes the layout from the screen
     */
    @MainThread
    public abstract void close();

    /**
     * removes and clears the content of the layout
     */
    @MainThread
    public abstract void clearContents();

    /**
     * intializes the views of the respective layouts
     */
    @MainThread
    protected abstract void inflateViews(Context context);

    /**
     * Callback invoked by a subclass's close() once the layout has been taken off screen.
     */
    public interface OnCloseListener {
        /**
         * invoked when the layout is actually removed from screen
         *
         * @param layout the layout which is removed from the screen
         */
        @MainThread
        void onClose(LayoutBase layout);
    }
}

package com.veltabex.framework.arise.assets.augmentedreality;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;

import com.veltabex.framework.arise.assets.gdxfragmentar.GdxFragmentARBase;
import com.veltabex.framework.arise.localtracking.LocalTrackingManager;
import com.veltabex.framework.arise.utils.ARiseGLUtils;
import com.veltabex.framework.arise.utils.SALog;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL surface that shows a MediaPlayer's output through a SurfaceTexture and also receives that
 * player's callbacks. mVideoState starts STOPPED, becomes PREPARED in onPrepared, PLAYING or
 * PAUSED through playVideo and pauseVideo, and returns to STOPPED only through stopVideo.
 */
public class ARVideoSurfaceView extends GLSurfaceView
implements MediaPlayer.OnBufferingUpdateListener,
MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener,
MediaPlayer.OnPreparedListener
{
    private static final String TAG = "SA-sdk.GLSurfaceView";

    public GdxFragmentARBase arBase;

    public interface OnStateChangeListener {
        void onStateChange(ARVideoSurfaceView.VideoState state);
    }

    public enum VideoState {
        STOPPED,
        PREPARED,
        PAUSED,
        PLAYING,
        COMPLETED,
        ERROR
    }

    // Related to rendering
    private Renderer mRenderer;

    // Other graphics related private members
    private Context mContext;
    private Handler mMainHandler;
    private ARVideoSurfaceView.OnStateChangeListener mOnStateChangeListener;

    // Video related private members
    private MediaPlayer mMediaPlayer;
    private ARVideoSurfaceView.VideoState mVideoState;
    private String mVideoUrl;
    private int mVideoTextureId;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoOffsetX;
    private int mVideoOffsetY;

    // UI related private members
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Creates a GLSurfaceView for the purpose of rendering the Augmented Reality video.
     *
     * @param context   Context of the surface view.
     */
    public ARVideoSurfaceView(Context context) {
        super(context);

        // Initialize the context and the main handler
        mContext = context;
        // Bound to the main looper so that show, hide and prepareVideo can repost themselves when
        // they are called from another thread, such as the GL thread.
        mMainHandler = new Handler(Looper.getMainLooper());

        // Set related to rendering
        setEGLContextClientVersion(2);
        // RGBA 8888 with a 16-bit depth buffer and no stencil. The alpha channel is what lets the
        // translucent surface and the transparent clear color show what lies behind. Like the
        // client version, this must be set before setRenderer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mRenderer = new Renderer();
        // setRenderer starts the GL thread. setDefaultConfigurations runs after it because
        // setRenderMode needs that thread to exist.
        setRenderer(mRenderer);

        // Set the default configurations
        setDefaultConfigurations();
    }

    /**
     * Creates a GLSurfaceView for the purpose of rendering the Augmented Reality video.
     *
     * @param context   Context of the surface view.
     * @param attrs     An AttributeSet specifying attributes for the view.
     */
    public ARVideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize the context and the main handler
        mContext = context;
        mMainHandler = new Handler(Looper.getMainLooper());

        // Set related to rendering
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mRenderer = new Renderer();
        setRenderer(mRenderer);

        // Set the default configurations
        setDefaultConfigurations();
    }

    /**
     * Show the AR video surface view.
     */
    public void show() {
        // Must run on the main thread
        if (Looper.getMainLooper() != Looper.myLooper()) {
            // The posted call runs later on the main thread, so the caller returns before the view
            // becomes visible.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        } else {
            setVisibility(VISIBLE);
        }
    }

    /**
     * Hide the AR video surface view.
     */
    public void hide() {
        // Must run on the main thread
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            });
        } else {
            // Shares this view's lock with play, pause and stop, so the state check and the pause
            // cannot interleave with them.
            synchronized (this) {
                if (mVideoState == VideoState.PLAYING) {
                    pauseVideo();
                }
                clearAnimation();
                setVisibility(GONE);
            }
        }
    }

    /**
     * Set a callback that listens to video state changes.
     */
    public void setOnStateChangeListener(ARVideoSurfaceView.OnStateChangeListener listener) {
        mOnStateChangeListener = listener;
    }

    /**
     * Get the the current state of the video.
     *
     * @return          The current video state.
     */
    public ARVideoSurfaceView.VideoState getState() {
        return mVideoState;
    }

    /**
     * Read by prepareVideo, which onSurfaceCreated triggers. The URL therefore has to be set
     * before the surface is created.
     */
    public void setVideoUrl(String videoUrl) {
        mVideoUrl = videoUrl;
    }

    /**
     * Set the desired video size for display. If the size isn't valid, the current size is kept.
     *
     * @param width         The width of the video.
     * @param height        The height of the video.
     */
    public void setVideoSize(int width, int height) {
        if (width > 0 && height > 0) {
            // Multiplying before dividing keeps integer precision. For example, setVideoSize(320,
            // 568) stores 240 by 320.
            mVideoWidth = width*240/320;
            mVideoHeight = height*320/568;
        }
    }

    /**
     * The array is stored, not copied, and onDrawFrame scales and translates a copy of it, so a
     * matrix drawn twice is placed the same both times. Pass a new array on each update.
     */
    public void updateMvpMatrix(final float[] mvpMatrix) {
        if (mRenderer != null) {
            mRenderer.updateMvpMatrix(mvpMatrix);
        }
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Prepare the video so that it buffers the media and is ready to play the video. Call this
     * method prior to playing the Augmented Reality video.
     */
    public void prepareVideo() {
        // Must run on the main thread
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    prepareVideo();
                }
            });
        } else {
            synchronized (this) {
                SALog.i(TAG, "prepareVideo(): " + mVideoUrl);

                // Attach the texture made on the GL thread to Media player to display the video
                // The renderer keeps this SurfaceTexture so that onDrawFrame can latch each
                // decoded frame into the texture.
                SurfaceTexture surfaceTexture = new SurfaceTexture(mVideoTextureId);
                mRenderer.setSurfaceTexture(surfaceTexture);
                Surface surface = new Surface(surfaceTexture);

                try {
                    // A new player is created on every call. stopVideo or a new surface releases
                    // the old one, so replaying requires calling prepareVideo again.
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.reset();
                    mMediaPlayer.setDataSource(mContext, Uri.parse(mVideoUrl));
                    mMediaPlayer.setLooping(false);
                    mMediaPlayer.setSurface(surface);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // prepareAsync returns at once. onPrepared later sets PREPARED and starts
                    // playback.
                    mMediaPlayer.prepareAsync();
                    mMediaPlayer.setOnBufferingUpdateListener(this);
                    mMediaPlayer.setOnCompletionListener(this);
                    mMediaPlayer.setOnErrorListener(this);
                    mMediaPlayer.setOnPreparedListener(this);

                } catch (IOException ioe) {
                    // On any of these failures mVideoState is left unchanged, so playVideo still
                    // refuses to start while it is STOPPED.
                    SALog.e(TAG, "IOException occurred while preparing Augmented Reality video", ioe);

                } catch (IllegalArgumentException iae) {
                    SALog.e(TAG, "IllegalArgumentException occurred while preparing Augmented Reality video", iae);

                } catch (SecurityException se) {
                    SALog.e(TAG, "SecurityException occurred while preparing Augmented Reality video", se);

                } catch (IllegalStateException ise) {
                    SALog.e(TAG, "IllegalStateException occurred while preparing Augmented Reality video", ise);
                } finally {
                    // The player keeps its own reference to the surface
                    surface.release();
                }
            }
        }
    }

    /**
     * Play the Augmented Reality video.
     *
     * Note: Call prepareVideo() prior to calling this method.
     */
    public void playVideo() {
        synchronized (this) {
            // Only STOPPED is refused. PREPARED, PAUSED, COMPLETED and ERROR all attempt start,
            // and any player exception is logged rather than thrown.
            if (mVideoState == VideoState.STOPPED) {
                SALog.e(TAG, "Failed to play the Augmented Reality video. Call prepareVideo() first.");

            } else {
                try {
                    SALog.i(TAG, "playVideo()");
                    mMediaPlayer.start();
                    mVideoState = VideoState.PLAYING;

                    if (mOnStateChangeListener != null) {
                        // The listener runs while this view's lock is held, on whichever thread
                        // called playVideo.
                        mOnStateChangeListener.onStateChange(VideoState.PLAYING);
                    }

                } catch (IllegalStateException ise) {
                    SALog.e(TAG, "IllegalStateException occurred while starting the Augmented Reality video", ise);

                } catch (Exception e) {
                    SALog.e(TAG, "Exception occurred while starting the Augmented Reality video", e);
                }
            }
        }
    }

    /**
     * Pause the Augmented Reality video.
     *
     * Note: Call prepareVideo() prior to playing and then call playVideo() prior to calling
     * this method.
     */
    public void pauseVideo() {
        synchronized (this) {
            try {
                SALog.i(TAG, "pauseVideo()");
                // No state check happens here. If the player rejects the pause, the exception is
                // logged and mVideoState stays as it was.
                mMediaPlayer.pause();
                mVideoState = VideoState.PAUSED;

                if (mOnStateChangeListener != null) {
                    mOnStateChangeListener.onStateChange(VideoState.PAUSED);
                }

            } catch (IllegalStateException ise) {
                SALog.e(TAG, "IllegalStateException occurred while pausing the Augmented Reality video", ise);

            } catch (Exception e) {
                SALog.e(TAG, "Exception occurred while pausing the Augmented Reality video", e);
            }
        }
    }

    /**
     * Stop the Augmented Reality video.
     *
     * Note: Call prepareVideo() prior to playing and then call playVideo() prior to calling
     * this method.
     *
     * This method will release the media player so we have to call prepareVideo() before
     * playing an Augmented Reality video again.
     */
    public void stopVideo() {
        synchronized (this) {
            try {
                SALog.i(TAG, "stopVideo()");
                mMediaPlayer.stop();
                // The state changes only if stop succeeds. If stop throws, the catch below still
                // releases the player.
                mVideoState = VideoState.STOPPED;

                if (mOnStateChangeListener != null) {
                    mOnStateChangeListener.onStateChange(VideoState.STOPPED);
                }

                // A released player cannot be reused, and the next prepareVideo creates a new one.
                mMediaPlayer.release();

            } catch (IllegalStateException ise) {
                SALog.e(TAG, "IllegalStateException occurred while stopping the Augmented Reality video", ise);
                mMediaPlayer.release();

            } catch (Exception e) {
                SALog.e(TAG, "Exception occurred while stopping the Augmented Reality video", e);
            }
        }
    }

    /**
     * Set default video and surface configurations.
     */
    private void setDefaultConfigurations() {
        // Store the screen size
        mScreenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = mContext.getResources().getDisplayMetrics().heightPixels;

        // Make the surface on top, setZOrderOnTop(true)
        setZOrderOnTop(true);

        // Render only when requested, on a translucent surface
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Together with the transparent clear color, this lets the camera view behind the surface
        // show around the video.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        // Screen and media player settings
        setKeepScreenOn(true);
        // While the state is STOPPED the renderer draws nothing and playVideo refuses to start,
        // until onPrepared runs.
        mVideoState = VideoState.STOPPED;
        mVideoWidth = 240;  //240 by 160 is the default size of an AR video
        mVideoHeight = 160;
        // The renderer divides these offsets by the entrance scale so that the translation stays
        // in unscaled units.
        mVideoOffsetX = 0;
        mVideoOffsetY = 0;
    }

    /******************************
     * MEDIA PLAYER CALLBACKS
     ******************************/
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        SALog.i(TAG, String.format("onBufferingUpdate: %d", percent));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // mVideoState is not changed here. Only the listener is told COMPLETED.
        SALog.i(TAG, "onCompletion");

        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.onStateChange(VideoState.COMPLETED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        SALog.e(TAG, "onError:");
        SALog.e(TAG, "... what = " + what);
        SALog.e(TAG, "... extra = " + extra);

        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.onStateChange(VideoState.ERROR);
        }
        // A playback error also reopens the entry layout, but only when arBase and its click
        // listener are set.
        if (arBase != null)
        {
            if (arBase.mOnButtonClickListener != null)
            {
                arBase.mOnButtonClickListener.openEntryLayout();
            }
        }
        // Returning false makes MediaPlayer call onCompletion too, so the listener receives ERROR
        // followed by COMPLETED.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        SALog.i(TAG, "onPrepared()");
        mVideoState = VideoState.PREPARED;

        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.onStateChange(VideoState.PREPARED);
        }

        // Start playback as soon as the media is ready
        playVideo();
    }

    /**
     * Renderer that draws the Augmented Reality video on a transparent surface.
     */
    protected class Renderer implements GLSurfaceView.Renderer {
        private SurfaceTexture mSurfaceTexture;
        private ARVideo mOverlayVideo;
        private float mEntranceScale;
        private float[] mMvpMatrix;

        /**
         * The entrance scale starts at 0 and grows by this step on each drawn frame, reaching
         * about 1 after 24 frames.
         */
        protected final float ENTRANCE_STEP = 1/24f;

        protected Renderer() {
        }

        protected void setSurfaceTexture(SurfaceTexture st) {
            mSurfaceTexture = st;
        }

        protected void updateMvpMatrix(float[] mvpMatrix) {
            // Synchronized because the matrix is updated from another thread
            synchronized (this) {
                // A null matrix or one that is not 4x4 is ignored, and the previous matrix stays
                // in use.
                if (mvpMatrix != null && mvpMatrix.length == 16) {
                    mMvpMatrix = mvpMatrix;
                }
            }
        }

        /******************************
         * RENDERER CALLBACKS
         ******************************/
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // The surface is cleared to fully transparent so that only the video quad is visible.
            GLES20.glClearColor(0f, 0f, 0f, 0f);

            // Create the frames to be displayed
            mOverlayVideo = new ARVideo(mContext);

            // A surface created again comes with a new GL context: the previous player and the
            // SurfaceTexture of the old context are released before new ones are made.
            synchronized (ARVideoSurfaceView.this) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                }
            }
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }

            // The video texture is made here, where the GL context is current.
            mVideoTextureId = ARiseGLUtils.createTexture();

            // Prepare the media player to read the video file
            prepareVideo();
        }

        /**
         * Resize the viewport to match the surface.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Clear buffers
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            // Update the surface texture to display a new frame of the video
            if (mSurfaceTexture != null) {
                // updateTexImage must run on the GL thread that owns the context. It latches the
                // newest decoded frame even when nothing is drawn below.
                mSurfaceTexture.updateTexImage();
            }

            // Check the state of video and decide if you want to draw the video or not
            if (mVideoState != VideoState.STOPPED) {

                //initial scaling (entrance animation)
                if (mMvpMatrix != null && mMvpMatrix.length == 16) {
                    // A fresh output array each frame. scaleM with an output parameter leaves
                    // mMvpMatrix untouched, so the scales do not build up between frames.
                    final float videoMvpMatrix[] = new float[16];

                    // The increment happens before use, so mEntranceScale is at least 1/24 and
                    // never zero in the divisions below.
                    if (mEntranceScale < 1) {
                        mEntranceScale += ENTRANCE_STEP;
                    }

                    if (LocalTrackingManager.sharedManager().isTracked()) {
                        Matrix.scaleM(videoMvpMatrix, 0, mMvpMatrix, 0, mEntranceScale, mEntranceScale, 1);
                        // Dividing by the scale just applied cancels it for the offset. With a
                        // scale of 0.5 and an offset of 10, the translation is 20, which lands at
                        // 10.
                        Matrix.translateM(videoMvpMatrix, 0, mVideoOffsetX*1f/mEntranceScale, mVideoOffsetY*1f/mEntranceScale, 0f);

                        // x is scaled by half of mVideoHeight and y by half of mVideoWidth. With
                        // the 240 by 160 defaults, that gives 80 and 120.
                        Matrix.scaleM(videoMvpMatrix, 0, videoMvpMatrix, 0, mVideoHeight/2f, mVideoWidth/2f, 1.0f);

                        //final video is transformed by its matrix, and drawn accordingly.
                        if(mOverlayVideo != null) {
                            mOverlayVideo.draw(videoMvpMatrix);
                        }
                    }
                    else {
                        Matrix.scaleM(videoMvpMatrix, 0, mMvpMatrix, 0, mEntranceScale, mEntranceScale, 1);
                        Matrix.translateM(videoMvpMatrix, 0, mVideoOffsetX*1f/mEntranceScale, mVideoOffsetY*1f/mEntranceScale, 0f);

                        Matrix.scaleM(videoMvpMatrix, 0, videoMvpMatrix, 0, mVideoHeight/2f, mVideoWidth/2f, 1.0f);

                        //final video is transformed by its matrix, and drawn accordingly.
                        if(mOverlayVideo != null) {
                            mOverlayVideo.draw(videoMvpMatrix);
                        }
                    }
                }
                else {
                    if(mOverlayVideo != null) {
                        mOverlayVideo.draw(null);
                    }
                }
            }
        }
    }
}

/*
 * Shows a video on top of a live camera preview, positioned by image tracking. A translucent video
 * surface view is stacked above the libGDX view. Each libGDX frame draws the newest camera frame
 * as a rotated background sprite, runs the tracker, and hands the resulting matrix to that video
 * view. Pan and pinch gestures change a shared rotation matrix and scale, which feed into that
 * matrix on every frame. The URL and size setters must be called before onCreateView, which copies
 * them into the surface view.
 */
package com.veltabex.framework.arise.assets.gdxfragmentar;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.veltabex.framework.arise.assets.augmentedreality.ARVideoSurfaceView;
import com.veltabex.framework.arise.configs.SAConstants;
import com.veltabex.framework.arise.localtracking.LocalTrackingManager;
import com.veltabex.framework.arise.utils.SALog;

/**
 * AR video provider
 */
public class GdxFragmentARVideo extends GdxFragmentARBase
{
    /**
     * Created in onCreateView, so release() and onPause() can only be used after that call.
     */
    private ARVideoSurfaceView mVideoSurfaceView;

    private String mVideoUrl;

    private int mVideoWidth, mVideoHeight;
    private int mVideoOffsetX, mVideoOffsetY;

    /**
     * Starts at 1 via resetGestures(), is changed by SAGestureListener.zoom() and is read in
     * render() on every frame.
     */
    private float mGestureScale;
    /**
     * Starts as identity via resetGestures(), is turned by rotateXAxis/rotateYAxis and is passed
     * to the tracker in render().
     */
    private Matrix4 mGestureRotationMatrix;

    /**
     * Set the URL of the video
     */
    public void setVideoUrl(String videoUrl)
    {
        mVideoUrl = videoUrl;
    }

    /**
     * Set the size of the video
     */
    public void setVideoSize(int width, int height)
    {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    /**
     * Set the location offset of the video
     */
    public void setVideoOffset(int offsetX, int offsetY)
    {
        mVideoOffsetX = offsetX;
        mVideoOffsetY = offsetY;
    }

    /**
     * Stop the video
     */
    public void release()
    {
        // Needs onCreateView to have run first, because mVideoSurfaceView is only assigned there.
        mVideoSurfaceView.stopVideo();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The base view is built first because the surface view is added below into mGdxViewRl.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Shows the loading layout until the video reports PREPARED, which hides it again.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mLoadingRl != null)
                {
                    mLoadingRl.setVisibility(View.VISIBLE);
                }
            }
        });

        mVideoSurfaceView = new ARVideoSurfaceView(mContext);
        mVideoSurfaceView.arBase = this;
        // URL and size are read once here, so values set after onCreateView do not reach the view.
        mVideoSurfaceView.setVideoUrl(mVideoUrl);
        mVideoSurfaceView.setVideoSize(mVideoWidth, mVideoHeight);
        // Puts the video surface above the libGDX surface, and the translucent format lets the
        // camera background show through transparent pixels.
        mVideoSurfaceView.setZOrderOnTop(true);
        mVideoSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        mVideoSurfaceView.setOnStateChangeListener(new ARVideoSurfaceView.OnStateChangeListener()
        {
            @Override
            public void onStateChange(ARVideoSurfaceView.VideoState state)
            {
                switch (state)
                {
                    case PREPARED:
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (mLoadingRl != null)
                                {
                                    mLoadingRl.setVisibility(View.GONE);
                                }
                            }
                        });
                        break;

                    case COMPLETED:
                        // COMPLETED and PAUSED both show the play icon and PLAYING shows the pause
                        // icon, so the button always shows the next action the toggle will take.
                        mToggleBtn.setImageResource(mIconPlayResourceId);
                        break;

                    case PAUSED:
                        mToggleBtn.setImageResource(mIconPlayResourceId);
                        break;

                    case PLAYING:
                        mToggleBtn.setImageResource(mIconPauseResourceId);
                        break;
                }
            }
        });

        mGdxViewRl.addView(mVideoSurfaceView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The video is only paused, not restarted on resume; the toggle button plays it again from
        // PAUSED.
        mVideoSurfaceView.pauseVideo();
    }

    @Override
    protected ApplicationListener applicationListener()
    {
        return new ApplicationListenerAR();
    }

    @Override
    protected AndroidApplicationConfiguration androidApplicationConfiguration()
    {
        // Requests 8 bits for each of red, green, blue and alpha.
        AndroidApplicationConfiguration configs = new AndroidApplicationConfiguration();

        // Set the OpenGL color buffer bit depth
        configs.r = 8;
        configs.g = 8;
        configs.b = 8;
        configs.a = 8;

        return configs;
    }

    /**
     * Execution listener for AR video
     */
    protected class ApplicationListenerAR implements ApplicationListener
    {
        /**
         * Screen size in pixels is used to size and place the background sprite; both stay 0 if
         * mContext is null.
         */
        private int mScreenWidth, mScreenHeight;

        @Nullable
        private PerspectiveCamera mCamera;
        @Nullable
        private SpriteBatch mSpriteBatch;
        @Nullable
        private Sprite mLatestSprite;

        protected ApplicationListenerAR()
        {
            if (mContext != null)
            {
                mScreenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                mScreenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
            }
        }

        @Override
        public void create()
        {
            // Rendering is made non-continuous here, but render() requests the next frame itself,
            // so frames keep coming.
            mSpriteBatch = new SpriteBatch();

            // No continuous rendering
            Gdx.graphics.setContinuousRendering(false);

            // Reset all gestures
            resetGestures();

            // Load gestures
            Gdx.input.setInputProcessor(new GestureDetector(new SAGestureListener()));

            // Assign video control event to the toggle button
            mToggleBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Only PAUSED and PLAYING are handled; in any other state a tap does nothing.
                    switch (mVideoSurfaceView.getState())
                    {
                        case PAUSED:
                            mVideoSurfaceView.playVideo();
                            break;

                        case PLAYING:
                            mVideoSurfaceView.pauseVideo();
                            break;
                    }
                }
            });

            // Assign entry layout event to the go button
            mGoBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mOnButtonClickListener != null)
                    {
                        mOnButtonClickListener.openEntryLayout();
                    }
                }
            });
        }

        @Override
        public void resize(int width, int height)
        {
            // A new camera is built on each resize, placed at the origin and looking down -Z.
            // render() reads mCamera.combined from it.
            mCamera = new PerspectiveCamera(SAConstants.FOV, width, height);
            mCamera.position.set(0f, 0f, 0f);
            mCamera.lookAt(0, 0, -1);
            mCamera.near = 20f;
            mCamera.far = 3000f;
            mCamera.update();
        }

        @Override
        public void render()
        {
            // Logs once per frame.
            SALog.i(TAG, "render()");

            // Clear the view with a transparent color
            Gdx.graphics.getGL20().glClearColor(0F, 0F, 0F, 0F);

            Gdx.graphics.getGL20().glClear(
                    GL20.GL_COLOR_BUFFER_BIT |
                            GL20.GL_DEPTH_BUFFER_BIT);

            // The background is drawn before tracking, so a tracking failure below still leaves
            // the camera image on screen.
            drawCameraPreview();

            // Any exception from tracking or the matrix update is only logged, and the frame still
            // ends by requesting the next one. The camera's combined matrix is passed as a copy,
            // so the camera's own matrix is left unchanged.
            try
            {
                LocalTrackingManager.sharedManager().imageQueryTrack();

                mVideoSurfaceView.updateMvpMatrix(LocalTrackingManager
                        .sharedManager()
                        .getOverlayVideoMatrix(
                                mCamera.combined.cpy(),
                                mGestureRotationMatrix,
                                mGestureScale));

                mVideoSurfaceView.requestRender();
            }
            catch (Exception e)
            {
                SALog.e(TAG, "Exception occurred while rendering the Augmented Reality video", e);
            }

            // Continue rendering
            Gdx.graphics.requestRendering();
        }

        @Override
        public void pause()
        {
        }

        @Override
        public void resume()
        {
        }

        @Override
        public void dispose()
        {
            // Only the sprite batch is released here; the textures belong to GdxTexturizer, which
            // disposes them when the next frame arrives.
            if (mSpriteBatch != null)
            {
                mSpriteBatch.dispose();
            }
        }

        /**
         * Update the background picture on the screen to the latest camera preview frame
         */
        private void drawCameraPreview()
        {
            synchronized (this)
            {
                int previewWidth = LocalTrackingManager.sharedManager().getCameraPreviewWidth();
                int previewHeight = LocalTrackingManager.sharedManager().getCameraPreviewHeight();

                // Returns null when there is no camera frame; the last sprite is then drawn again.
                Texture cameraFrameTexture = GdxTexturizer.sharedTexturizer().texturize(
                        LocalTrackingManager.sharedManager().getCameraFrame(),
                        previewWidth,
                        previewHeight);

                if (cameraFrameTexture != null)
                {
                    mLatestSprite = new Sprite(cameraFrameTexture);
                    // Coordinates use integer division. For example, a 1280x720 preview on a 1920
                    // tall screen gives x = (720-1280)/2 = -280 and y = 1920-1280+(1280-720)/2 =
                    // 920.
                    mLatestSprite.setPosition((previewHeight - previewWidth) / 2, mScreenHeight -
                            previewWidth +
                            (previewWidth -
                                    previewHeight) / 2);
                    // Width and height are swapped because of the 270 degree turn below, which
                    // stands the landscape camera frame upright on the portrait screen.
                    mLatestSprite.setSize(mScreenHeight, mScreenWidth);
                    mLatestSprite.rotate(270);
                }

                // Nothing is drawn until a first frame has been turned into a sprite.
                if (mLatestSprite != null)
                {
                    try
                    {
                        if (mSpriteBatch != null && mLatestSprite != null)
                        {
                            mSpriteBatch.begin();
                            mLatestSprite.draw(mSpriteBatch);
                        }
                    }
                    catch (Exception e)
                    {
                        SALog.e(TAG, "Exception occurred while trying to draw the latest sprite", e);
                    }
                    finally
                    {
                        // end() is in finally so that every begin() is closed, even when draw()
                        // throws.
                        if (mSpriteBatch != null)
                        {
                            mSpriteBatch.end();
                        }
                    }
                }
            }
        }
    }

    /**
     * Gesture listener for AR video
     */
    protected class SAGestureListener extends GestureDetector.GestureAdapter
    {
        /**
         * Pan delta times ROTATE_MULTIPLIER must exceed this, so a drag must move more than 1
         * pixel along its main axis to rotate.
         */
        private static final float ROTATE_THRESHOLD = .5f;
        private static final float ROTATE_MULTIPLIER = .5f;
        private static final float SCALE_THRESHOLD = .01f;
        /**
         * mGestureScale is kept between 0.2 and 5 times the starting size.
         */
        private static final float SCALE_UP_LIMIT = 5;
        private static final float SCALE_DOWN_LIMIT = .2f;

        /**
         * Together these identify the current pinch, because every zoom event of one pinch carries
         * the same initialDistance.
         */
        private float initialZoomDistance;
        private float previousZoomScale;

        /**
         * These overrides only pass through to GestureAdapter; only pan and zoom change state.
         */
        @Override
        public boolean touchDown(float x, float y, int pointer, int button)
        {
            return super.touchDown(x, y, pointer, button);
        }

        @Override
        public boolean tap(float x, float y, int count, int button)
        {
            return super.tap(x, y, count, button);
        }

        @Override
        public boolean longPress(float x, float y)
        {
            return super.longPress(x, y);
        }

        @Override
        public boolean fling(float velocityX, float velocityY, int button)
        {
            return super.fling(velocityX, velocityY, button);
        }

        @Override
        public boolean pan(float x, float y, float deltaX, float deltaY)
        {
            SALog.i(TAG, "pan");

            // Rotate the video with horizontal and vertical displacement
            boolean horizontally = Math.abs(deltaX) > Math.abs(deltaY);

            // The larger of the two deltas wins. For example, deltaX=3 and deltaY=1 give a
            // horizontal drag, and rotateDeg = -3*0.5 = -1.5, which is passed to rotateXAxis.
            float rotateDeg = horizontally ? -deltaX : -deltaY;
            rotateDeg *= ROTATE_MULTIPLIER;

            // If the rotation angle is above the threshold
            if (Math.abs(rotateDeg) > ROTATE_THRESHOLD)
            {
                if (horizontally)
                {
                    rotateXAxis(rotateDeg);
                }
                else
                {
                    rotateYAxis(rotateDeg);
                }
            }

            return super.pan(x, y, deltaX, deltaY);
        }

        @Override
        public boolean panStop(float x, float y, int pointer, int button)
        {
            return super.panStop(x, y, pointer, button);
        }

        @Override
        public boolean zoom(float initialDistance, float distance)
        {
            SALog.i(TAG, "scale");

            // Scale the video with zoom in and out
            float zoomScaleChange = distance / initialDistance;

            // Within one pinch, the change is measured from the ratio stored at the last applied
            // step. For example, with initial 100, a stored ratio of 1.2 and a distance of 130,
            // the change is 1.3/1.2 ≈ 1.083.
            if (initialDistance == initialZoomDistance)
            {
                zoomScaleChange /= previousZoomScale;
            }
            else
            {
                // A new pinch starts from ratio 1, so the first step is measured from the initial
                // distance.
                initialZoomDistance = initialDistance;
                previousZoomScale = 1f;
            }

            // If the change of the zoom scale is above the threshold
            if (Math.abs(zoomScaleChange - 1f) > SCALE_THRESHOLD)
            {
                // The ratio is stored only when the step is taken, so changes under 1% add up
                // until they pass it.
                previousZoomScale = distance / initialDistance;
                float newZoomScale = mGestureScale * zoomScaleChange;
                // If the zoom scale is within the limits
                if (newZoomScale <= SCALE_UP_LIMIT && newZoomScale >= SCALE_DOWN_LIMIT)
                {
                    mGestureScale = newZoomScale;
                }
            }

            return super.zoom(initialDistance, distance);
        }

        @Override
        public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2)
        {
            return super.pinch(initialPointer1, initialPointer2, pointer1, pointer2);
        }
    }

    /**
     * Rotate around the Y axis
     */
    private void rotateYAxis(float angle)
    {
        // Matrix4.rotate post-multiplies, so the screen Y axis is first mapped through the inverse
        // into the matrix's own frame. This makes the turn happen about the screen axis, not about
        // an axis already rotated by earlier gestures.
        Matrix4 invMat = mGestureRotationMatrix.cpy().inv();
        Vector3 oldYAxis = new Vector3(0, 1, 0).mul(invMat);
        mGestureRotationMatrix.rotate(oldYAxis, angle);
    }

    /**
     * Rotate around the X axis
     */
    private void rotateXAxis(float angle)
    {
        Matrix4 invMat = mGestureRotationMatrix.cpy().inv();
        Vector3 oldXAxis = new Vector3(1, 0, 0).mul(invMat);
        // Same mapping as rotateYAxis, but about the screen X axis and with the angle negated.
        mGestureRotationMatrix.rotate(oldXAxis, -angle);
    }

    /**
     * Set the relative scale of 1 and reset the rotation matrix
     */
    private void resetGestures()
    {
        // Called from create(), so every new libGDX context starts with scale 1 and no rotation.
        mGestureScale = 1f;
        mGestureRotationMatrix = new Matrix4().idt();
    }
}

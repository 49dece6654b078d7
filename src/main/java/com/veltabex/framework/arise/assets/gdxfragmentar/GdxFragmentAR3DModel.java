/*
 * Shows a 3D model over a live camera image for augmented reality. setModelData must be called
 * before the base class creates the view, because that is where applicationListener() builds the
 * ApplicationListenerAR that LibGDX then drives. Its create() sets up an absolute-path asset
 * manager, custom shaders, batches, lighting and button handlers, then queues the model load, and
 * resize() builds the camera. Each render() draws the camera preview, polls the loader until the
 * model instance exists, applies the tracking rotation and translation to every instance, and
 * draws them. Work that touches Android views is posted with runOnUiThread, because the listener
 * methods run on the GL thread.
 */
package com.veltabex.framework.arise.assets.gdxfragmentar;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.veltabex.framework.arise.assets.augmentedreality.GdxAR3dModelData;
import com.veltabex.framework.arise.assets.augmentedreality.GdxAR3dModelInstance;
import com.veltabex.framework.arise.configs.SAConstants;
import com.veltabex.framework.arise.localtracking.LocalTrackingManager;
import com.veltabex.framework.arise.utils.ARiseGLUtils;
import com.veltabex.framework.arise.utils.SALog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Augmented reality Gdx fragment class to display 3D models
 */

public class GdxFragmentAR3DModel extends GdxFragmentARBase {

    /**
     * Null until setModelData is called. create(), resize() and render() return early while it is
     * null.
     */
    private GdxAR3dModelData        mModelData;              // 3D model data


    /**
     * Delegates entirely to the base class, which inflates the layout, creates the listener and
     * embeds the GL view.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    /*********************
     * Override methods
     ********************/
    @Override
    protected AndroidApplicationConfiguration androidApplicationConfiguration() {

        // Uses 8 bits per channel including alpha, which the base class pairs with a transparent
        // surface format. The base constructor calls this before this subclass's fields are
        // initialized, so it must not read them.
        AndroidApplicationConfiguration configs = new AndroidApplicationConfiguration();
        configs.r = 8;
        configs.g = 8;
        configs.b = 8;
        configs.a = 8;
        return configs;
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    protected ApplicationListener applicationListener() {
        // The base class calls this once per onCreateView, and each call builds a fresh listener.
        // That listener's constructor reads mContext, so it relies on onAttach having run.
        return new ApplicationListenerAR();
    }


    /**
     * Set the model data for the 3D model to load, must not be null
     * @param modelData     3D model data
     */
    @SuppressWarnings("unused")
    public void setModelData(@NonNull final GdxAR3dModelData modelData) {
        // create() loads nothing without model data, so call this before the GL view is created.
        this.mModelData = modelData;
    }



    /************************
     * Inner-class + iface
     ***********************/
    protected class ApplicationListenerAR implements ApplicationListener {

        /**
         * True from the moment a load is queued until the model instance is built, and render()
         * only polls the asset manager while it is true. It is created in create(), so it is null
         * before then.
         */
        private AtomicBoolean                                   mIsLoading;
        /**
         * Screen size in pixels, taken from display metrics at construction; it stays 0 if there
         * was no context. drawCameraPreview() uses it for the sprite's size and position.
         */
        private int                                             mScreenWidth;
        private int                                             mScreenHeight;

        private PerspectiveCamera                   mCamera;
        private Environment                         mEnvironment;

        // Camera preview image
        private Sprite                                          mLatestSprite;
        private SpriteBatch                                     mSpriteBatch;

        // Model loading and all
        private ModelBatch                                      mModelBatch;
        private AssetManager                                    mAssetManager;
        /**
         * Every stored instance is rendered each frame, but the play/pause icon set after loading
         * follows only element 0.
         */
        private List<GdxAR3dModelInstance>                      mModels;


        protected ApplicationListenerAR() {
            super();

            if (GdxFragmentAR3DModel.this.mContext != null) {

                this.mScreenWidth = GdxFragmentAR3DModel.this.mContext.getResources().getDisplayMetrics().widthPixels;
                this.mScreenHeight = GdxFragmentAR3DModel.this.mContext.getResources().getDisplayMetrics().heightPixels;
            }
        }


        /**
         * Queues the model for asynchronous loading and shows the loading overlay; render() later
         * finishes the load through mAssetManager.update(). It runs only from create(), after
         * mIsLoading and mAssetManager exist and mModelData was checked for null.
         */
        private synchronized void loadModelFile() {

            SALog.i(TAG, "loadModelFile()");

            // Set as loading
            this.mIsLoading.set(true);
            // load() only queues the asset; nothing is read until update() is called.
            this.mAssetManager.load(GdxFragmentAR3DModel.this.mModelData.getModelPath(), Model.class);

            // Display loading indicator
            GdxFragmentAR3DModel.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (GdxFragmentAR3DModel.this.mLoadingRl != null) {
                        GdxFragmentAR3DModel.this.mLoadingRl.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        /**
         * Turns the loaded Model into an instance, stores it, and updates the toggle icon and
         * loading overlay on the UI thread. If the asset is not loaded yet it does nothing and
         * leaves mIsLoading true, so render() keeps polling.
         */
        private synchronized void createModelInstance() {

            SALog.i(TAG, "createModelInstance()");

            if (this.mAssetManager.isLoaded(GdxFragmentAR3DModel.this.mModelData.getModelPath(), Model.class)) {

                final Model model = this.mAssetManager.get(GdxFragmentAR3DModel.this.mModelData.getModelPath(), Model.class);
                final GdxAR3dModelInstance modelInstance = new GdxAR3dModelInstance(model, GdxFragmentAR3DModel.this.mModelData);

                // Add in the cache, even if it is not animatable
                this.mModels.add(modelInstance);

                // Set the toggle button
                GdxFragmentAR3DModel.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // An animatable first instance gets the pause icon; anything else gets the
                        // play icon.
                        if (ApplicationListenerAR.this.mModels.get(0).isAnimatable()) {
                            GdxFragmentAR3DModel.this.mToggleBtn.setImageResource(GdxFragmentAR3DModel.this.mIconPauseResourceId);
                        } else {
                            GdxFragmentAR3DModel.this.mToggleBtn.setImageResource(GdxFragmentAR3DModel.this.mIconPlayResourceId);
                        }
                    }
                });

                // Reset the loading status
                this.mIsLoading.set(false);

                // Remove the loading indicator
                GdxFragmentAR3DModel.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (GdxFragmentAR3DModel.this.mLoadingRl != null) {
                            GdxFragmentAR3DModel.this.mLoadingRl.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }

        /**
         * Converts the current camera frame into a sprite and draws it with the sprite batch.
         * render() calls this before drawing the models, so the models are painted over it.
         */
        private synchronized void drawCameraPreview() {

            // Get the screen frame and convert it to sprite
            final int previewWidth = LocalTrackingManager.sharedManager().getCameraPreviewWidth();
            final int previewHeight = LocalTrackingManager.sharedManager().getCameraPreviewHeight();

            final Texture texture = GdxTexturizer.sharedTexturizer().texturize(
                    LocalTrackingManager.sharedManager().getCameraFrame(), previewWidth, previewHeight);

            // When texturize returns null, the sprite from an earlier frame is kept and drawn
            // again below.
            if (texture != null) {

                this.mLatestSprite = new Sprite(texture);
                // Example: a 640x480 preview on a 1080x1920 screen gives x = (480 - 640) / 2 = -80
                // and y = 1920 - 640 + (640 - 480) / 2 = 1360, with integer division for both
                // halves.
                this.mLatestSprite.setPosition((previewHeight - previewWidth) / 2,
                        this.mScreenHeight - previewWidth + (previewWidth - previewHeight) / 2);
                // Width and height are swapped, giving 1920 by 1080 in the example, so that after
                // the 270-degree turn the sprite's long side runs along the screen height.
                this.mLatestSprite.setSize(this.mScreenHeight, this.mScreenWidth);
                this.mLatestSprite.rotate(270);
            }

            if (this.mLatestSprite != null) {

                try {

                    if ((this.mSpriteBatch != null) && (this.mLatestSprite != null)) {

                        this.mSpriteBatch.begin();
                        this.mLatestSprite.draw(this.mSpriteBatch);
                    }

                } catch (final Exception e) {
                    SALog.e(TAG, "Exception occurred while trying to draw the latest sprite", e);
                } finally {
                    // end() sits in finally so the batch leaves drawing mode even if draw()
                    // throws.
                    if (this.mSpriteBatch != null) { this.mSpriteBatch.end(); }
                }
            }
        }


        /*******************************
         * Override methods from iface
         *******************************/
        @Override
        public void create() {

            SALog.i(TAG, "create()");

            // Without a context or model data nothing is built, and render() returns before
            // touching the null batches.
            if ((GdxFragmentAR3DModel.this.mContext == null) || (GdxFragmentAR3DModel.this.mModelData == null)) {
                SALog.e(TAG, "... Error: null context or model data!!!");
                return;
            }

            // Resolve asset paths as absolute file paths
            this.mAssetManager = new AssetManager(new FileHandleResolver() {

                @Override
                public FileHandle resolve(final String s) {
                    return Gdx.files.absolute(s);
                }
            });

            try {

                // Custom shader configuration supporting multiple directional and point lights
                final String pkgName = GdxFragmentAR3DModel.this.mContext.getPackageName();
                // getIdentifier returns 0 when the raw resource does not exist in the package.
                final int shResId = GdxFragmentAR3DModel.this.getResources().
                        getIdentifier("libgdx_default_vertex_shader", "raw", pkgName);
                final int fshResId = GdxFragmentAR3DModel.this.getResources().
                        getIdentifier("libgdx_default_fragment_shader", "raw", pkgName);

                final DefaultShader.Config config = new DefaultShader.Config(
                        ARiseGLUtils.getShaderFromResources(GdxFragmentAR3DModel.this.mContext, shResId),
                        ARiseGLUtils.getShaderFromResources(GdxFragmentAR3DModel.this.mContext, fshResId));

                // The shader is built for at most 2 directional lights, 5 point lights, no spot
                // lights and 12 bones. The environment below uses one directional light, which is
                // within that limit.
                config.numDirectionalLights = 2;
                config.numPointLights = 5;
                config.numSpotLights = 0;
                config.numBones = 12;
                config.ignoreUnimplemented = true;
                config.defaultCullFace = -1;
                config.defaultDepthFunc = -1;

                final ShaderProvider shaderProvider = new DefaultShaderProvider(config);

                this.mSpriteBatch = new SpriteBatch();
                // ModelBatch takes its shaders from this provider, so every instance is drawn with
                // the custom vertex and fragment shaders.
                this.mModelBatch = new ModelBatch(shaderProvider);

                this.mEnvironment = new Environment();
                // Ambient light is a 0.4 grey. The directional light is white and points along
                // (-10, -10, -10), toward negative x, y and z.
                this.mEnvironment.set(new ColorAttribute(ColorAttribute.AmbientLight,
                        0.4f, 0.4f, 0.4f, 0.4f));
                this.mEnvironment.add(new DirectionalLight().set(1f, 1f, 1f, -10f, -10f, -10f));
                this.mModels = new ArrayList<GdxAR3dModelInstance>();

                this.mIsLoading = new AtomicBoolean(false);

                Gdx.graphics.setContinuousRendering(false);

                // Set listener for the buttons; play/pause toggles the animation and updates its icon
                GdxFragmentAR3DModel.this.mToggleBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        // Runs on the UI thread and reads mModels. With several animatable
                        // instances, each one is toggled and the icon ends up reflecting the last
                        // of them.
                        if ((ApplicationListenerAR.this.mModels != null) && !ApplicationListenerAR.this.mModels.isEmpty()) {

                            for (final GdxAR3dModelInstance modelInstance : ApplicationListenerAR.this.mModels) {

                                if (modelInstance.isAnimatable()) {

                                    modelInstance.toggleAnimating();

                                    if (modelInstance.isAnimating()) {
                                        GdxFragmentAR3DModel.this.mToggleBtn.setImageResource(GdxFragmentAR3DModel.this.mIconPauseResourceId);
                                    } else {
                                        GdxFragmentAR3DModel.this.mToggleBtn.setImageResource(GdxFragmentAR3DModel.this.mIconPlayResourceId);
                                    }
                                }
                            }
                        }
                    }
                });

                // Forwards to the host's openEntryLayout(); nothing happens if no listener was
                // set.
                GdxFragmentAR3DModel.this.mGoBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {

                        if (GdxFragmentAR3DModel.this.mOnButtonClickListener != null) {
                            GdxFragmentAR3DModel.this.mOnButtonClickListener.openEntryLayout();
                        }
                    }
                });

                // Try to load the requested 3D model
                this.loadModelFile();

            } catch (final IOException e) {
                // If a shader source cannot be read, everything after that point is skipped,
                // including the model load, and render() then draws nothing.
                SALog.e(TAG, "IOException occurred in create()");
            }
        }

        @Override
        public void resize(final int width, final int height) {

            SALog.i(TAG, String.format("resize(%d, %d)", width, height));

            if ((GdxFragmentAR3DModel.this.mContext == null) || (GdxFragmentAR3DModel.this.mModelData == null)) {
                SALog.e(TAG, "... Error: null context or model data!!!");
                return;
            }

            // Builds a new camera on every resize, at the origin and looking down negative z;
            // render() draws with whichever camera was built last.
            this.mCamera = new PerspectiveCamera(SAConstants.FOV, width, height);
            this.mCamera.position.set(0, 0, 0);
            this.mCamera.lookAt(0, 0, -1);
            // Geometry closer than 20 units or farther than 3000 units from the camera is clipped.
            this.mCamera.near = 20f;
            this.mCamera.far = 3000f;
            // update() recomputes the projection and view matrices after the position, direction
            // and clip planes change.
            this.mCamera.update();
        }

        @Override
        public void render() {

            SALog.i(TAG, "render()");

            // Clear graphics stage
            Gdx.graphics.getGL20().glClearColor(0, 0, 0, 0);
            // Clearing to fully transparent black lets the translucent surface show what lies
            // behind it wherever nothing is drawn.
            Gdx.graphics.getGL20().glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

            // A null batch means create() stopped early.
            if ((GdxFragmentAR3DModel.this.mContext == null) || (GdxFragmentAR3DModel.this.mModelData == null)
                    || (this.mModelBatch == null)) {
                SALog.e(TAG, "... Error: null context or model data!!!");
                return;
            }

            // Get the latest tracking update
            LocalTrackingManager.sharedManager().imageQueryTrack();

            // Use delta frame for animating
            final float deltaTime = Gdx.graphics.getDeltaTime();

            // Render the latest camera image
            this.drawCameraPreview();

            // NOTE: Ensure to draw itself before adding loaded content

            if (this.mIsLoading.get() && (this.mAssetManager != null)) {
                // update() advances the queued load and returns true once everything queued is
                // loaded; only then is the instance created.
                if (this.mAssetManager.update()) {
                    this.createModelInstance();
                }
            }

            // Only update and render if there is item to render
            if ((this.mModels != null) && !this.mModels.isEmpty()) {

                final LocalTrackingManager localTrackingManager = LocalTrackingManager.sharedManager();
                // Called once before the loop, so every instance in a frame uses the same tracking
                // update.
                localTrackingManager.update();

                for (final GdxAR3dModelInstance instance : this.mModels) {

                    // Receives the seconds since the previous frame, read once for all instances.
                    instance.update(deltaTime);

                    // Adjust rotation and "translation"
                    final Vector3 translationOffset = (new Vector3(0f, 0f, 0f))
                            .rot(localTrackingManager.getRotationMatrix());

                    // transform is the instance's own matrix, and mul() and trn() change it in
                    // place. mul post-multiplies it by the tracking rotation and each trn() adds
                    // to its translation, so the changes build on the transform left by the
                    // previous frame.
                    final Matrix4 mat = instance.transform;
                    mat.mul(localTrackingManager.getRotationMatrix())
                            .trn(localTrackingManager.getTranslationVector())
                            .trn(translationOffset.x, translationOffset.y, 0f);
                }
            }

            // Render the 3D
            this.mModelBatch.begin(this.mCamera);
            // The list is rendered even when it is empty, in which case only the camera preview
            // shows.
            this.mModelBatch.render(this.mModels, this.mEnvironment);
            this.mModelBatch.end();

            // Continuous rendering is off, so request the next frame explicitly
            Gdx.graphics.requestRendering();
        }

        /**
         * No state is saved or released on pause or resume.
         */
        @Override public void pause() {}
        @Override public void resume() {}
        /**
         * The null checks cover a create() that returned early or failed part way.
         */
        @Override public void dispose() {
            // The asset manager also disposes the models it loaded.
            if (this.mSpriteBatch != null) { this.mSpriteBatch.dispose(); }
            if (this.mModelBatch != null) { this.mModelBatch.dispose(); }
            if (this.mAssetManager != null) { this.mAssetManager.dispose(); }
        }
    }
}

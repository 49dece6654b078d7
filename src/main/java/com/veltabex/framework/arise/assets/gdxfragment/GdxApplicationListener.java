package com.veltabex.framework.arise.assets.gdxfragment;

import android.app.Activity;
import android.content.Context;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;
import com.veltabex.framework.arise.download.DownloadListener;
import com.veltabex.framework.arise.download.DownloadManager;
import com.veltabex.framework.arise.download.DownloadRequest;
import com.veltabex.framework.arise.utils.ARiseGLUtils;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.utils.SALog;
import com.veltabex.framework.arise.utils.SAUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

/** Default implementation of interface for LibGDX, handling initialization,
 * game loop and other execution operations.
 */
public class GdxApplicationListener implements ApplicationListener, DownloadListener {

	/*
	 * Constants
	 */
	private final String TAG = "SA-sdk.ApplicationListener";

	/*
	 * Managers
	 */
	private PerspectiveCamera mCamera;
	private ModelBatch mModelBatch;
	private AssetManager mAssetManager;

	/*
	 * Context
	 */
	private Context mContext; // could be null

	/*
	 * Data to generate model
	 */
	private Gdx3DModelData mModelData; // could be null
	private ArrayList<Gdx3DModelInstance> mModelList;
	private Environment mEnvironment;

	/*
	 * Loading states
	 */
	private AtomicBoolean mIsLoading3DModel;

	/**
	 * Create an empty listener, used when no 3D model loading is needed
	 */
	public GdxApplicationListener() {
	}

	/**
	 * Create an listener, handling 3D rendering
	 * 
	 * @param context
	 *            A valid context, should not be nil
	 * @param modelData
	 *            An object contains all information of 3D model, can be nil
	 */
	public GdxApplicationListener(Context context, Gdx3DModelData modelData) {
		mContext = context;
		mModelData = modelData;
	}

	@Override
	/**
	 * Create initial states and models
	 * called only when program first launched
	 */
	public void create() {
		
		// The empty listener loads no model and has no context to read the shaders from.
		if (mContext == null) {
			return;
		}

		// Models are queued by absolute file path, so names resolve to absolute file handles.
		mAssetManager = new AssetManager(new FileHandleResolver() {
			public FileHandle resolve(String fileName) {
				return Gdx.files.absolute(fileName);
			}
		});

		try {
			// Shader sources are looked up by name in the app's raw resources through mContext.
			DefaultShader.Config shaderConfig = new DefaultShader.Config(ARiseGLUtils.getShaderFromResources(mContext, mContext
					.getResources().getIdentifier("libgdx_default_vertex_shader", "raw", mContext.getPackageName())),
					ARiseGLUtils.getShaderFromResources(mContext, mContext.getResources().getIdentifier(
							"libgdx_default_fragment_shader", "raw", mContext.getPackageName())));

			shaderConfig.numDirectionalLights = 2;
			shaderConfig.numPointLights = 5;
			shaderConfig.numSpotLights = 0;
			shaderConfig.numBones = 12;
			shaderConfig.ignoreUnimplemented = true;
			shaderConfig.defaultCullFace = -1;
			shaderConfig.defaultDepthFunc = -1;
			
			ShaderProvider shaderProvider = new DefaultShaderProvider(shaderConfig);

			mModelBatch = new ModelBatch(shaderProvider);
			
			mEnvironment = new Environment();
			mEnvironment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.4f, 0.4f, 0.4f, 0.4f));
			mEnvironment.add(new DirectionalLight().set(1f, 1f, 1f, -10f, -10f, -10f));

			mModelList = new ArrayList<Gdx3DModelInstance>();

			// Set by load3DModelFromFile and cleared on the GL thread once the instance exists.
			mIsLoading3DModel = new AtomicBoolean(false);

			// Model loading work
			Gdx.graphics.setContinuousRendering(false);

			// Download and create 3D model
			if (mContext != null && mModelData != null) {
				downloadAndExtract3DModel(mContext, mModelData);
			}

		} catch (IOException e) {
		}

	}

	/**
	 * Extract 3D model from local path, start download if not exists
	 * 
	 * @param context
	 *            A valid context object
	 * @param modelData
	 *            A valid object contains 3D model information, should not be null
	 */
	private void downloadAndExtract3DModel(Context context, Gdx3DModelData modelData) {
		// A previously extracted model is reused; the archive is downloaded only when the .g3db
		// file is missing.
		if (modelData.modelFile.exists()) {
			load3DModelFromFile(modelData.modelFile);
		} else {
			DownloadRequest downloadRequest = new DownloadRequest(modelData.modelUrl, FileManager.sharedManager()
					.getAssetDirectory(context), this);
			// onComplete later extracts the archive and queues the model.
			DownloadManager.sharedManger().startAsync(downloadRequest);
		}
	}

	/**
	 * Load 3D model from local g3db file, call from both main and downloader
	 * thread
	 * 
	 * @param file
	 *            A valid file object pointed to a 3D model file
	 */
	private synchronized void load3DModelFromFile(File file) {

		// Load model into AssetManager, use it later
		mAssetManager.load(file.getAbsolutePath(), Model.class);

		// Set after queueing so render only starts polling once the asset is in the manager.
		mIsLoading3DModel.set(true);
	}

	/**
	 * 
	 * Called from GL thread as from onSurface, create 3D model from AssetManager
	 * 
	 * @param file
	 *            A valid file object pointed to a 3D model file
	 */
	private synchronized void create3DModelFromFile(File file) {
		// Make sure model is loaded and exists in AssetManager
		if (mAssetManager.isLoaded(file.getAbsolutePath(), Model.class)) {
			// If the model is not loaded yet, the flag stays set and render tries again next
			// frame.
			SALog.i(TAG, "Create model instance: " + file.getName());

			// Create model instance from loaded model
			Model model = mAssetManager.get(file.getAbsolutePath(), Model.class);

			Gdx3DModelInstance modelInstance = new Gdx3DModelInstance(model);

			modelInstance.setCmsScaleFactor(mModelData.scale);
			// The frame's pixel size drives the fit scale of the instance.
			modelInstance.updateScaleBoundingBox((int) mModelData.frame.width, (int) mModelData.frame.height);
			modelInstance.setEventListener(new Gdx3DModelInstance.EventListener() {
				public void onTap() {
					// mContext must be an Activity here; the browser is opened on the UI thread
					// rather than the GL thread.
					if (mModelData.openedUrl != null && !mModelData.openedUrl.isEmpty() && mContext != null) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							public void run() {
								if (mModelData.openedByInAppBrowser) {
									SAUtils.Url.openInAppBrowser(mContext, mModelData.openedUrl);
								} else {
									SAUtils.Url.openDeviceBrowser(mContext, mModelData.openedUrl);
								}
							}
						});
					}
				}
				public void onRotate() {
				}

				public void onLongPress() {
				}

				public void onZoom() {
				}
			});

			mModelList.add(modelInstance);

			// Cleared only after the instance is added, so a model yields exactly one instance.
			mIsLoading3DModel.set(false);
		}
	}

	@Override
	/**
	 * Called when the screen or the size of the app window is resize.
	 */
	public void resize(int width, int height) {
		// generate camera for current orientation and size
		mCamera = GdxCameraGenerator.getGenerator().getPerspectiveCamera(width, height);
		// A new camera is built on every resize; render draws with it.
		mCamera.update();
	}

	@Override
	/**
	 * Main rendering loop
	 */
	public void render() {

		float deltaTime = Gdx.graphics.getDeltaTime();

		// GL clear screen with full alpha enabled
		Gdx.graphics.getGL20().glClearColor(0, 0, 0, 0);

		Gdx.graphics.getGL20().glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

		// Continuous rendering is off, so each frame requests the next one to keep the loop
		// running.
		if (mModelData == null || mModelBatch == null) {
			// No data, or no shaders read in create(), means no action
			Gdx.graphics.requestRendering();
		} else {
			// Tell AssetManager to update, only called when download is done
			if (mIsLoading3DModel.get() && mAssetManager != null && mAssetManager.update()) {
				// Finish up model creation
				create3DModelFromFile(mModelData.modelFile);
			}

			// Draw models, if exists
			if (mModelList != null && mModelList.size() > 0) {
				// Every instance advances before the batch draws so transforms match this frame.
				for (Gdx3DModelInstance modelInstance : mModelList) {
					modelInstance.updateWithTime(deltaTime);
				}
				mModelBatch.begin(mCamera);
				mModelBatch.render(mModelList, mEnvironment);
				mModelBatch.end();
			}
			
			Gdx.graphics.requestRendering();
		}
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void dispose() {
		// The asset manager also disposes the models it loaded.
		if (mModelBatch != null) {
			mModelBatch.dispose();
		}
		if (mAssetManager != null) {
			mAssetManager.dispose();
		}
	}

	@Override
	public void onFailed(DownloadRequest downloadRequest) {
		
	}

	@Override
	public void onStart(DownloadRequest downloadRequest) {
		
	}

	@Override
	public void onProgress(DownloadRequest downloadRequest, long bytesDownloaded, long bytesTotal) {
		
	}

	@Override
	public void onComplete(DownloadRequest downloadRequest) {
		File assetFile = downloadRequest.getOutputFile();

		if (assetFile != null && assetFile.exists()) {
			try {
				File assetDir = FileManager.sharedManager().getAssetDirectory(mContext);
				File modelDir = new File(assetDir, mModelData.modelName);
				// Gives up when the model directory cannot be created, for example when a file
				// already takes its name.
				if ((!modelDir.exists() || !modelDir.isDirectory()) && !modelDir.mkdirs()) {
					return;
				}

				// Read all data from target asset TAR file
				FileInputStream fis = new FileInputStream(assetFile);
				TarInputStream tis = new TarInputStream(new GZIPInputStream(fis));

				// Extract every entry into the model directory
				String modelDirPath = modelDir.getCanonicalPath() + File.separator;
				TarEntry tarEntry;
				File entryFile;
				while ((tarEntry = tis.getNextEntry()) != null) {
					entryFile = new File(modelDir, tarEntry.getName());
					// Entries whose canonical path falls outside the model directory, such as
					// "../a.g3db", are skipped.
					if (!entryFile.getCanonicalPath().startsWith(modelDirPath)) {
						continue;
					}
					if (tarEntry.isDirectory()) {
						entryFile.mkdirs();
					} else {
						FileOutputStream fos = new FileOutputStream(entryFile);
						tis.copyEntryContents(fos);
						fos.close();
					}
				}

				tis.close();

				// The archive must hold <modelName>.g3db at its top level for this path to exist.
				load3DModelFromFile(mModelData.modelFile);

			} catch (FileNotFoundException fnfe) {
				SALog.e(TAG, "FileNotFoundException occurred while extracting 3D model package", fnfe);
			} catch (IOException ioe) {
				SALog.e(TAG, "IOException occurred while extracting 3D model package", ioe);
			}
		}
	}

}

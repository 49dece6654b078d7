/*
 * Runs the camera scanning screen: a preview supplies frames for image-recognition queries and
 * barcode scans, and each reply or barcode match yields result entries. One entry is shown in one
 * of two ways: as an augmented-reality video or 3D model fragment, with the model first taken from
 * the asset directory or downloaded and unpacked, or in the entry layout with an optional direct
 * link. Several entries go to a selection list first. The inherited contents lock lets one result
 * be in progress: a reply sets it, and it is cleared when a reply is rejected or scanning resumes.
 * The preview exists only between addCameraPreview and onPause, so many uses null-check it.
 */
package com.veltabex.framework.arise.camera;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;
import com.veltabex.framework.arise.assets.AssetType;
import com.veltabex.framework.arise.assets.augmentedreality.GdxAR3dModelData;
import com.veltabex.framework.arise.assets.gdxfragmentar.GdxFragmentAR3DModel;
import com.veltabex.framework.arise.assets.gdxfragmentar.GdxFragmentARBase;
import com.veltabex.framework.arise.assets.gdxfragmentar.GdxFragmentARVideo;
import com.veltabex.framework.arise.barcode.BarcodeMatcher;
import com.veltabex.framework.arise.barcode.BarcodeScanner;
import com.veltabex.framework.arise.camerainterface.CameraLayout;
import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.configs.language.LangPrefs;
import com.veltabex.framework.arise.dialog.ProgressDialog;
import com.veltabex.framework.arise.download.DownloadListener;
import com.veltabex.framework.arise.download.DownloadManager;
import com.veltabex.framework.arise.download.DownloadRequest;
import com.veltabex.framework.arise.history.HistoryActivity;
import com.veltabex.framework.arise.history.database.AddHistoryTask;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionResponse;
import com.veltabex.framework.arise.localtracking.LocalTrackingManager;
import com.veltabex.framework.arise.setting.SettingActivity;
import com.veltabex.framework.arise.tracking.DeviceInfo;
import com.veltabex.framework.arise.tracking.SALocationManager;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.utils.SALog;
import com.veltabex.framework.arise.utils.SAUtils;
import com.veltabex.framework.arise.webbrowser.SAWebBrowser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Implementing the libGDX fragment callbacks lets this activity host the AR fragments. The camera,
 * preview, query and barcode callbacks below take effect only once addCameraPreview registers this
 * activity as the preview's listener for each of them.
 */
public class CameraActivity extends CameraActivityBase implements AndroidFragmentApplication.Callbacks {

    private final static String TAG = "SA-sdk.CameraActivity";

    /**
     * Each AR entry creates a new fragment in one of these fields, and that entry's close and
     * openEntryLayout handlers use the field to remove that fragment from the gdx container.
     */
    private GdxFragmentAR3DModel mGdxFragment3DModel;
    private GdxFragmentARVideo mGdxFragmentVideo;

    /**
     * Loading dialog for the 3D model path; processAugmentedReality3DModel checks whether it is
     * still showing before building another one.
     */
    private ProgressDialog mTmpLoadingDialog;

    /**
     * Null after onPause until the next addCameraPreview; creation and teardown both run under
     * synchronized(this), and many callbacks null-check it because they can fire while it is gone.
     */
    private CameraPreview mCameraPreview;
    /**
     * Full view of one result; its visibility, together with the selection list's, is what the
     * query callbacks test to decide whether the camera is free to scan.
     */
    private EntryLayout mEntryLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views here are found by resource name through getIdentifier rather than generated
        // constants, so the layout and ids must exist under these exact names in the app package;
        // getIdentifier returns 0 for a missing name.
        super.onCreate(savedInstanceState);
        SAConfigs.getConfigs().logConfigs();
        setContentView(getResources().getIdentifier("sa_activity_camera", "layout", getPackageName()));
        mCameraPreviewRl = (RelativeLayout) this.findViewById(getResources().getIdentifier("sa_activity_camera_camera_preview_rl", "id", getPackageName()));
        mCameraLayout = (CameraLayout) this.findViewById(getResources().getIdentifier("sa_activity_camera_camera_layout", "id", getPackageName()));
        // Close ends the activity, while history and settings start their screens on top of it,
        // which sends this activity through onPause and releases the camera.
        mCameraLayout.setCameraLayoutListener(new CameraLayout.CameraLayoutListener() {
            @Override
            public void onCloseButtonClicked() {
                CameraActivity.this.finish();
            }

            @Override
            public void onHistoryButtonClicked() {
                Intent intent = new Intent(CameraActivity.this, HistoryActivity.class);
                CameraActivity.this.startActivity(intent);
            }

            @Override
            public void onSettingsButtonClicked() {
                Intent intent = new Intent(CameraActivity.this, SettingActivity.class);
                CameraActivity.this.startActivity(intent);
            }
        });
        // Initialize entry layout(s) as well
        mEntryLayout = (EntryLayout) this.findViewById(getResources().getIdentifier("sa_activity_camera_layout_entry", "id", getPackageName()));

        mSelectEntryLayout = (SelectEntryLayout) this.findViewById(getResources().getIdentifier("sa_activity_camera_select_entry_layout", "id", getPackageName()));
        // Closing the selection list returns to scanning: its contents are cleared, preview and
        // querying restart if a preview exists, the overlay returns, and the contents lock is
        // cleared so the next reply can be accepted.
        mSelectEntryLayout.setOnCloseListener(new LayoutBase.OnCloseListener() {
            @Override
            public void onClose(LayoutBase layout) {
                mSelectEntryLayout.clearContents();
                if (mCameraPreview != null) {
                    mCameraPreview.startPreview();
                    mCameraPreview.startQuery();
                }
                mCameraLayout.show();
                mContentsLock.set(false);
            }
        });
        // Picking one result hides the list and handles that result as a single entry; the
        // contents lock stays set because an entry is now in progress.
        mSelectEntryLayout.setOnItemClickListener(new SelectEntryLayout.OnItemClickListener() {
            @Override
            public void onItemClick(ImageRecognitionResponse.Result chosenEntryJson) {
                mSelectEntryLayout.hide();
                processEntry(chosenEntryJson);
            }
        });
    }

    @Override
    protected void onPause() {
        // The dismiss listener is removed before dismissing, so dismissing here leaves the
        // contents lock unchanged instead of clearing it as a user dismissal would.
        if (mBarcodeDialog != null && mBarcodeDialog.isShowing()) {
            mBarcodeDialog.setOnDismissListener(null);
            mBarcodeDialog.dismiss();
        }
        // Same monitor as addCameraPreview: querying and preview stop before the camera is
        // released, the view leaves its container, and the field is nulled so later callbacks skip
        // it and the next addCameraPreview builds a fresh one.
        synchronized (this) {
            if (mCameraPreview != null) {
                mCameraPreview.stopQuery();
                mCameraPreview.stopPreview();
                mCameraPreview.releaseCamera();
                mCameraPreviewRl.removeAllViews();
                mCameraPreview = null;
            }
        }
        // Location updates stop together with the camera; addCameraPreview starts them again.
        SALocationManager.getManager().requestStopUpdatingLocation();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost overlay first, the entry layout before the selection list, and
        // leaves the activity only when neither is visible; closing a layout runs its close
        // listener.
        if (mEntryLayout.getVisibility() == View.VISIBLE) {
            mEntryLayout.close();
        } else if (mSelectEntryLayout.getVisibility() == View.VISIBLE) {
            mSelectEntryLayout.close();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void exit() {
        // Required by AndroidFragmentApplication.Callbacks; nothing to do here
    }

    @Override
    public void onConnected(Camera connectedCamera) {
        // Hands the camera's preview size to local tracking, for example a 1280x720 preview gives
        // setPreviewSize(1280, 720); a null camera leaves the previous size in place.
        if (connectedCamera != null) {
            Camera.Size sz = connectedCamera.getParameters().getPreviewSize();
            LocalTrackingManager.sharedManager().setPreviewSize(sz.width, sz.height);
        }
    }

    /**
     * Callback from CameraPreview when its surface is ready to use
     */
    @Override
    public void onSurfaceTextureAvailable() {
        SALog.i(TAG, "onSurfaceTextureAvailable");
        // Scanning starts only when neither result layout is visible, so a surface that comes back
        // while an entry or list is shown does not restart querying behind it.
        if (mSelectEntryLayout.getVisibility() != View.VISIBLE &&
                mEntryLayout.getVisibility() != View.VISIBLE) {
            mCameraPreview.startPreview();
            mCameraPreview.startQuery();
            mCameraLayout.show();
        }
    }

    /**
     * Callback from CameraPreview
     */
    @Override
    public void onStartPreview() {
        // The scanning indicator follows the preview state, starting here and stopping in
        // onStopPreview.
        mCameraLayout.startScanningIndicator();
    }

    /**
     * Callback from CameraPreview
     */
    @Override
    public void onStopPreview() {
        mCameraLayout.stopScanningIndicator();
    }

    /**
     * Callback from CameraPreview (QueryClient)
     *
     * @param responseString Result string from querying an image of the service
     */
    @Override
    public void onReceiveResponse(String responseString) {
        // The reply is logged in full before any parsing.
        SALog.i(TAG, "onReceiveResponse: " + responseString);

        // Hide connection status indicator regardless of the result of this request.
        mCameraLayout.hideConnectionStatus();

        // Only one reply is handled at a time: a reply that arrives while the lock is set is
        // dropped. Otherwise the lock is set here, and each path below that does not lead to an
        // entry clears it again. If a result layout is already visible, the lock stays set and the
        // reply is ignored.
        if (!mContentsLock.get()) {
            mContentsLock.set(true);
            if (mSelectEntryLayout.getVisibility() != View.VISIBLE &&
                    mEntryLayout.getVisibility() != View.VISIBLE) {
                try {
                    // Jackson maps the raw string onto the response type; bad JSON or a mismatched
                    // shape ends in the catch blocks below.
                    ImageRecognitionResponse irResponse =
                            mObjectMapper.readValue(responseString, ImageRecognitionResponse.class);

                    // A null or empty response releases the lock so that a later frame's reply can
                    // be tried.
                    if (irResponse == null) {
                        mContentsLock.set(false);
                        return;
                    }

                    if (irResponse.getSize() == 0) {
                        mContentsLock.set(false);
                        return;
                    }

                    // The lock stays set from here until the entry or list that follows is closed.
                    processEntries(irResponse.getResults());
                } catch (JsonMappingException | JsonParseException je) {
                    mContentsLock.set(false);
                } catch (IOException ioe) {
                    mContentsLock.set(false);
                }
            }
        }
    }

    @Override
    public void onSlowConnection() {
        // These status views are hidden again by hideConnectionStatus at the start of the next
        // reply.
        mCameraLayout.showSlowConnectionStatus();
    }

    @Override
    public void onNoConnection() {
        mCameraLayout.showNoConnectionStatus();
    }

    @Override
    protected void addCameraPreview() {
        synchronized (this) {
            mCameraPreview = new CameraPreview(this);
            mCameraPreviewRl.addView(mCameraPreview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            mCameraPreview.setCameraListener(this);
            mCameraPreview.setPreviewListener(this);
            mCameraPreview.setQueryListener(this);
            mCameraPreview.setBarcodeListener(this);
        }

        DeviceInfo.getDeviceInfo().updateDeviceInfo(this);
        SALocationManager.getManager().requestStartUpdatingLocation(this);
    }

    @Override
    protected void clearCurrentEntry() {
        mCurrentEntryJson = null;
        mEntryLayout.clearContents();

        // Decide whether to display SelectEntryLayout or CameraPreview
        if (mSelectEntryLayout.shouldDisplay()) {
            if (mCameraPreview != null) {
                mCameraPreview.stopQuery();
                mCameraPreview.stopPreview();
            }
            mCameraLayout.hide();
            mSelectEntryLayout.show();
        } else {
            mSelectEntryLayout.clearContents();
            mSelectEntryLayout.hide();
            if (mCameraPreview != null) {
                mCameraPreview.startPreview();
                mCameraPreview.startQuery();
            }
            mCameraLayout.show();
            mContentsLock.set(false);
        }
    }

    /**
     * One result goes straight to processEntry, posted to the UI thread. Two or more fill the
     * selection list, using the preview's latest frame and size as its background, and pause the
     * camera. An empty or null list returns without touching the lock.
     */
    private void processEntries(@NonNull final List<ImageRecognitionResponse.Result> entryJsons) {
        if (entryJsons == null || entryJsons.isEmpty()) {
            return;
        }
        if (entryJsons.size() == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSelectEntryLayout.setVisibility(View.GONE);
                    processEntry(entryJsons.get(0));
                }
            });
        } else if (entryJsons.size() > 1) {
            mSelectEntryLayout.setEntryJsons(entryJsons);
            if (mCameraPreview != null) {
                mSelectEntryLayout.setCameraFrame(mCameraPreview.getLatestCameraFrame(),
                        mCameraPreview.getPreviewWidth(), mCameraPreview.getPreviewHeight());
                mCameraPreview.stopQuery();
                mCameraPreview.stopPreview();
            }
            mSelectEntryLayout.show();
        }
    }

    private void processEntry(@NonNull final ImageRecognitionResponse.Result entryJson) {
        // Holds the same monitor as preview creation and teardown, so the preview cannot be
        // released while an entry is being set up.
        synchronized (this) {
            // Skip the entry if it is already the current one
            if (mCurrentEntryJson == null || !mCurrentEntryJson.getId().equals(entryJson.getId())) {
                // Cache current entry ImageRecognition Json
                mCurrentEntryJson = entryJson;

                // Add this entry to History database
                new AddHistoryTask(this).execute(entryJson);

                // The asset list may be null or empty, and each asset may be null; both cases are
                // skipped below.
                List<ImageRecognitionResponse.Result.Asset> entryAssets = entryJson.getAssets();

                // Check if this entry has Augmented Reality asset
                ImageRecognitionResponse.Result.Asset augmentedRealityAsset = null;
                // Only the first AR asset is kept, whether model or video. For example, assets
                // [image, AR_VIDEO, AR_MODEL] select the video and ignore the model.
                if (entryAssets != null && !entryAssets.isEmpty()) {
                    for (ImageRecognitionResponse.Result.Asset assetJson : entryAssets) {
                        if (assetJson != null) {
                            AssetType type = AssetType.map(assetJson.getType());
                            if (type == AssetType.AR_MODEL || type == AssetType.AR_VIDEO) {
                                // Assumes there are no other augmented reality assets and
                                // this is the first one that shows up
                                augmentedRealityAsset = assetJson;
                                break;
                            }
                        }
                    }
                }

                // AR path: tracking is prepared for this entry's id, and querying stops while the
                // preview keeps running. It returns before the entry layout and direct link; those
                // appear only if the user opens the entry layout from the AR fragment.
                if (augmentedRealityAsset != null) {
                    SALog.i(TAG, "This entry has Augmented Reality asset. Preparing to render...");

                    LocalTrackingManager.sharedManager().prepare(mCurrentEntryJson.getId());

                    if (mCameraPreview != null) {
                        mCameraPreview.stopQuery();
                        mCameraPreview.startPreview();
                    }
                    AssetType assetType = AssetType.map(augmentedRealityAsset.getType());
                    if (assetType == AssetType.AR_VIDEO) {
                        processAugmentedRealityVideo(augmentedRealityAsset);
                    } else if (assetType == AssetType.AR_MODEL) {
                        processAugmentedReality3DModel(augmentedRealityAsset);
                    }
                    return;
                }

                // Non-AR path: the overlay is hidden and the camera stopped, and the frame kept by
                // the preview becomes the entry layout's background. Closing the layout goes
                // through clearCurrentEntry.
                mCameraLayout.hide();
                if (mCameraPreview != null) {
                    mCameraPreview.stopQuery();
                    mCameraPreview.stopPreview();

                    mEntryLayout.setCameraFrame(mCameraPreview.getLatestCameraFrame(),
                            mCameraPreview.getPreviewWidth(), mCameraPreview.getPreviewHeight());
                }
                mEntryLayout.setEntryJson(entryJson);
                mEntryLayout.setOnCloseListener(new LayoutBase.OnCloseListener() {
                    @Override
                    public void onClose(LayoutBase layout) {
                        clearCurrentEntry();
                    }
                });
                mEntryLayout.show();

                // Check Direct Link
                processDirectLink(entryJson);
            }
        }
    }

    /**
     * Opens one asset of the entry in the in-app browser, passing autoplay, callback and delay
     * straight through. Nothing happens without a direct link or assets.
     */
    private void processDirectLink(final ImageRecognitionResponse.Result entryJson) {
        final ImageRecognitionResponse.Result.DirectLink directLinkJson = entryJson.getDirectLink();
        final List<ImageRecognitionResponse.Result.Asset> assetsJson = entryJson.getAssets();

        if (directLinkJson != null && assetsJson != null && !assetsJson.isEmpty()) {
            // The index must lie in 0..size-1: with three assets, indexes 0, 1 and 2 open an
            // asset, while -1 or 3 do nothing.
            int dlAssetIndex = directLinkJson.getAssetIndex();
            boolean dlAutoplay = directLinkJson.isAutoplay();
            int dlDelay = directLinkJson.getDelay();
            boolean dlCallback = directLinkJson.hasCallback();

            // Asset index is within range
            if (dlAssetIndex >= 0 && dlAssetIndex <= assetsJson.size() - 1) {
                ImageRecognitionResponse.Result.Asset dlAssetJson = assetsJson.get(dlAssetIndex);
                if (dlAssetJson != null) {
                    AssetType type = AssetType.map(dlAssetJson.getType());
                    // Undefined and AR asset types are not opened this way.
                    if (type == AssetType.UNDEFINED || type == AssetType.AR_MODEL || type == AssetType.AR_VIDEO) {
                        return;
                    }
                    // An empty or missing url falls back to the asset field; if both are empty
                    // nothing opens.
                    String url = dlAssetJson.getUrl();
                    if (url == null || url.isEmpty()) {
                        url = dlAssetJson.getAsset();
                    }
                    if (url != null && !url.isEmpty()) {
                        SAUtils.Url.openInAppBrowser(this, url, dlAutoplay, dlCallback, dlDelay);
                    }
                }
            }
        }
    }

    /**
     * Shows the AR video fragment in the gdx container and hides the camera preview view. With no
     * preview the entry is dropped and scanning resumes.
     */
    private void processAugmentedRealityVideo(final ImageRecognitionResponse.Result.Asset assetJson) {
        // The overlay is hidden before checking the preview, so both branches start with it gone.
        mCameraLayout.hide();

        // Unlike the 3D model path, the preview keeps running here and only querying stops.
        if (mCameraPreview != null) {
            mCameraPreview.startPreview();
            mCameraPreview.stopQuery();

            // Each video entry gets a new fragment configured with the asset's url, width and
            // height.
            mGdxFragmentVideo = new GdxFragmentARVideo();
            mGdxFragmentVideo.setVideoUrl(assetJson.getUrl());
            mGdxFragmentVideo.setVideoSize(assetJson.getWidth(), assetJson.getHeight());
            // Close frees the fragment and tracking, removes the fragment allowing state loss, and
            // resets the current entry. It then, on the UI thread, hides the gdx container and
            // shows the preview and overlay again.
            mGdxFragmentVideo.setOnButtonClickListener(new GdxFragmentARBase.OnButtonClickListener() {
                @Override
                public void close() {
                    mGdxFragmentVideo.release();
                    LocalTrackingManager.sharedManager().release();

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(mGdxFragmentVideo);
                    transaction.commitAllowingStateLoss();

                    clearCurrentEntry();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraActivity.this.findViewById(getResources().getIdentifier("sa_activity_camera_gdx_view_rl", "id", getPackageName())).setVisibility(View.GONE);
                            mCameraPreview.setVisibility(View.VISIBLE);
                            mCameraLayout.show();
                        }
                    });
                }

                @Override
                public void toggle() {

                }

                // Performs the same teardown as close, but stops the camera and shows the entry
                // layout for the cached current entry with the preview's latest frame. After that
                // it checks the direct link, which AR entries reach only through this handler.
                @Override
                public void openEntryLayout() {
                    mGdxFragmentVideo.release();
                    LocalTrackingManager.sharedManager().release();

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(mGdxFragmentVideo);
                    transaction.commitAllowingStateLoss();

                    if (mCameraPreview != null) {
                        mCameraPreview.stopQuery();
                        mCameraPreview.stopPreview();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraActivity.this.findViewById(getResources().getIdentifier("sa_activity_camera_gdx_view_rl", "id", getPackageName())).setVisibility(View.GONE);
                            mCameraPreview.setVisibility(View.VISIBLE);
                        }
                    });

                    // Display the entry layout for the current entry
                    mEntryLayout.setCameraFrame(mCameraPreview.getLatestCameraFrame(),
                            mCameraPreview.getPreviewWidth(), mCameraPreview.getPreviewHeight());
                    mEntryLayout.setEntryJson(mCurrentEntryJson);
                    mEntryLayout.setOnCloseListener(new LayoutBase.OnCloseListener() {
                        @Override
                        public void onClose(LayoutBase layout) {
                            clearCurrentEntry();
                        }
                    });
                    mEntryLayout.show();

                    // Check Direct Link again here.
                    processDirectLink(mCurrentEntryJson);
                }
            });

            // Replace swaps out whatever the gdx container holds; the container is then shown and
            // the preview view hidden on the UI thread.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(getResources().getIdentifier("sa_activity_camera_gdx_view_rl", "id", getPackageName()), mGdxFragmentVideo);
            transaction.commit();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CameraActivity.this.findViewById(getResources().getIdentifier("sa_activity_camera_gdx_view_rl", "id", getPackageName())).setVisibility(View.VISIBLE);
                    mCameraPreview.setVisibility(View.GONE);
                }
            });
        } else {
            // Paused before the entry came: tracking is released and scanning resumes on return.
            LocalTrackingManager.sharedManager().release();
            clearCurrentEntry();
        }

    }

    /**
     * Shows a loading dialog and, on show, uses the cached model file or downloads it. Dismissal
     * is the single continuation point for the cached, downloaded and failed cases. The fragment
     * is added only if the model file exists by then; after a failed download scanning resumes. A
     * second call while the dialog is showing does nothing.
     */
    private void processAugmentedReality3DModel(final ImageRecognitionResponse.Result.Asset assetJson) {
        // The overlay is hidden even when the call is ignored because the dialog is still showing.
        mCameraLayout.hide();

        if (mTmpLoadingDialog == null || !mTmpLoadingDialog.isShowing()) {
            try {
                // Building the model data can throw IllegalArgumentException; that is logged at
                // the catch below and no dialog is shown.
                final GdxAR3dModelData modelData = new GdxAR3dModelData(this, assetJson);
                // The model path decides everything below: if a regular file exists there, the
                // download is skipped and the fragment is built.
                final File modelFile = new File(modelData.getModelPath());

                mTmpLoadingDialog = new ProgressDialog.Builder(this)
                        .setMessage(LangPrefs.sharedPrefs().progressLoading)
                        .build();
                // The dialog cannot be cancelled or touched away, so it closes only through the
                // dismiss calls in the three outcomes below.
                mTmpLoadingDialog.setCancelable(false);
                mTmpLoadingDialog.setCanceledOnTouchOutside(false);
                // Work starts only once the dialog is on screen. Preview and querying stop fully.
                // A cached file dismisses at once; otherwise an async download into the asset
                // directory begins.
                mTmpLoadingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (mCameraPreview != null) {
                            mCameraPreview.stopPreview();
                            mCameraPreview.stopQuery();
                        }
                        SALog.i(TAG, "Start downloading 3D model from " + assetJson.getAsset());
                        if (modelFile.exists() && modelFile.isFile()) {
                            SALog.i(TAG, "3D model file exists!!!");
                            mTmpLoadingDialog.dismiss();
                        } else {
                            DownloadRequest request = new DownloadRequest(assetJson.getAsset(),
                                    FileManager.sharedManager().getAssetDirectory(CameraActivity.this), new DownloadListener() {
                                @Override
                                public void onFailed(DownloadRequest downloadRequest) {
                                    SALog.e(TAG, "... Failed to download augmented reality 3D model file");
                                    mTmpLoadingDialog.dismiss();
                                }

                                @Override
                                public void onStart(DownloadRequest downloadRequest) {
                                    SALog.i(TAG, "... Start downloading augmented reality 3D model file");
                                }

                                @Override
                                public void onProgress(DownloadRequest downloadRequest, long readBytes, long totalBytes) {

                                }

                                // The download is treated as a tar.gz package and unpacked into
                                // the asset directory before dismissing. If it did not contain the
                                // model path, onDismiss takes the no-model branch.
                                @Override
                                public void onComplete(DownloadRequest downloadRequest) {
                                    SALog.i(TAG, "... Complete downloading augmented reality 3D model file");
                                    extractTarGzFile(downloadRequest.getOutputFile());
                                    mTmpLoadingDialog.dismiss();
                                }
                            });

                            // The request runs asynchronously; the listener above is its only link
                            // back to this dialog.
                            DownloadManager.sharedManger().startAsync(request);
                        }
                    }
                });
                mTmpLoadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Checked again at dismissal because the file may have arrived, through
                        // extraction, after the dialog was shown.
                        if (modelFile.exists() && modelFile.isFile()) {
                            mGdxFragment3DModel = new GdxFragmentAR3DModel();
                            mGdxFragment3DModel.setModelData(modelData);
                            mGdxFragment3DModel.setOnButtonClickListener(new GdxFragmentARBase.OnButtonClickListener() {
                                // Same teardown as the video close handler, except this fragment
                                // has no release call; tracking is released, the fragment removed
                                // and scanning resumed.
                                @Override
                                public void close() {
                                    LocalTrackingManager.sharedManager().release();

                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    transaction.remove(mGdxFragment3DModel);
                                    transaction.commitAllowingStateLoss();

                                    clearCurrentEntry();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CameraActivity.this.findViewById(getResources().getIdentifier("sa_activity_camera_gdx_view_rl", "id", getPackageName())).setVisibility(View.GONE);
                                            mCameraPreview.setVisibility(View.VISIBLE);
                                            mCameraLayout.show();
                                        }
                                    });
                                }

                                @Override
                                public void toggle() {

                                }

                                @Override
                                public void openEntryLayout() {
                                    LocalTrackingManager.sharedManager().release();

                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    transaction.remove(mGdxFragment3DModel);
                                    transaction.commitAllowingStateLoss();

                                    if (mCameraPreview != null) {
                                        mCameraPreview.stopQuery();
                                        mCameraPreview.stopPreview();
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CameraActivity.this.findViewById(getResources().getIdentifier("sa_activity_camera_gdx_view_rl", "id", getPackageName())).setVisibility(View.GONE);
                                            mCameraPreview.setVisibility(View.VISIBLE);
                                        }
                                    });

                                    // Display the entry layout for the current entry
                                    mEntryLayout.setCameraFrame(mCameraPreview.getLatestCameraFrame(),
                                            mCameraPreview.getPreviewWidth(), mCameraPreview.getPreviewHeight());
                                    mEntryLayout.setEntryJson(mCurrentEntryJson);
                                    mEntryLayout.setOnCloseListener(new LayoutBase.OnCloseListener() {
                                        @Override
                                        public void onClose(LayoutBase layout) {
                                            clearCurrentEntry();
                                        }
                                    });
                                    mEntryLayout.show();

                                    // Check Direct Link again here.
                                    processDirectLink(mCurrentEntryJson);
                                }
                            });

                            // The fragment replaces whatever is in the gdx container, and the
                            // preview is restarted after being stopped when the dialog was shown.
                            // A pause during the download has already released the preview.
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(getResources().getIdentifier("sa_activity_camera_gdx_view_rl", "id", getPackageName()), mGdxFragment3DModel);
                            transaction.commitAllowingStateLoss();
                            if (mCameraPreview != null) {
                                mCameraPreview.startPreview();
                            }
                            // Runs on the UI thread; the gdx container becomes visible and, if one
                            // still exists, the preview view is hidden under the model.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CameraActivity.this.findViewById(getResources().getIdentifier("sa_activity_camera_gdx_view_rl", "id", getPackageName())).setVisibility(View.VISIBLE);
                                    if (mCameraPreview != null) {
                                        mCameraPreview.setVisibility(View.GONE);
                                    }
                                }
                            });
                        } else {
                            // No model to show: tracking is released and scanning resumes, as
                            // closing the model does.
                            LocalTrackingManager.sharedManager().release();
                            clearCurrentEntry();
                        }
                    }
                });
                mTmpLoadingDialog.show();
            } catch (IllegalArgumentException iae) {
                SALog.e(TAG, "IllegalArgumentException occurred while creating GdxAR3dModelData", iae);
            }
        }
    }

    /**
     * Unpacks a gzip-compressed tar into the asset directory. Entries whose resolved path falls
     * outside that directory are skipped, directory entries are created with mkdirs, and file
     * entries are written, replacing any existing file. Failures are only logged, so the caller
     * dismisses its dialog either way.
     */
    private void extractTarGzFile(@NonNull File file) {
        try {
            if (file != null && file.exists() && file.isFile()) {
                FileInputStream fis = new FileInputStream(file);
                try {
                    TarInputStream tis = new TarInputStream(new GZIPInputStream(fis));
                    TarEntry tarEntry;
                    // Built from the same asset directory used for every entry path, so the
                    // containment check compares paths with a common root.
                    File assetDirectory = new File(String.valueOf(FileManager.sharedManager().getAssetDirectory(CameraActivity.this)));
                    while ((tarEntry = tis.getNextEntry()) != null) {
                        // For example, entry name "model/a.obj" maps to "<asset dir>/model/a.obj",
                        // while "../a.obj" resolves outside and is skipped by the check below.
                        String resourcePath = String.format("%s/%s", FileManager.sharedManager().getAssetDirectory(CameraActivity.this), tarEntry.getName());
                        if (!isInsideDirectory(assetDirectory, new File(resourcePath))) {
                            SALog.e(TAG, "Skipping 3D model package entry outside the asset directory: " + tarEntry.getName());
                            continue;
                        }
                        if (tarEntry.isDirectory()) {
                            new File(resourcePath).mkdirs();
                            continue;
                        }
                        // The output stream is closed in finally, so a failed copy still releases
                        // the file before the IOException reaches the outer catch.
                        FileOutputStream fos = new FileOutputStream(new File(resourcePath));
                        try {
                            tis.copyEntryContents(fos);
                        } finally {
                            fos.close();
                        }
                    }
                    tis.close();
                } finally {
                    // Closes the file on the error path too; closing it twice does nothing.
                    fis.close();
                }
            }
        } catch (FileNotFoundException fnfe) {
            // Errors leave any files written so far in place; the method returns normally in both
            // cases.
            SALog.e(TAG, "FileNotFoundException occurred while extracting 3D model package", fnfe);
        } catch (IOException ioe) {
            SALog.e(TAG, "IOException occurred while extracting 3D model package", ioe);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * stops "/x/assets2/f" from matching "/x/assets". The directory itself also counts as inside.
     * An IOException from resolving propagates and ends extraction.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String dirPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    @Override
    protected void processBarcodeScanningResult(final BarcodeScanner.BarcodeType barcodeType, final String barcodeValue) {
        // This may be called off the main thread, so re-route the processing to the main thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            // Reposts the same call to the main thread once; the else branch then runs there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    processBarcodeScanningResult(barcodeType, barcodeValue);
                }
            });
        } else {
            // Vibrates for 500 ms as scan feedback, but only on devices with a vibrator.
            Vibrator vibratorService = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibratorService.hasVibrator()) {
                vibratorService.vibrate(500L);
            }
            // Non-cancellable dialog; matching starts only once it is shown, after the camera is
            // stopped.
            final ProgressDialog progressDialog = new ProgressDialog.Builder(this)
                    .setMessage(LangPrefs.sharedPrefs().progressProcessingBarcode)
                    .build();
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (mCameraPreview != null) {
                        mCameraPreview.stopQuery();
                        mCameraPreview.stopPreview();
                    }
                    // The shared default matcher gets a new listener on every scan, replacing the
                    // previous one.
                    BarcodeMatcher.defaultMatcher().setOnCompleteListener(new BarcodeMatcher.OnCompleteListener() {
                        @Override
                        public void onSuccess(final BarcodeScanner.BarcodeType barcodeType, final String barcodeValue,
                                              final List<ImageRecognitionResponse.Result> matchedEntryJsons) {
                            // The dismiss listener is set before dismissing so the matched entries
                            // are processed only after the dialog is gone; an empty match list
                            // shows nothing.
                            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    processEntries(matchedEntryJsons);
                                }
                            });
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onFailure(final BarcodeScanner.BarcodeType barcodeType, final String barcodeValue) {
                            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Unmatched QR codes get a dialog offering to open the text,
                                    // while other barcode types get a plain value dialog.
                                    if (barcodeType == BarcodeScanner.BarcodeType.QR_CODE) {
                                        showQRCodeDialog(barcodeValue);
                                    } else {
                                        showBarcodeDialog(barcodeType, barcodeValue);
                                    }
                                }
                            });
                            progressDialog.dismiss();
                        }
                    });
                    BarcodeMatcher.defaultMatcher().match(barcodeType, barcodeValue);
                }
            });
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    @MainThread
    private void showQRCodeDialog(final String qrCode) {
        // Only one barcode dialog at a time: while one is showing, a new value is ignored.
        if (mBarcodeDialog == null || !mBarcodeDialog.isShowing()) {
            String pkgName = getPackageName();
            int themeId = getResources().getIdentifier("SnapARiseSdkTheme_AlertDialog", "style", pkgName);
            int viewId = getResources().getIdentifier("sa_dialog_qrcode_view", "layout", pkgName);
            int qrCodeValueId = getResources().getIdentifier("sa_dialog_qrcode_view_code_value_tv", "id", pkgName);

            View view = LayoutInflater.from(CameraActivity.this).inflate(viewId, null);
            TextView tvQrCodeValue = (TextView) view.findViewById(qrCodeValueId);
            // The raw QR text is shown as is and, on Open, passed unchanged as "KEY_URL" to the
            // in-app web browser.
            tvQrCodeValue.setText(qrCode);

            mBarcodeDialog = new AlertDialog.Builder(this, themeId)
                    .setTitle("QR Code")
                    .setView(view)
                    .setNegativeButton(LangPrefs.sharedPrefs().txtCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel restarts preview and querying; Open leaves the camera stopped
                            // while the browser screen covers this one.
                            if (mCameraPreview != null) {
                                mCameraPreview.startPreview();
                                mCameraPreview.startQuery();
                            }
                        }
                    })
                    .setPositiveButton(LangPrefs.sharedPrefs().txtOpen, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(CameraActivity.this, SAWebBrowser.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("KEY_URL", qrCode);
                            intent.putExtras(bundle);
                            CameraActivity.this.startActivity(intent);
                        }
                    })
                    .create();
            mBarcodeDialog.setCancelable(false);
            mBarcodeDialog.setCanceledOnTouchOutside(false);
            // Dismissal by either button clears the contents lock, allowing the next recognition
            // reply.
            mBarcodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mContentsLock.set(false);
                }
            });
            mBarcodeDialog.show();
        }
    }

    @MainThread
    private void showBarcodeDialog(final BarcodeScanner.BarcodeType barcodeType, final String barcodeValue) {
        // Uses the same single-dialog rule and the same mBarcodeDialog field as the QR dialog.
        if (mBarcodeDialog == null || !mBarcodeDialog.isShowing()) {
            String pkgName = getPackageName();
            int themeId = getResources().getIdentifier("SnapARiseSdkTheme_AlertDialog", "style", pkgName);
            int viewId = getResources().getIdentifier("sa_dialog_barcode_view", "layout", pkgName);
            int barcodeValueId = getResources().getIdentifier("sa_dialog_barcode_view_code_value_tv", "id", pkgName);

            View view = LayoutInflater.from(CameraActivity.this).inflate(viewId, null);
            TextView tvBarcodeValue = (TextView) view.findViewById(barcodeValueId);
            tvBarcodeValue.setText(barcodeValue);

            // The title includes the type's name, for example "Barcode (X)" when getName returns
            // "X".
            mBarcodeDialog = new AlertDialog.Builder(this, themeId)
                    .setTitle(String.format("Barcode (%s)", barcodeType.getName()))
                    .setView(view)
                    .setNegativeButton(LangPrefs.sharedPrefs().txtOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK is the only button; it restarts preview and querying, and the
                            // dismiss listener below clears the lock.
                            if (mCameraPreview != null) {
                                mCameraPreview.startPreview();
                                mCameraPreview.startQuery();
                            }
                        }
                    })
                    .create();
            mBarcodeDialog.setCancelable(false);
            mBarcodeDialog.setCanceledOnTouchOutside(false);
            mBarcodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mContentsLock.set(false);
                }
            });
            mBarcodeDialog.show();
        }
    }
}

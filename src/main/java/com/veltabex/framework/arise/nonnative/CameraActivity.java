/*
 * Drives the camera scanning screen: it inflates views by resource name, creates a CameraPreview
 * when the base class asks for one, and reacts to that preview's camera, preview, query and
 * barcode callbacks. Recognition responses arrive as JSON strings in onReceiveResponse and are
 * mapped with Jackson. They then flow through processEntries either to a chooser
 * (SelectEntryLayout) or straight to processEntry, which shows the EntryLayout and may open a
 * direct link. Barcode results take a parallel path through BarcodeMatcher into the same
 * processEntries or into a code dialog. The shared mContentsLock flag is set while a result is
 * being shown and cleared when it is closed, so later responses are dropped meanwhile; preview and
 * query are stopped whenever an overlay appears and restarted when it goes away.
 */
package com.veltabex.framework.arise.nonnative;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.veltabex.framework.arise.assets.AssetType;
import com.veltabex.framework.arise.barcode.BarcodeMatcher;
import com.veltabex.framework.arise.barcode.BarcodeScanner;
import com.veltabex.framework.arise.camera.CameraActivityBase;
import com.veltabex.framework.arise.camera.LayoutBase;
import com.veltabex.framework.arise.camera.SelectEntryLayout;
import com.veltabex.framework.arise.camerainterface.CameraLayout;
import com.veltabex.framework.arise.configs.language.LangPrefs;
import com.veltabex.framework.arise.dialog.ProgressDialog;
import com.veltabex.framework.arise.history.HistoryActivity;
import com.veltabex.framework.arise.history.database.AddHistoryTask;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionResponse;
import com.veltabex.framework.arise.setting.SettingActivity;
import com.veltabex.framework.arise.tracking.DeviceInfo;
import com.veltabex.framework.arise.tracking.SALocationManager;
import com.veltabex.framework.arise.utils.SALog;
import com.veltabex.framework.arise.utils.SAUtils;
import com.veltabex.framework.arise.webbrowser.SAWebBrowser;

import java.io.IOException;
import java.util.List;

public class CameraActivity extends CameraActivityBase {
    private static final String TAG = "SA-sdk.CameraActivity";

    /**
     * Created in addCameraPreview and set back to null in onPause, both under the activity
     * monitor. Uses outside onSurfaceTextureAvailable check for null because callbacks and dialog
     * buttons can run after the preview has been torn down.
     */
    private CameraPreview mCameraPreview;

    /**
     * Full-screen view for one chosen entry. Its visibility decides back-button handling and
     * whether incoming responses are processed.
     */
    private EntryLayout mEntryLayout;


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources are resolved by name through getIdentifier against the host package, so the
        // layout and view ids must exist under exactly these names.
        setContentView(this.getResources().getIdentifier("sa_activity_camera_nonnative", "layout", getPackageName()));

        mCameraPreviewRl = (RelativeLayout) findViewById(getResources().getIdentifier("sa_activity_camera_nonnative_camera_preview_rl", "id", getPackageName()));

        mCameraLayout = (CameraLayout) findViewById(getResources().getIdentifier("sa_activity_camera_nonnative_camera_layout", "id", getPackageName()));
        // Toolbar actions: close ends the activity, while history and settings start their own
        // screens on top of this one.
        mCameraLayout.setCameraLayoutListener(new CameraLayout.CameraLayoutListener() {
            @Override
            public void onCloseButtonClicked() {
                finish();
            }

            @Override
            public void onHistoryButtonClicked() {
                Intent intent = new Intent(CameraActivity.this, HistoryActivity.class);
                startActivity(intent);
            }

            @Override
            public void onSettingsButtonClicked() {
                Intent intent = new Intent(CameraActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });

        mEntryLayout = (EntryLayout) findViewById(getResources().getIdentifier("sa_activity_camera_nonnative_entry_layout", "id", getPackageName()));

        mSelectEntryLayout = (SelectEntryLayout) findViewById(getResources().getIdentifier("sa_activity_camera_nonnative_select_entry_layout", "id", getPackageName()));

        // Closing the chooser resumes scanning: its contents are cleared, preview and query
        // restart if a preview exists, the camera overlay returns, and the lock is released so the
        // next response can be handled.
        mSelectEntryLayout.setOnCloseListener(new LayoutBase.OnCloseListener() {
            @Override
            public void onClose(LayoutBase layoutBase) {
                mSelectEntryLayout.clearContents();

                if (mCameraPreview != null) {
                    mCameraPreview.startPreview();
                    mCameraPreview.startQuery();
                }

                mCameraLayout.show();

                mContentsLock.set(false);
            }
        });

        // Hiding the chooser first leaves the entry view as the only overlay before the picked
        // entry goes to processEntry.
        mSelectEntryLayout.setOnItemClickListener(new SelectEntryLayout.OnItemClickListener() {
            @Override
            public void onItemClick(final ImageRecognitionResponse.Result chosenEntryJson) {
                mSelectEntryLayout.hide();

                processEntry(chosenEntryJson);
            }
        });

        Toast.makeText(this, LangPrefs.sharedPrefs().alertMsgCpuNotSupported, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        // The dismiss listener is removed before dismissing, so pausing does not run the handler
        // that clears mContentsLock.
        if (mBarcodeDialog != null && mBarcodeDialog.isShowing()) {
            mBarcodeDialog.setOnDismissListener(null);
            mBarcodeDialog.dismiss();
        }

        // Synchronized on the activity, like addCameraPreview and processEntry, so the preview is
        // not created, released or used by two of these blocks at once. Query and preview stop
        // before the camera is released, and the view is removed and the field nulled so later
        // callbacks find no preview.
        synchronized (this) {
            if (mCameraPreview != null) {
                mCameraPreview.stopQuery();
                mCameraPreview.stopPreview();
                mCameraPreview.releaseCamera();
                mCameraPreviewRl.removeAllViews();

                mCameraPreview = null;
            }
        }

        // Pairs with the start request made in addCameraPreview.
        SALocationManager.getManager().requestStopUpdatingLocation();

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost overlay first: the entry view, then the chooser, and only then
        // the activity itself.
        if (mEntryLayout.getVisibility() == View.VISIBLE) {
            mEntryLayout.close();
        } else if (mSelectEntryLayout.getVisibility() == View.VISIBLE) {
            mSelectEntryLayout.close();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConnected(Camera camera) {
        SALog.i(TAG, "onConnected");
    }

    @Override
    public void onSurfaceTextureAvailable() {
        SALog.i(TAG, "onSurfaceTextureAvailable");

        // While either overlay is visible, scanning is not restarted and the camera overlay stays
        // hidden.
        if (mSelectEntryLayout.getVisibility() == View.VISIBLE ||
                mEntryLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        mCameraPreview.startPreview();
        mCameraPreview.startQuery();

        mCameraLayout.show();
    }


    @Override
    public void onStartPreview() {
        SALog.i(TAG, "onStartPreview");

        // The scanning indicator follows preview state: it starts here and stops in onStopPreview.
        mCameraLayout.startScanningIndicator();
    }

    @Override
    public void onStopPreview() {
        SALog.i(TAG, "onStopPreview");

        mCameraLayout.stopScanningIndicator();
    }

    @Override
    public void onReceiveResponse(String responseString) {
        SALog.i(TAG, "onReceiveResponse: " + responseString);

        // Any response means the connection works, so a slow or missing connection status shown
        // earlier is hidden before anything else.
        mCameraLayout.hideConnectionStatus();

        // The first response to pass this check sets the lock. The lock stays set until the shown
        // result is closed (clearCurrentEntry, the chooser's close listener or a barcode dialog
        // dismissal) or until the response turns out to be unusable.
        if (mContentsLock.get()) {
            return;
        }

        mContentsLock.set(true);

        if (mSelectEntryLayout.getVisibility() == View.VISIBLE ||
                mEntryLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        try {
            // A mapping failure, a null result and an empty result each release the lock and
            // return, so scanning continues with the next response.
            ImageRecognitionResponse irResponse = mObjectMapper.readValue(responseString, ImageRecognitionResponse.class);
            if (irResponse == null) {
                mContentsLock.set(false);
                return;
            }

            if (irResponse.getSize() == 0) {
                mContentsLock.set(false);
                return;
            }

            processEntries(irResponse.getResults());
        } catch (JsonMappingException | JsonParseException ignored) {
            mContentsLock.set(false);
        } catch (IOException e) {
            mContentsLock.set(false);
        }
    }

    @Override
    public void onSlowConnection() {
        SALog.i(TAG, "onSlowConnection");

        mCameraLayout.showSlowConnectionStatus();
    }

    @Override
    public void onNoConnection() {
        SALog.i(TAG, "onNoConnection");

        mCameraLayout.showNoConnectionStatus();
    }

    @Override
    protected void addCameraPreview() {
        synchronized (this) {
            // Builds the preview view to fill its container and registers this activity as its
            // camera, preview, query and barcode listener. This runs under the activity monitor,
            // so onPause cannot release a half-set-up preview.
            mCameraPreview = new CameraPreview(this);
            mCameraPreviewRl.addView(mCameraPreview, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            mCameraPreview.setCameraListener(this);
            mCameraPreview.setPreviewListener(this);
            mCameraPreview.setQueryListener(this);
            mCameraPreview.setBarcodeListener(this);
        }

        // Device info and location updates are refreshed each time a preview is added.
        DeviceInfo.getDeviceInfo().updateDeviceInfo(this);

        SALocationManager.getManager().requestStartUpdatingLocation(this);
    }

    @Override
    protected void clearCurrentEntry() {
        // Nulling the current entry lets processEntry accept the same id again later.
        mCurrentEntryJson = null;

        mEntryLayout.clearContents();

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
     * Routes recognized entries. Exactly one goes straight to processEntry; two or more fill the
     * chooser over the latest camera frame, pause the camera and show the chooser. A null or empty
     * list does nothing.
     */
    private void processEntries(@NonNull final List<ImageRecognitionResponse.Result> entryJsons) {
        if (entryJsons == null || entryJsons.isEmpty()) {
            return;
        }

        if (entryJsons.size() == 1) {
            // Posted through runOnUiThread so the view changes happen on the UI thread, whichever
            // thread delivered the results.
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
                // The frame is captured before the preview stops, so the chooser can show what the
                // camera last saw.
                mSelectEntryLayout.setCameraFrame(mCameraPreview.getLatestCameraFrame(),
                        mCameraPreview.getPreviewWidth(), mCameraPreview.getPreviewHeight());

                mCameraPreview.stopQuery();
                mCameraPreview.stopPreview();
            }

            mSelectEntryLayout.show();
        }
    }

    private void processEntry(@NonNull final ImageRecognitionResponse.Result entryJson) {
        // Guarded by the activity monitor. An entry whose id equals the one already shown is
        // ignored, so repeated recognitions do not re-add history or rebuild the view. Example:
        // with entry X on screen, a second X returns at once; after clearCurrentEntry nulls
        // mCurrentEntryJson, X is accepted again.
        synchronized (this) {
            if (mCurrentEntryJson != null && mCurrentEntryJson.getId().equals(entryJson.getId())) {
                return;
            }

            mCurrentEntryJson = entryJson;

            // Each accepted entry is recorded in history by an asynchronous task before the view
            // is built.
            new AddHistoryTask(this).execute(entryJson);

            mCameraLayout.hide();

            if (mCameraPreview != null) {
                mCameraPreview.stopQuery();
                mCameraPreview.stopPreview();

                // The last frame and the preview size go to the entry view, so it can draw the
                // frozen image behind the entry.
                mEntryLayout.setCameraFrame(mCameraPreview.getLatestCameraFrame(),
                        mCameraPreview.getPreviewWidth(),
                        mCameraPreview.getPreviewHeight());
            }

            mEntryLayout.setEntryJson(entryJson);
            // Closing the entry view goes through clearCurrentEntry, which chooses between the
            // chooser and resumed scanning.
            mEntryLayout.setOnCloseListener(new LayoutBase.OnCloseListener() {
                @Override
                public void onClose(LayoutBase layoutBase) {
                    clearCurrentEntry();
                }
            });

            mEntryLayout.show();

            // Any usable direct link is opened only after the entry view is shown.
            processDirectLink(entryJson);
        }
    }

    /**
     * Opens the asset named by the entry's direct link in the in-app browser, passing its
     * autoplay, callback and delay settings. It returns silently when the link or the asset list
     * is missing, the index is out of range, the asset is null or of an undefined or AR type, or
     * no URL is found.
     */
    private void processDirectLink(ImageRecognitionResponse.Result entryJson) {
        ImageRecognitionResponse.Result.DirectLink directLinkJson = entryJson.getDirectLink();
        List<ImageRecognitionResponse.Result.Asset> assetsJson = entryJson.getAssets();

        if (directLinkJson == null || assetsJson == null || assetsJson.isEmpty()) {
            return;
        }

        int dlAssetIndex = directLinkJson.getAssetIndex();
        boolean dlAutoplay = directLinkJson.isAutoplay();
        int dlDelay = directLinkJson.getDelay();
        boolean dlCallback = directLinkJson.hasCallback();

        // Valid indexes run from 0 to size-1: with 3 assets, -1 and 3 are both rejected.
        if (dlAssetIndex < 0 || dlAssetIndex > (assetsJson.size() - 1)) {
            return;
        }

        ImageRecognitionResponse.Result.Asset dlAssetJson = assetsJson.get(dlAssetIndex);

        if (dlAssetJson == null) {
            return;
        }

        AssetType type = AssetType.map(dlAssetJson.getType());
        // Undefined, AR model and AR video assets are never opened in the browser; only other
        // asset types pass.
        if (type == AssetType.UNDEFINED || type == AssetType.AR_MODEL || type == AssetType.AR_VIDEO) {
            return;
        }

        String url = dlAssetJson.getUrl();
        // The url field takes precedence; the asset field is the fallback when url is null or
        // empty.
        if (url == null || url.isEmpty()) {
            url = dlAssetJson.getAsset();
        }

        if (url == null || url.isEmpty()) {
            return;
        }

        SAUtils.Url.openInAppBrowser(this, url, dlAutoplay, dlCallback, dlDelay);
    }

    @Override
    protected void processBarcodeScanningResult(final BarcodeScanner.BarcodeType barcodeType, final String barcodeValue) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    processBarcodeScanningResult(barcodeType, barcodeValue);
                }
            });

        } else {
            // A 500 ms pulse, only on devices that report a vibrator.
            Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibratorService.hasVibrator()) {
                vibratorService.vibrate(500L);
            }

            // Matching starts in onShow, once the progress dialog is visible. The camera is
            // therefore paused and the dialog on screen before any matcher result can dismiss it.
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

                    // Both outcomes set a dismiss listener and then dismiss the progress dialog,
                    // so the follow-up (processEntries on a match, a code dialog otherwise) runs
                    // only after the progress dialog is gone.
                    BarcodeMatcher.defaultMatcher().setOnCompleteListener(new BarcodeMatcher.OnCompleteListener() {
                        @Override
                        public void onSuccess(BarcodeScanner.BarcodeType barcodeType, String barcodeValue, final List<ImageRecognitionResponse.Result> matchedEntryJsons) {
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
                                    // QR codes get a dialog that can open the value in the
                                    // browser; other formats only display the value.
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
            // Back presses and outside taps cannot cancel the progress dialog, so it closes only
            // through a matcher callback.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    @MainThread
    private void showQRCodeDialog(final String qrCode) {
        if (mBarcodeDialog == null || !mBarcodeDialog.isShowing()) {
            String pkgName = getPackageName();
            int styleResId = getResources().getIdentifier("SnapARiseSdkTheme_AlertDialog", "style", pkgName);
            int viewResId = getResources().getIdentifier("sa_dialog_qrcode_view", "layout", pkgName);
            int codeValueTvResId = getResources().getIdentifier("sa_dialog_qrcode_view_code_value_tv", "id", pkgName);

            // Inflated with a null parent because the dialog, not this activity, hosts the view.
            View dialogView = LayoutInflater.from(CameraActivity.this).inflate(viewResId, null);

            TextView codeValueTv = (TextView) dialogView.findViewById(codeValueTvResId);
            codeValueTv.setText(qrCode);

            mBarcodeDialog = new AlertDialog.Builder(CameraActivity.this, styleResId)
                    .setTitle(LangPrefs.sharedPrefs().txtQrCode)
                    .setView(dialogView)
                    .setNegativeButton(LangPrefs.sharedPrefs().txtCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

                            startActivity(intent);
                        }
                    }).create();
            mBarcodeDialog.setCancelable(false);
            mBarcodeDialog.setCanceledOnTouchOutside(false);
            // Dismissal releases mContentsLock, which lets recognition results through again
            // whichever button closed the dialog.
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
        if (mBarcodeDialog == null || !mBarcodeDialog.isShowing()) {
            String pkgName = getPackageName();
            int styleResId = getResources().getIdentifier("SnapARiseSdkTheme_AlertDialog", "style", pkgName);
            int viewResId = getResources().getIdentifier("sa_dialog_barcode_view", "layout", pkgName);
            int codeValueTvResId = getResources().getIdentifier("sa_dialog_barcode_view_code_value_tv", "id", pkgName);

            View dialogView = LayoutInflater.from(CameraActivity.this).inflate(viewResId, null);

            TextView codeValueTv = (TextView) dialogView.findViewById(codeValueTvResId);
            codeValueTv.setText(barcodeValue);

            mBarcodeDialog = new AlertDialog.Builder(CameraActivity.this, styleResId)
                    .setTitle(String.format("Barcode (%s)", barcodeType.getName()))
                    .setView(dialogView)
                    .setNegativeButton(LangPrefs.sharedPrefs().txtOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mCameraPreview != null) {
                                mCameraPreview.startPreview();
                                mCameraPreview.startQuery();
                            }
                        }
                    })
                    .create();
            mBarcodeDialog.setCancelable(false);
            mBarcodeDialog.setCanceledOnTouchOutside(false);
            // As with the QR dialog, dismissal is what releases mContentsLock.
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

package com.veltabex.framework.arise.camera;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltabex.framework.arise.barcode.BarcodeScanner;
import com.veltabex.framework.arise.camerainterface.CameraLayout;
import com.veltabex.framework.arise.camerapreview.CameraPreviewInterface;
import com.veltabex.framework.arise.configs.CmsConfigs;
import com.veltabex.framework.arise.configs.CmsConfigsResponse;
import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.configs.language.LangPrefs;
import com.veltabex.framework.arise.dialog.ProgressDialog;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionResponse;
import com.veltabex.framework.arise.tracking.DeviceInfo;
import com.veltabex.framework.arise.utils.SALog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The main super class for all CameraActivity's in SnapAR sdk.
 * It implements basic operations required for our camera such as loading the configurations and
 * managing the CameraLayout.
 */
public abstract class CameraActivityBase extends AppCompatActivity implements CameraPreviewInterface.CameraListener,
        CameraPreviewInterface.PreviewListener, CameraPreviewInterface.QueryListener, CameraPreviewInterface.BarcodeListener
{
    /**
     * Log tag shared by this class and its subclasses.
     */
    protected static final String TAG = "SA-sdk.CameraActivity";

    protected ImageRecognitionResponse.Result mCurrentEntryJson;

    protected RelativeLayout					mCameraPreviewRl;
    protected CameraLayout						mCameraLayout;
    protected SelectEntryLayout                 mSelectEntryLayout;

    protected ProgressDialog                    mUpdateDialog;
    protected AlertDialog                       mCameraErrorDialog;
    protected AlertDialog                       mBarcodeDialog;

    protected ObjectMapper                      mObjectMapper;

    /**
     * While true, onRecognizeBarcode ignores new results. This class only ever sets it to true,
     * once for each accepted result.
     */
    protected AtomicBoolean                     mContentsLock;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // This is a fullscreen activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before super.onCreate and before any content is added.
        // Requesting them after content exists throws.
        super.onCreate(savedInstanceState);
        LangPrefs.sharedPrefs().updateLanguagePreferences(this, SAConfigs.getConfigs().getLanguage());

        //-------------------------------------------//
        // Initialize essential components
        //-------------------------------------------//
        mContentsLock = new AtomicBoolean(false);
        mObjectMapper = new ObjectMapper();
        DeviceInfo.getDeviceInfo().updateDeviceInfo(this);
        // The update dialog opens here on first creation. The camera preview is only added once
        // this dialog is dismissed.
        updateConfigurations();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // While the update dialog is showing, adding the preview is left to its dismiss listener.
        // This keeps the preview from starting before the configuration is applied.
        if (mUpdateDialog == null || !mUpdateDialog.isShowing()) addCameraPreview();
    }

    /**
     * Clears the current camera contents. Subsequent actions are dependent on the underlying implementation.
     */
    protected abstract void clearCurrentEntry();

    /**
     * Re-instantiates the camera preview.
     * Before this operation, any existing camera preview instance should be discard and its memory reference
     * should be set to null.
     */
    protected abstract void addCameraPreview();

    /**
     * Basic implementation of CameraNotAvailable callback.
     * Shows an Error Dialog unless one is already showing.
     * When the Dialog is dismissed, the camera screen will terminate automatically.
     */
    @Override
    public void onNotAvailable()
    {
        SALog.e(TAG, "Failed to connect to camera");

        // The camera callback can arrive off the main thread, and dialogs must be built and shown
        // on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Repeated failure callbacks reuse the visible dialog instead of stacking new
                // ones.
                if (mCameraErrorDialog == null || !mCameraErrorDialog.isShowing()) {
                    // The style is looked up by name at runtime. If it is absent, id is 0 and the
                    // builder uses the theme's default alert dialog style.
                    int id = getResources().getIdentifier("SnapARiseSdkTheme_AlertDialog", "style",
                            getPackageName());
                    mCameraErrorDialog = new AlertDialog.Builder(CameraActivityBase.this, id)
                            .setTitle("Error")
                            .setMessage(LangPrefs.sharedPrefs().cameraNotAvailable)
                            .setPositiveButton(LangPrefs.sharedPrefs().txtOk, null)
                            .create();

                    mCameraErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            // Any dismissal, including the OK button with its null listener,
                            // finishes the activity.
                            finish();
                        }
                    });

                    mCameraErrorDialog.show();
                }
            }
        });
    }

    /**
     * Basic implementation of BarcodeListener's onRecognizeBarcode().
     * If the result contents are not being currently locked, this will acquire a lock and
     * call an abstract method processBarcodeScanningResult().
     *
     * @param type Type of barcode
     * @param result Raw barcode value
     */
    @Override
    public void onRecognizeBarcode(@NonNull BarcodeScanner.BarcodeType type, @NonNull String result)
    {
        SALog.i(TAG, String.format("onRecognizedBarcode(%s, %s)", type.getName(), result));

        // The first result wins, and later barcodes are dropped while the lock is held.
        if (!mContentsLock.get()) {
            mContentsLock.set(true);
            processBarcodeScanningResult(type, result);
        }
    }

    /**
     * Implementation of barcode scanning process, which is dependent on the actual camera implementation
     *
     * @param type Type of barcode
     * @param result Raw barcode value
     */
    protected abstract void processBarcodeScanningResult(@NonNull BarcodeScanner.BarcodeType type, @NonNull String result);

    /**
     * Shows progress dialog and retrieves configuration settings from CMS.
     * The settings are then used to configure the entire CameraLayout.
     */
    @MainThread
    protected void updateConfigurations()
    {
        // Prevents a second request while one is already in progress.
        if (mUpdateDialog == null || !mUpdateDialog.isShowing()) {
            mUpdateDialog = new ProgressDialog.Builder(this).setMessage(LangPrefs.sharedPrefs().progressUpdating).build();
            // The dialog cannot be cancelled, so it only closes through the completion paths
            // below. The preview is therefore added after the configuration is handled.
            mUpdateDialog.setCancelable(false);
            mUpdateDialog.setCanceledOnTouchOutside(false);

            // The network request starts only once the dialog is visible.
            mUpdateDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    try {
                        CmsConfigs.sharedConfigs().updateConfigurations(CameraActivityBase.this,
                                SAConfigs.getConfigs().getClientId(),
                                new CmsConfigs.OnCompleteListener() {
                            @Override
                            public void onComplete(CmsConfigsResponse response)
                            {
                                // A null response leaves the layout configuration untouched.
                                // Dismissing still triggers addCameraPreview, so the camera starts
                                // anyway.
                                if (response == null) {
                                    mUpdateDialog.dismiss();
                                } else {
                                    // First set the APIs
                                    if (response.getApi() != null) {
                                        try {
                                            // APIs are applied before the layout configuration.
                                            // Rejected values keep the current APIs.
                                            SAConfigs.getConfigs().setApis(response.getApi().getSnapApi(), response.getApi().getTrackingApi());
                                        } catch (IllegalArgumentException iae) {
                                            SALog.e(TAG, "Illegal APIs from CMS configurations!!! Use default APIs...", iae);
                                        }
                                    }

                                    if (response.getUserInterface() == null) {
                                        // No user interface settings. Initialize with empty configs.
                                        mCameraLayout.setConfigs(null);
                                    } else {
                                        // After updating APIs, set CameraLayout configurations
                                        CmsConfigsResponse.UserInterface.Camera camera = response.getUserInterface().getCamera();
                                        CameraLayout.Configs cameraLayoutConfigs = new CameraLayout.Configs(camera);
                                        mCameraLayout.setConfigs(cameraLayoutConfigs);
                                    }

                                    // Configuration is complete. Dismiss the dialog.
                                    mUpdateDialog.dismiss();
                                }
                            }
                        });
                    } catch (IllegalArgumentException iae) {
                        iae.printStackTrace();
                        // A refused request still ends with the dismiss, as a null response does.
                        mUpdateDialog.dismiss();
                    }
                }
            });

            mUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Every completion path in updateConfigurations ends with dismiss, so the
                    // preview is added exactly here.
                    addCameraPreview();
                }
            });

            mUpdateDialog.show();
        }
    }
}

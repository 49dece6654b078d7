/*
 * Shows one image asset from an image-recognition result inside a RelativeLayout, placed either by
 * fractional screen coordinates or by cells of a grid. update() works out layout params and
 * attaches the view to the given parent. It then either shows a cached file whose MD5 check passes
 * or starts an async download, whose DownloadListener callbacks post the image onto the main
 * thread. A non-empty click URL arms a listener that sends tracking, plays a loaded animation and
 * opens the URL when the animation ends. setGridSize() must come before update() to take effect,
 * and setEntryId() before the first click.
 */
package com.veltabex.framework.arise.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.veltabex.framework.arise.download.DownloadListener;
import com.veltabex.framework.arise.download.DownloadManager;
import com.veltabex.framework.arise.download.DownloadRequest;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionResponse;
import com.veltabex.framework.arise.tracking.SATrackingManager;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.utils.SALog;
import com.veltabex.framework.arise.utils.SAUtils;

import java.io.File;

public class AssetImageView extends android.widget.ImageView implements DownloadListener {

    private final static String TAG = "SA-sdk.EntryAsset";
    protected final static long ENTRANCE_ANIMATION_START_OFFSET = 300;
    protected final static long ENTRANCE_ANIMATION_DURATION = 300;

    private Context mContext;
    private AssetType mType;
    private String mEntryId; //To send tracking.
    private File mResourceDirectory;
    private Handler mMainHandler;
    /**
     * Display size in pixels, captured once at construction; every margin and size in update()
     * scales against these stored values.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * One animation instance is shared by every click, and setupClickBehaviour() replaces its
     * listener each time it runs.
     */
    private Animation mOnClickAnimation;


    public AssetImageView(Context context) {
        super(context);
        initialize(context);
    }

    public AssetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AssetImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    @MainThread
    private void initialize(Context context) {
        mContext = context;
        mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
        mResourceDirectory = FileManager.sharedManager().getAssetDirectory(mContext);
        mMainHandler = new Handler(Looper.getMainLooper());
        // The animation is found by name with getIdentifier in the app's own package, so an anim
        // resource named sa_static_asset_on_click has to exist there.
        mOnClickAnimation = AnimationUtils.loadAnimation(mContext,
                context.getResources().getIdentifier("sa_static_asset_on_click", "anim", context.getPackageName()));

        // The view starts hidden and unclickable; only setupClickBehaviour() turns clicking on.
        setVisibility(View.GONE);
        setClickable(false);
    }

    public void setEntryId(@NonNull String id) {
        this.mEntryId = id;
    }


    //--------------------------------------------------/
    // IMPLEMENT PUBLIC INTERFACES OR METHODS
    //--------------------------------------------------/
    private int mTotalColumns = 6; //Default
    private int mTotalRows = 8; //Default
    /**
     * Counts of zero or less fall back to the 6x8 default, which also keeps the divisors in
     * update() from being zero.
     */
    public void setGridSize(int totalColumns, int totalRows) {
        mTotalColumns = totalColumns <= 0? 6: totalColumns;
        mTotalRows = totalRows <= 0? 8: totalRows;
    }

    @MainThread
    public void update(@NonNull ImageRecognitionResponse.Result.Asset assetJson, @NonNull RelativeLayout parentRl) {
        if (assetJson == null || parentRl == null) {
            SALog.e(TAG, "update() failed (reason: invalid argument).");
            return;
        }

        SALog.i(TAG, "update()...");

        try {
            // parseInt throws NumberFormatException for null or non-numeric text; the catch lets
            // placement go on with mType unchanged.
            mType = AssetType.map(Integer.parseInt(assetJson.getType()));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        //Positions & Size
        RelativeLayout.LayoutParams layoutParams = null;
        double[] coordinate = assetJson.getCoord();
        // Fractional coordinates (left, top, width, height, each a share of the screen) take
        // priority over grid data; e.g. [0.1, 0.2, 0.5, 0.25] on 1080x1920 gives margins 108 and
        // 384 and a 540x480 view.
        if (coordinate != null && coordinate.length == 4) {
            int leftMargin = (int) (coordinate[0] * mScreenWidth);
            int topMargin = (int) (coordinate[1] * mScreenHeight);
            int width = (int) (coordinate[2] * mScreenWidth);
            int height = (int) (coordinate[3] * mScreenHeight);
            layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.setMargins(leftMargin, topMargin, 0, 0);
            layoutParams.width = width;
            layoutParams.height = height;
        } else { //Check for grid data.
            int left = assetJson.getColumn() - 1;
            int top = assetJson.getRow() - 1;
            int width = assetJson.getWidth();
            int height = assetJson.getHeight();
            // A column or row below 1, or a size of zero or less, leaves layoutParams null, so the
            // asset is dropped below.
            if (left >= 0 && top >= 0 &&
                    width > 0 && height > 0) {
                // Margins step by whole cells while the size scales from a 320x480 reference; e.g.
                // on 1080x1920 with a 6x8 grid, column 3, row 2, width 160 and height 120 give
                // margins 360 and 240 and a 540x480 view.
                int leftMargin = mScreenWidth * left / mTotalColumns;
                int topMargin = mScreenHeight * top / mTotalRows;
                layoutParams = new RelativeLayout.LayoutParams(mScreenWidth * width / 320, mScreenHeight * height / 480);
                layoutParams.setMargins(leftMargin, topMargin, 0, 0);
                layoutParams.width = mScreenWidth * width / 320;
                layoutParams.height = mScreenHeight * height / 480;
            }
        }

        if (layoutParams == null) { //Missing.
            setVisibility(View.GONE);
            SALog.e(TAG, "update() failed (reason: failed to generate LayoutParams for AssetImageView)");
            return;
        }
        // The view is attached before any image loads, so a later download callback updates a view
        // that is already in parentRl.
        parentRl.addView(this, layoutParams);

        String resourceUrl = assetJson.getAsset();
        if (resourceUrl != null && !resourceUrl.isEmpty()) {
            try {
                // The file name comes from the URL, inside the same asset directory that is handed
                // to DownloadRequest below.
                String fileName = SAUtils.Url.guessFileNameFromUrl(resourceUrl);
                File assetFile = new File(mResourceDirectory, fileName);
                // The value from getFileName(file, false) is passed to validateMd5 as the expected
                // digest; a file that fails this check is downloaded instead.
                String md5 = FileManager.sharedManager().getFileName(assetFile, false);
                if (FileManager.sharedManager().validateMd5(assetFile, md5)) { //Cache...
                    // GIFs go through Glide so they animate; other images are decoded
                    // synchronously on the main thread.
                    if (FileManager.sharedManager().isGif(assetFile)) {
                        Glide.with(mContext)
                                .load(assetFile)
                                .asGif()
                                .into(this);
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(assetFile.getAbsolutePath());
                        setImageBitmap(bitmap);
                    }
                } else { //Download...
                    DownloadRequest downloadRequest = new DownloadRequest(resourceUrl, mResourceDirectory, this);
                    // This view is the listener, so onComplete or onFailed finishes the load
                    // later.
                    DownloadManager.sharedManger().startAsync(downloadRequest);
                }
            } catch (IllegalArgumentException iae) {
                SALog.e(TAG, "update() failed (reason: IllegalArgumentException occurred)", iae);
            }
        }

        //Setup click behaviour.
        setupClickBehaviour(assetJson.getUrl(),
                assetJson.getUrlOpenType());
    }

    /**
     * With a null or empty URL the view stays unclickable. Otherwise a click disables clicking,
     * sends tracking and plays the animation, and onAnimationEnd opens the URL and enables
     * clicking again.
     */
    @MainThread
    private void setupClickBehaviour(String url, int urlOpenType) {
        if (url != null && !url.isEmpty()) {
            mOnClickAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // urlOpenType 1 opens the in-app browser; any other value uses the device
                    // browser.
                    if (urlOpenType == 1) {
                        SAUtils.Url.openInAppBrowser(mContext, url);
                    } else {
                        SAUtils.Url.openDeviceBrowser(mContext, url);
                    }
                    AssetImageView.this.setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            setClickable(true);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning clicking off first stops taps during the animation from sending
                    // duplicate tracking or opening the URL twice.
                    setClickable(false);
                    String widget = "unknown";
                    // The type stays unset when the asset's type could not be parsed.
                    if (mType != null) {
                        // Only these four types get a label; others such as WEBSITE or MODEL stay
                        // "unknown".
                        switch (mType) {
                            case BANNER:  widget = "banner";  break;
                            case BUTTON:  widget = "button";  break;
                            case FORM:    widget = "webform"; break;
                            case VIDEO:   widget = "video";  break;
                        }
                    }
                    // mEntryId is null here if setEntryId() was never called.
                    SATrackingManager.getManager().sendInteractionTracking(mContext, mEntryId,
                            "click", widget, url);
                    startAnimation(mOnClickAnimation);
                }
            });
        } else {
            setClickable(false);
        }
    }

    @Override
    public void onFailed(DownloadRequest downloadRequest) {
        SALog.i(TAG, "onFailed(): " + downloadRequest.getOutputFileName());
        // View changes are posted to the main looper so they run on the main thread whichever
        // thread delivers the callback; a failed download hides the view.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onStart(DownloadRequest downloadRequest) {

    }

    @Override
    public void onProgress(DownloadRequest downloadRequest, long readBytes, long totalBytes) {

    }

    @Override
    public void onComplete(DownloadRequest downloadRequest) {
        SALog.i(TAG, "onComplete(): " + downloadRequest.getOutputFileName());
        //Validation.
        try {
            File outputFile = downloadRequest.getOutputFile();
            String md5 = FileManager.sharedManager().getFileName(outputFile, false);
            // The downloaded file gets the same digest check as the cache path in update(), and
            // only a passing file is shown.
            if (FileManager.sharedManager().validateMd5(outputFile, md5)) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null output file, or one that is not a regular file, hides the view
                        // instead of being decoded.
                        if (outputFile == null || !outputFile.isFile()) {
                            setVisibility(View.GONE);
                        } else {
                            if (FileManager.sharedManager().isGif(outputFile)) {
                                Glide.with(mContext)
                                        .load(outputFile)
                                        .asGif()
                                        .into(AssetImageView.this);
                            } else {
                                Bitmap bitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
                                setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            } else {
                // On a digest mismatch nothing is shown and the view is hidden.
                SALog.e(TAG, "... MD5 validation failed for asset file: " + outputFile.getName());
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.GONE);
                    }
                });
            }
        } catch (IllegalArgumentException iae) {
            // Only logged; the view keeps whatever visibility it had.
            SALog.e(TAG, "... IllegalArgumentException occurred when loading ", iae);
        }

    }
}

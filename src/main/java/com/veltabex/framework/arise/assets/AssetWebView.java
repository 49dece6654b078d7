/*
 * Shows a web page asset from an image-recognition result inside a RelativeLayout. Each
 * constructor hides the view and then sets up JavaScript-enabled settings, a focus-grabbing touch
 * listener and a logging WebViewClient. update() places the view with the same coordinate or grid
 * rules as the image asset and loads the asset's URL. The view becomes visible only when that URL
 * is non-empty. setGridSize() affects only update() calls made after it.
 */
package com.veltabex.framework.arise.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.veltabex.framework.arise.imagerecognition.ImageRecognitionResponse;
import com.veltabex.framework.arise.utils.SALog;

public class AssetWebView extends android.webkit.WebView {

    private final static String TAG = "SA-sdk.EntryAsset";

    private Context mContext;
    private AssetType mType;
    private String mEntryId; //To send tracking.
    private int mScreenWidth;
    private int mScreenHeight;

    public AssetWebView(Context context) {
        super(context);
        initialize(context);
        configureWebSettings();
        configureWebView();
    }

    public AssetWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
        configureWebSettings();
        configureWebView();
    }

    public AssetWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
        configureWebSettings();
        configureWebView();
    }

    @MainThread
    private void initialize(Context context) {
        mContext = context;
        mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
        setVisibility(View.GONE);
    }

    @MainThread
    private void configureWebSettings() {
        WebSettings webSettings = this.getSettings();
        // JavaScript is enabled, but scripts may not open windows automatically, multiple windows
        // are unsupported and zoom is off.
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(false);
    }

    @MainThread
    private void configureWebView() {
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of passing it
        // to an external browser.
        this.setWebViewClient(new WebViewClient());
        // On touch down or up the view requests focus if it lacks it, so input fields in the page
        // can take keyboard input; returning false leaves the event to the WebView's own handling.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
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
     * Counts of zero or less reset to 6 columns and 8 rows, so the divisors in update() are never
     * zero.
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
            // A type that is not an integer is caught here; mType then keeps its old value and
            // placement still proceeds.
            mType = AssetType.map(Integer.parseInt(assetJson.getType()));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        //Positions & Size
        RelativeLayout.LayoutParams layoutParams = null;
        double[] coordinate = assetJson.getCoord();
        // For example, coord [0.25, 0.5, 0.5, 0.25] on 1080x1920 places a 540x480 page at margins
        // 270 and 960; an array whose length is not 4 falls back to grid data.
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
            // A grid example on 720x1280 with a 6x8 grid: column 1, row 3, width 320 and height
            // 240 give margins 0 and 320 and a 720x640 view. A column or row under 1, or a size of
            // zero or less, gives no params.
            if (left >= 0 && top >= 0 &&
                    width > 0 && height > 0) {
                int leftMargin = mScreenWidth * left / mTotalColumns;
                int topMargin = mScreenHeight * top / mTotalRows;
                layoutParams = new RelativeLayout.LayoutParams(mScreenWidth * width / 320, mScreenHeight * height / 480);
                layoutParams.setMargins(leftMargin, topMargin, 0, 0);
                layoutParams.width = mScreenWidth * width / 320;
                layoutParams.height = mScreenHeight * height / 480;
            }
        }

        // Without a placement the view is hidden and never attached.
        if (layoutParams == null) { //Missing.
            setVisibility(View.GONE);
            SALog.e(TAG, "update() failed (reason: failed to generate LayoutParams for AssetImageView)");
            return;
        }
        parentRl.addView(this, layoutParams);

        String urlString = assetJson.getUrl();
        // Here the asset's url field is the page to load, while the image asset uses the same
        // field as its click target.
        if (urlString != null && !urlString.isEmpty()) {
            setVisibility(View.VISIBLE);
            loadUrl(urlString);
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Logs page lifecycle and errors and otherwise keeps default behaviour; being a static nested
     * class, it holds no reference to the outer view.
     */
    protected static class WebViewClient extends android.webkit.WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            SALog.i(TAG, "onPageStarted: " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            SALog.i(TAG, "onPageFinished: " + url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            SALog.e(TAG, String.format("onReceivedError(code=%d, desc=%s): %s", errorCode, description, failingUrl));
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            SALog.i(TAG, "shouldOverrideUrlLoading: " + url);
            // The default result, false, lets this WebView load the link itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}

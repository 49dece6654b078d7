/*
 * Shows one image from a URL in a WebView by wrapping it in a small generated HTML page that
 * centres and scales it, with pinch zoom enabled. Arguments are read once when the view is
 * created, and the page is built and loaded in onResume. A WebViewClient shows the loading overlay
 * when a page starts and hides it when the page finishes or fails. When the arguments ask for a
 * callback with a positive delay, a Timer finishes the host activity after that many seconds, and
 * the Timer is cancelled together with the view.
 */
package com.veltabex.framework.arise.webbrowser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.veltabex.framework.arise.utils.SAUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SAFragmentImageViewer extends Fragment {
    //##########################################################################################
    // Constants
    //##########################################################################################

    public static final String TAG = "SA-sdk.WebBrowser";

    //##########################################################################################
    // Private Members
    //##########################################################################################

    private Context mContext;

    /**
     * Looked up by resource name in onCreateView and loaded again on every onResume, so returning
     * to the fragment reloads the page.
     */
    private WebView mImageWebView;
    /**
     * An empty value means no image, and onResume then loads nothing. KEY_URL replaces it when
     * arguments are present.
     */
    private String mImageUrl = "";
    private RelativeLayout mLoadingIndicator;
    private ProgressBar mProgressBar;

    /**
     * The auto-finish timer runs only when this flag is true and mDelay is above zero, so the
     * default delay of -1, or a delay of 0, leaves the activity open.
     */
    private boolean mCallback = false;
    private int mDelay = -1;
    /**
     * Created only when the auto-finish timer is scheduled, so otherwise it stays null and
     * onDestroyView checks it before cancelling.
     */
    private Timer mTimer;

    //##########################################################################################
    // Lifecycle Management
    //##########################################################################################

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the resource-name lookups in onCreateView, so attach must come first.
        mContext = context;
    }

    //##########################################################################################
    // Fragment Overrides
    //##########################################################################################

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // getIdentifier resolves the layout by name in the host app's package at run time and
        // returns 0 when no such resource exists.
        int layoutID = mContext.getResources().getIdentifier("sa_fragment_image_viewer",
                "layout", mContext.getPackageName());

        View view = inflater.inflate(layoutID, container, false);

        // get arguments for the fragment
        Bundle bundle = getArguments();
        // Without arguments the field defaults stay: an empty URL, no callback and a delay of -1.
        if (bundle != null) {
            mImageUrl = bundle.getString("KEY_URL", "");
            mCallback = bundle.getBoolean("KEY_CALLBACK", false);
            mDelay = bundle.getInt("KEY_DELAY", -1);
        }

        int wvID = mContext.getResources().getIdentifier("sa_fragment_image_viewer_wv", "id",
                mContext.getPackageName());

        mImageWebView = (WebView) view.findViewById(wvID);
        mImageWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mImageWebView.getSettings().setJavaScriptEnabled(true);
        mImageWebView.getSettings().setAppCacheEnabled(false);

        // Support zoom for webview
        mImageWebView.getSettings().setUseWideViewPort(true);
        // A wide viewport together with overview mode starts the page zoomed out to fit the screen
        // width.
        mImageWebView.getSettings().setLoadWithOverviewMode(true);

        mImageWebView.getSettings().setBuiltInZoomControls(true);
        mImageWebView.getSettings().setSupportZoom(true);
        // Pinch zoom works, but the on-screen zoom buttons are hidden.
        mImageWebView.getSettings().setDisplayZoomControls(false);

        // Each callback below only toggles the loading overlay. The client is set before the
        // overlay is looked up, but loads begin only in onResume. The null checks cover a layout
        // without that id, since findViewById then returns null.
        mImageWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mLoadingIndicator != null) {
                    mLoadingIndicator.setVisibility(RelativeLayout.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mLoadingIndicator != null) {
                    mLoadingIndicator.setVisibility(RelativeLayout.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (mLoadingIndicator != null) {
                    mLoadingIndicator.setVisibility(RelativeLayout.GONE);
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, SslErrorHandler handler,
                                           SslError error) {
                // The default handling cancels the load on an SSL error, so the overlay is hidden
                // as for any other failure.
                super.onReceivedSslError(view, handler, error);
                if (mLoadingIndicator != null) {
                    mLoadingIndicator.setVisibility(RelativeLayout.GONE);
                }
            }
        });

        int loadingIndicatorID = mContext.getResources().getIdentifier("sa_fragment_image_viewer_progress_rl",
                "id", mContext.getPackageName());
        mLoadingIndicator = (RelativeLayout)view.findViewById(loadingIndicatorID);

        int progressBarID = mContext.getResources().getIdentifier("sa_fragment_image_viewer_progress_bar",
                "id", mContext.getPackageName());
        mProgressBar = (ProgressBar)view.findViewById(progressBarID);
        // The spinner is drawn in opaque white over the dark overlay.
        mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE,
                PorterDuff.Mode.SRC_IN);

        // finish the activity after the delay when a callback is requested
        if (mCallback && mDelay > 0) {

            // The delay is given in seconds, so KEY_DELAY 5 schedules finish() after 5000 ms. The
            // task runs on the Timer's own thread, not the UI thread, and is cancelled with the
            // view.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    getActivity().finish();
                }
            }, mDelay * 1000);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here stops a view torn down before the delay ends from closing the activity.
        // A cancelled Timer cannot be reused, so the next onCreateView makes a new one.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // load image into web view on resume
        if (mImageWebView != null) {
            // This runs on every resume, so each return to the fragment rebuilds the page and
            // reloads the image.
            if (mImageUrl != null && !mImageUrl.isEmpty()) {
                try {
                    // The page title is the file name guessed from the URL, escaped for the markup
                    // just as the URL is below.
                    String title = SAUtils.Url.guessFileNameFromUrl(mImageUrl);
                    // escape values inserted into the page markup
                    title = title != null ? TextUtils.htmlEncode(title) : null;
                    // The URL goes inside the src attribute, so it is HTML-escaped to keep quotes
                    // from ending the attribute early. For example, & becomes &amp;, which the
                    // HTML parser turns back into &.
                    String safeUrl = TextUtils.htmlEncode(mImageUrl);
                    // The container fills the viewport and the image is capped at 100% of its
                    // width and height. Large images shrink to fit, while small ones keep their
                    // own size, centred horizontally by text-align.
                    String html = "<html>"
                            + "\n\n<head>"
                            + "\n    <title>" + title + "</title>"
                            + "\n    <meta name=\"viewport\" content=\"width=device-width, "
                            + "initial-scale=1\">"
                            + "\n    \n    <style>"
                            + "\n        #image-container {"
                            + "\n            width: 100%;"
                            + "\n            height: 100%;"
                            + "\n            text-align: center;"
                            + "\n        }"
                            + "\n        #image-container .image-centered {"
                            + "\n            display: inline-block;"
                            + "\n            max-width: 100%;"
                            + "\n            max-height: 100%;"
                            + "\n        }"
                            + "\n    </style>"
                            + "\n</head>"
                            + "\n\n<body>"
                            + "\n    \n    <div id=\"image-container\">"
                            + "\n         <img class=\"image-centered\" src=\"" + safeUrl
                            + "\" /> "
                            + "\n    </div>\n</body>\n\n</html>\n";

                    // loadData would read the style's '#' as the start of a URL fragment and cut
                    // the page there.
                    mImageWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                } catch (IllegalArgumentException iae) {
                    // An IllegalArgumentException raised while the page is built or loaded is only
                    // printed, and the WebView is left without this page.
                    iae.printStackTrace();
                }
            }
        }
    }
}

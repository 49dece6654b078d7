/*
 * Web view fragment hosted by SAWebBrowser that loads the URL from its arguments and drives the
 * host's back, forward and refresh menu items. onAttach keeps the host. onCreateView reads the
 * KEY_URL, KEY_AUTOPLAY, KEY_CALLBACK and KEY_DELAY arguments, wires the menu listeners, installs
 * the clients and starts the load. Each page start shows the progress overlay and disables all
 * three items. Page finish, load error and SSL error all go through onFinishLoadingWebView, which
 * hides the overlay and re-enables items from the web view's history. When callback is set with a
 * positive delay, a main-thread timer closes the host, and onDestroy cancels it.
 */
package com.veltabex.framework.arise.webbrowser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.veltabex.framework.arise.utils.SALog;

/**
 * Implements OnMenuItemClickListener so the host's toolbar items can be routed straight to this
 * fragment's web view.
 */
public class SAFragmentGeneralWebBrowser extends Fragment implements MenuItem.OnMenuItemClickListener {
    public static final String TAG = "SA-sdk.WebBrowser";
    /**
     * Set in onAttach; null when the host is not SAWebBrowser. onCreateView and
     * onFinishLoadingWebView use it without a null check, so the fragment must run inside that
     * activity.
     */
    private SAWebBrowser mWebBrowserActivity;

    private WebView mWebView;
    private RelativeLayout mProgressRl;
    private ProgressBar mProgressBar;

    /**
     * These defaults match the ones applied when arguments are absent: empty URL, autoplay on, no
     * callback, and delay -1, which means no auto-close.
     */
    private String mUrl = "";
    private boolean mAutoplay = true;
    private boolean mCallback = false;
    private int mDelay = -1;
    /**
     * Non-null once the auto-close timer has been scheduled, which also keeps it to a single timer
     * per fragment.
     */
    private Handler mCloseHandler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A ClassCastException from any other host is caught and leaves the field null rather
            // than failing attach.
            mWebBrowserActivity = (SAWebBrowser) context;
        } catch (Exception e) {
            mWebBrowserActivity = null;

            SALog.e(TAG, "Error occurred while setting the browser activity");
        }
    }

    @Nullable
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layouts and ids are looked up by name with getIdentifier in the host's package, so these
        // resource names must exist in the app that bundles this code; a missing name yields 0.
        final View view = inflater.inflate(mWebBrowserActivity.getResources().getIdentifier("sa_fragment_general_web_browser", "layout", mWebBrowserActivity.getPackageName()), container, false);
        final Bundle bundle = getArguments();

        if (bundle != null) {
            mUrl = bundle.getString("KEY_URL", "");
            mAutoplay = bundle.getBoolean("KEY_AUTOPLAY", true);
            mCallback = bundle.getBoolean("KEY_CALLBACK", false);
            mDelay = bundle.getInt("KEY_DELAY", -1);
        }

        mWebView = (WebView) view.findViewById(mWebBrowserActivity.getResources().getIdentifier("sa_fragment_general_web_browser_wv", "id", mWebBrowserActivity.getPackageName()));

        // Settings are applied before the clients are installed and before the loadUrl at the end,
        // so the first page already loads with them.
        configureWebViewSettings(mWebView);

        if (mWebBrowserActivity != null) {
            // One listener serves all three items; onMenuItemClick tells them apart by object
            // identity.
            if (mWebBrowserActivity.getBackwardMenuItem() != null) {
                mWebBrowserActivity.getBackwardMenuItem().setOnMenuItemClickListener(this);
            }

            if (mWebBrowserActivity.getForwardMenuItem() != null) {
                mWebBrowserActivity.getForwardMenuItem().setOnMenuItemClickListener(this);
            }

            if (mWebBrowserActivity.getRefreshMenuItem() != null) {
                mWebBrowserActivity.getRefreshMenuItem().setOnMenuItemClickListener(this);
            }
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (mProgressRl != null) {
                    mProgressRl.setVisibility(View.VISIBLE);
                }

                if (mWebBrowserActivity != null) {
                    if (mWebBrowserActivity.getBackwardMenuItem() != null) {
                        mWebBrowserActivity.getBackwardMenuItem().setIcon(mWebBrowserActivity.getResources()
                                .getIdentifier("sa_ic_arrow_back_white_disable_24dp", "drawable", mWebBrowserActivity.getPackageName()));
                        mWebBrowserActivity.getBackwardMenuItem().setEnabled(false);
                    }

                    if (mWebBrowserActivity.getForwardMenuItem() != null) {
                        mWebBrowserActivity.getForwardMenuItem().setIcon(mWebBrowserActivity.getResources()
                                .getIdentifier("sa_ic_arrow_forward_white_disable_24dp", "drawable", mWebBrowserActivity.getPackageName()));
                        mWebBrowserActivity.getForwardMenuItem().setEnabled(false);
                    }

                    if (mWebBrowserActivity.getRefreshMenuItem() != null) {
                        mWebBrowserActivity.getRefreshMenuItem().setIcon(mWebBrowserActivity.getResources()
                                .getIdentifier("sa_ic_refresh_white_disable_24dp", "drawable", mWebBrowserActivity.getPackageName()));
                        mWebBrowserActivity.getRefreshMenuItem().setEnabled(false);
                    }

                    // Closes the host after mDelay seconds (3 becomes 3000 ms), only when callback
                    // is set and delay is positive. This is scheduled at the first page start only,
                    // so neither a navigation nor the about:blank load below adds a timer, and it
                    // is removed when the fragment is destroyed. Loading about:blank first stops
                    // page content before the activity finishes.
                    if (mCallback && mDelay > 0 && mCloseHandler == null) {
                        mCloseHandler = new Handler(Looper.getMainLooper());
                        mCloseHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("about:blank");

                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        }, mDelay * 1000);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Success, load errors and SSL errors all end the loading state the same way, so
                // the overlay never stays up after a failed load.
                onFinishLoadingWebView();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                onFinishLoadingWebView();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // super keeps WebViewClient's default handling, which cancels the load on an SSL
                // error.
                super.onReceivedSslError(view, handler, error);

                onFinishLoadingWebView();
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                if (mWebBrowserActivity != null) {
                    // Page titles become the host activity title as they arrive.
                    mWebBrowserActivity.setTitle(title);
                }
            }
        });

        // Found after the clients are set but before loadUrl, so onPageStarted sees mProgressRl
        // once loading begins; before that, its null check skips it.
        mProgressRl = (RelativeLayout) view.findViewById(mWebBrowserActivity.getResources().getIdentifier("sa_fragment_general_web_browser_progress_rl", "id", mWebBrowserActivity.getPackageName()));
        mProgressBar = (ProgressBar) view.findViewById(mWebBrowserActivity.getResources().getIdentifier("sa_fragment_general_web_browser_progress_bar", "id", mWebBrowserActivity.getPackageName()));
        // Tints the indeterminate spinner white; SRC_IN keeps the drawable's shape and replaces
        // its colour.
        mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        mWebView.loadUrl(mUrl);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending auto-close so it cannot load into this fragment's web view or finish
        // the host after the fragment is gone.
        if (mCloseHandler != null) {
            mCloseHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = false;

        if (mWebBrowserActivity != null && mWebView != null) {
            if (item == mWebBrowserActivity.getBackwardMenuItem()) {
                SALog.i(TAG, "mBackwardButton pressed");

                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }

                handled = true;
            } else if (item == mWebBrowserActivity.getForwardMenuItem()) {
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }

                handled = true;
            } else if (item == mWebBrowserActivity.getRefreshMenuItem()) {
                mWebView.reload();

                handled = true;
            }
        }

        return handled;
    }

    /**
     * Initializes default settings for the general WebView
     *
     * @param webview The {@link WebView} where the settings will be applied
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "Deprecated"})
    private void configureWebViewSettings(WebView webview) {
        if (webview != null) {
            // Fixed desktop Linux Chrome user agent that pages receive instead of the WebView
            // default.
            final String userAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.36 (KHTML, like Gecko) Chrome/13.0.766.0 Safari/534.36";

            webview.getSettings().setPluginState(WebSettings.PluginState.ON);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setAppCacheEnabled(false);
            // A wide viewport with overview mode lays pages out at their declared width and then
            // zooms out to fit the screen.
            webview.getSettings().setUseWideViewPort(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            // Pinch zoom is on, but the on-screen zoom buttons are hidden.
            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setSupportZoom(true);
            webview.getSettings().setDisplayZoomControls(false);
            mWebView.getSettings().setUserAgentString(userAgent);
        }
    }

    /**
     * Hides the progress indicator and updates the navigation menu items once loading ends
     */
    private void onFinishLoadingWebView() {
        // Reads back and forward state from the web view's history on every call instead of
        // tracking it in fields.
        if (mProgressRl != null) {
            mProgressRl.setVisibility(View.GONE);
        }

        // Refresh is re-enabled on every call, while back and forward follow canGoBack and
        // canGoForward.
        if (mWebBrowserActivity.getRefreshMenuItem() != null) {
            mWebBrowserActivity.getRefreshMenuItem().setIcon(mWebBrowserActivity.getResources()
                    .getIdentifier("sa_ic_refresh_white_24dp", "drawable", mWebBrowserActivity.getPackageName()));
            mWebBrowserActivity.getRefreshMenuItem().setEnabled(true);
        }

        if (mWebView != null) {
            if (mWebBrowserActivity.getBackwardMenuItem() != null) {
                if (mWebView.canGoBack()) {
                    mWebBrowserActivity.getBackwardMenuItem().setIcon(mWebBrowserActivity.getResources()
                            .getIdentifier("sa_ic_arrow_back_white_24dp", "drawable", mWebBrowserActivity.getPackageName()));
                    mWebBrowserActivity.getBackwardMenuItem().setEnabled(true);
                } else {
                    mWebBrowserActivity.getBackwardMenuItem().setIcon(mWebBrowserActivity.getResources()
                            .getIdentifier("sa_ic_arrow_back_white_disable_24dp", "drawable", mWebBrowserActivity.getPackageName()));
                    mWebBrowserActivity.getBackwardMenuItem().setEnabled(false);
                }
            }

            if (mWebBrowserActivity.getForwardMenuItem() != null) {
                if (mWebView.canGoForward()) {
                    mWebBrowserActivity.getForwardMenuItem().setIcon(mWebBrowserActivity.getResources()
                            .getIdentifier("sa_ic_arrow_forward_white_24dp", "drawable", mWebBrowserActivity.getPackageName()));
                    mWebBrowserActivity.getForwardMenuItem().setEnabled(true);
                } else {
                    mWebBrowserActivity.getForwardMenuItem().setIcon(mWebBrowserActivity.getResources()
                            .getIdentifier("sa_ic_arrow_forward_white_disable_24dp", "drawable", mWebBrowserActivity.getPackageName()));
                    mWebBrowserActivity.getForwardMenuItem().setEnabled(false);
                }
            }
        }
    }
}

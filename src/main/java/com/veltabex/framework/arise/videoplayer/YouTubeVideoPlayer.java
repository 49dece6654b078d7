/*
 * Shows one YouTube video in a WebView built in code. onCreate reads the intent extras, sets up
 * script and autoplay, loads the embed page with a Referer header, and may schedule finish;
 * onDestroy tears the WebView down. The WebView field is set in onCreate and used again only in
 * onDestroy, so onDestroy relies on onCreate having run. Load errors are logged and reported with
 * a toast, but the screen stays open.
 */
package com.veltabex.framework.arise.videoplayer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.veltabex.framework.arise.configs.language.LangPrefs;
import com.veltabex.framework.arise.utils.SALog;

import java.util.Collections;

/**
 * Plays a YouTube video in a WebView from YouTube's embed address. SAUtils.Url.openInAppBrowser
 * starts it with the extras videoId, autoplay, callback and delay (seconds); with callback and a
 * positive delay the screen finishes after that delay, as SAWebBrowser's fragments do.
 */
public class YouTubeVideoPlayer extends AppCompatActivity {
    private static final String TAG = "SA-sdk.YouTubeVideoPlayer";
    /**
     * The video id is appended directly after this prefix, so the id abc loads the prefix followed
     * by abc, with ?autoplay=1 added only when autoplay is true.
     */
    private static final String EMBED_URL = "https://www.youtube.com/embed/";

    /**
     * Created and shown in onCreate, destroyed in onDestroy.
     */
    private WebView mWebView;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults match the two-argument openInAppBrowser: autoplay on, no callback, delay -1.
        String videoId = getIntent().getStringExtra("videoId");
        boolean autoplay = getIntent().getBooleanExtra("autoplay", true);
        boolean callback = getIntent().getBooleanExtra("callback", false);
        int delay = getIntent().getIntExtra("delay", -1);

        mWebView = new WebView(this);
        // The embed page's player runs as JavaScript, hence the SetJavaScriptEnabled suppression
        // on onCreate.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // WebView waits for a tap before playing media unless this is off.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(!autoplay);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // This only logs and shows a toast; the WebView keeps what it shows, and the
                // screen stays open until the user leaves or the delayed finish runs.
                SALog.e(TAG, "Failed to load " + failingUrl + ": " + description);
                // The message text comes from LangPrefs, so it follows the language configured for
                // the SDK.
                Toast.makeText(YouTubeVideoPlayer.this, LangPrefs.sharedPrefs().errMsgYoutube, Toast.LENGTH_LONG).show();
            }
        });
        setContentView(mWebView);

        // YouTube's embedded player refuses to play (error 153) without a Referer naming the app.
        mWebView.loadUrl(EMBED_URL + videoId + (autoplay ? "?autoplay=1" : ""),
                Collections.singletonMap("Referer", "https://" + getPackageName()));

        // Closes the screen after delay seconds (3 becomes 3000 ms), only when callback is set
        // and delay is positive.
        if (callback && delay > 0) {
            // The handler is bound to the main looper, so finish runs on the UI thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, delay * 1000);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the video, which would otherwise play on after the screen is gone.
        mWebView.destroy();
        super.onDestroy();
    }
}

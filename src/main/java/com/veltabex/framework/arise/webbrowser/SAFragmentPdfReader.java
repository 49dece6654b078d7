/*
 * Shows a remote PDF in a WebView through a bundled JavaScript viewer. When the view is created,
 * it reads the URL, callback and delay arguments and configures the WebView. It then unpacks a
 * gzipped tar of viewer files from assets into the PDF folder and writes six raw resources next to
 * them. Finally, a background task downloads the PDF to tmp.pdf in that same folder. Once the
 * download exists, the local index.html is loaded; page-change reports through the SAPdfReader
 * bridge update the host's subtitle and back/forward items, and those items call goPrevious/goNext
 * in the page. A requested callback finishes the activity after a delay unless onDestroyView
 * cancels the timer first.
 */
package com.veltabex.framework.arise.webbrowser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;
import com.veltabex.framework.arise.utils.ARiseGLUtils;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.utils.SALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

public class SAFragmentPdfReader extends Fragment implements MenuItem.OnMenuItemClickListener {

    public static final String TAG = "SA-sdk.WebBrowser";

    // WebView
    private WebView mPdfWebView;

    // Browser activity
    private SAWebBrowser mWebBrowserActivity;

    // Loading indicator
    private RelativeLayout mLoadingIndicator;

    // Progress bar
    private ProgressBar mProgressBar;

    // Url pdf file
    private String mPdfUrl = "";

    /**
     * Read from the arguments in onCreateView. Only when mCallback is true and mDelay is above
     * zero does the activity finish mDelay seconds after the viewer page is loaded; the default of
     * -1 turns this off.
     */
    private boolean mCallback = false;
    private int mDelay = -1;
    /**
     * Created only in that callback case and cancelled in onDestroyView; it holds just the most
     * recent timer.
     */
    private Timer mTimer;

    /**
     * The host is expected to be a SAWebBrowser. Any other context leaves mWebBrowserActivity null
     * and logs an error, and later steps that touch titles or menu items check for null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try
        {
            // A context of another type makes this cast throw ClassCastException, which the catch
            // below handles.
            mWebBrowserActivity = (SAWebBrowser)context;
        }
        catch (Exception e)
        {
            mWebBrowserActivity = null;

            SALog.e(TAG, "Error occurred while setting the browser activity");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is found by name at runtime through getIdentifier, so it is resolved in the
        // host activity's package rather than through a compiled R reference.
        final View view = inflater.inflate(mWebBrowserActivity.getResources().getIdentifier("sa_fragment_pdf_reader", "layout", mWebBrowserActivity.getPackageName()), container, false);

        Bundle args = getArguments();

        // Check arguments
        if (args != null) {

            // Without arguments the URL stays empty. An empty URL skips all viewer setup and the
            // download below, while the loading indicator is still shown.
            mPdfUrl = args.getString("KEY_URL", "");

            mCallback = args.getBoolean("KEY_CALLBACK", false);

            mDelay = args.getInt("KEY_DELAY", -1);
        }

        if (mWebBrowserActivity != null)
        {
            // Registering this fragment as the listener routes back and forward taps to
            // onMenuItemClick, which turns them into page navigation inside the viewer.
            if (mWebBrowserActivity.getBackwardMenuItem() != null)
            {
                mWebBrowserActivity.getBackwardMenuItem().setOnMenuItemClickListener(this);
            }

            if (mWebBrowserActivity.getForwardMenuItem() != null)
            {
                mWebBrowserActivity.getForwardMenuItem().setOnMenuItemClickListener(this);
            }
        }

        // Set WebView
        mPdfWebView = (WebView) view.findViewById(mWebBrowserActivity.getResources().getIdentifier("sa_fragment_pdf_reader_wv", "id", mWebBrowserActivity.getPackageName()));
        // JavaScript is needed both for the viewer scripts and for the SAPdfReader bridge added
        // below.
        mPdfWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mPdfWebView.getSettings().setJavaScriptEnabled(true);
        mPdfWebView.getSettings().setAppCacheEnabled(false);
        mPdfWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Wide viewport with overview mode fits the page to the screen width; pinch zoom stays on
        // while the on-screen zoom buttons are hidden.
        mPdfWebView.getSettings().setUseWideViewPort(true);
        mPdfWebView.getSettings().setLoadWithOverviewMode(true);
        mPdfWebView.getSettings().setBuiltInZoomControls(true);
        mPdfWebView.getSettings().setSupportZoom(true);
        mPdfWebView.getSettings().setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            mPdfWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            mPdfWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        }

        // The loading indicator is shown when any page starts and hidden when it finishes, fails
        // or hits an SSL error. For SSL errors the base implementation cancels the load.
        mPdfWebView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (mLoadingIndicator != null)
                {
                    mLoadingIndicator.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (mLoadingIndicator != null)
                {
                    mLoadingIndicator.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (mLoadingIndicator != null)
                {
                    mLoadingIndicator.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);

                if (mLoadingIndicator != null)
                {
                    mLoadingIndicator.setVisibility(View.GONE);
                }
            }
        });

        // Only the title callback is overridden: each page title received becomes the host
        // activity's title.
        mPdfWebView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                if (mWebBrowserActivity != null)
                {
                    mWebBrowserActivity.setTitle(title);
                }
            }
        });

        // Set progress bar
        mLoadingIndicator = (RelativeLayout) view.findViewById(mWebBrowserActivity.getResources().getIdentifier("sa_fragment_pdf_reader_progress_rl", "id", mWebBrowserActivity.getPackageName()));
        mProgressBar = (ProgressBar) view.findViewById(mWebBrowserActivity.getResources().getIdentifier("sa_fragment_pdf_reader_progress_bar", "id", mWebBrowserActivity.getPackageName()));
        // Tints the spinner white with SRC_IN, so only the drawable's own pixels take the colour.
        mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // The indicator stays up from creation until the page lifecycle callbacks or the
        // post-download step hide it; with an empty URL nothing hides it here.
        if (mLoadingIndicator != null)
        {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }

        if (!mPdfUrl.isEmpty())
        {
            // Only onPageChanged carries @JavascriptInterface, so it is the one method page
            // scripts can call on the object named SAPdfReader.
            mPdfWebView.addJavascriptInterface(new PdfReaderJavascriptReaderInterface(), "SAPdfReader");

            /////////////////////////////////////////////////////////////////
            // Use the local pdfjs library
            /////////////////////////////////////////////////////////////////
            try
            {
                // Copy tar archive to file
                File pastedFile = new File(FileManager.sharedManager().getPdfFolder(getActivity()), "PdfReaderJs.tar");
                // The asset is first copied to PdfReaderJs.tar in the PDF folder and then read
                // back. Despite the .tar name, it goes through GZIPInputStream, so the asset must
                // be a gzip-compressed tar.
                FileManager.sharedManager().copyFile(getActivity().getAssets().open("PdfReaderJs.tar"), pastedFile);

                // Untar js file
                InputStream pastedFileIS = new FileInputStream(pastedFile);
                TarInputStream tis = new TarInputStream(new GZIPInputStream(pastedFileIS));

                TarEntry tarEntry = null;

                // Each entry's name is appended to the PDF folder path. Directory entries create
                // their folders; file entries overwrite any existing file. Parent folders are not
                // created for file entries, so a nested file relies on its directory entry coming
                // earlier in the archive.
                while((tarEntry = tis.getNextEntry()) != null)
                {
                    String resourcePath = FileManager.sharedManager().getPdfFolder(getActivity()).getAbsolutePath() + "/" + tarEntry.getName();

                    if(tarEntry.isDirectory())
                    {
                        new File(resourcePath).mkdirs();
                    }
                    else
                    {
                        // Copy tar entry to external memory
                        FileOutputStream entryOutput = new FileOutputStream(new File(resourcePath));
                        tis.copyEntryContents(entryOutput);
                        entryOutput.close();
                    }
                }

                // Close file
                tis.close();
            }
            catch (IOException ioe)
            {
                // Extraction failures are only logged. The raw resources and the download below
                // still run.
                SALog.e(TAG, "Error while copy pdfd lib into external memory", ioe);
            }
            catch (Exception e)
            {
                SALog.e(TAG, "Error while copy pdfd lib into external memory", e);
            }

            // Copy PDF html and js resources from raw to external memory
            try {

                // Reading js and html file from raw
                String jsCompatibility = ARiseGLUtils.getShaderFromResources(mWebBrowserActivity, mWebBrowserActivity.getResources().getIdentifier("js_compatibility", "raw", mWebBrowserActivity.getPackageName()));
                String jsCustomview = ARiseGLUtils.getShaderFromResources(mWebBrowserActivity, mWebBrowserActivity.getResources().getIdentifier("js_customview", "raw", mWebBrowserActivity.getPackageName()));
                String jsPdf = ARiseGLUtils.getShaderFromResources(mWebBrowserActivity, mWebBrowserActivity.getResources().getIdentifier("js_pdf", "raw", mWebBrowserActivity.getPackageName()));
                String jsPdfWorker = ARiseGLUtils.getShaderFromResources(mWebBrowserActivity, mWebBrowserActivity.getResources().getIdentifier("js_pdf_worker", "raw", mWebBrowserActivity.getPackageName()));
                String jsPdffile = ARiseGLUtils.getShaderFromResources(mWebBrowserActivity, mWebBrowserActivity.getResources().getIdentifier("js_pdffile", "raw", mWebBrowserActivity.getPackageName()));
                String htmlIndex = ARiseGLUtils.getShaderFromResources(mWebBrowserActivity, mWebBrowserActivity.getResources().getIdentifier("html_index", "raw", mWebBrowserActivity.getPackageName()));

                // Create cache files
                File jsCompatibilityFile = new File(FileManager.sharedManager().getPdfFolder(getActivity()), "compatibility.js");
                File jsCustomviewFile = new File(FileManager.sharedManager().getPdfFolder(getActivity()), "customview.js");
                File jsPdfFile = new File(FileManager.sharedManager().getPdfFolder(getActivity()), "pdf.js");
                File jsPdfWorkerFile = new File(FileManager.sharedManager().getPdfFolder(getActivity()), "pdf.worker.js");
                File jsPdffileFile = new File(FileManager.sharedManager().getPdfFolder(getActivity()), "pdffile.js");
                File htmlIndexFile = new File(FileManager.sharedManager().getPdfFolder(getActivity()), "index.html");

                // Write js and html files to external memory
                FileManager.sharedManager().writeStringToFile(jsCompatibility, jsCompatibilityFile);
                FileManager.sharedManager().writeStringToFile(jsCustomview, jsCustomviewFile);
                FileManager.sharedManager().writeStringToFile(jsPdf, jsPdfFile);
                FileManager.sharedManager().writeStringToFile(jsPdfWorker, jsPdfWorkerFile);
                FileManager.sharedManager().writeStringToFile(jsPdffile, jsPdffileFile);
                FileManager.sharedManager().writeStringToFile(htmlIndex, htmlIndexFile);
            }
            catch (IOException ioe)
            {
                // Only IOException is caught here; the download still starts after it is logged.
                Log.e(TAG, "Error while copy PDF assets", ioe);
                ioe.printStackTrace();
            }

            // Download PDF file
            new AsyncTask<String, Void, File>()
            {
                @Override
                protected File doInBackground(String... params) {

                    // Check params
                    if (params == null || params.length == 0)
                    {
                        return null;
                    }

                    // Initialize result
                    File result = null;

                    try
                    {
                        String pdfUrl = params[0];
                        URL url = new URL(pdfUrl);
                        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setUseCaches(false);
                        urlConnection.setAllowUserInteraction(false);
                        urlConnection.connect();
                        InputStream inputStream = urlConnection.getInputStream();
                        // Every download goes to the same tmp.pdf, and any earlier copy is deleted
                        // first.
                        result = new File(FileManager.sharedManager().getPdfFolder(getActivity()), "tmp.pdf");

                        // Delete file
                        if (result.exists())
                        {
                            result.delete();
                        }

                        // Check and create file
                        if (result.createNewFile())
                        {
                            FileOutputStream fileOutput = new FileOutputStream(result);

                            byte[] buffer = new byte[1024];
                            int bufferLength = 0;

                            // The body is copied in chunks of up to 1024 bytes. The loop ends when
                            // read returns -1 at the end of the stream, or on a zero-length read.
                            while ((bufferLength = inputStream.read(buffer)) > 0 )
                            {
                                fileOutput.write(buffer, 0, bufferLength);
                            }

                            fileOutput.close();

                            return result;
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure while connecting or writing yields null, so no viewer page
                        // is loaded.
                        SALog.e(TAG, "Failed to download pdf file", e);
                        result = null;
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(final File aFile) {

                    // The viewer is opened only for a file that exists, and only while the
                    // fragment still has an activity.
                    if (aFile != null && aFile.exists())
                    {
                        Activity activity = getActivity();

                        if (activity != null)
                        {
                            // onPostExecute already runs on the UI thread, so runOnUiThread
                            // executes this Runnable right away.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    // Hide progress bar
                                    if (mLoadingIndicator != null)
                                    {
                                        mLoadingIndicator.setVisibility(View.GONE);
                                    }

                                    File htmlFile = new File(FileManager.sharedManager().getPdfFolder(getActivity()), "index.html");

                                    // The WebView loads the local index.html rather than the PDF
                                    // itself; drawing the PDF is left to the page's scripts.
                                    mPdfWebView.loadUrl(Uri.fromFile(htmlFile).toString());

                                    // Check the callback
                                    if (mCallback && mDelay > 0)
                                    {
                                        // TimerTask runs on the Timer's own background thread, not
                                        // the UI thread. The timer is cancelled with the view.
                                        mTimer = new Timer();
                                        // The delay is in seconds: an mDelay of 5 schedules
                                        // finish() after 5000 ms.
                                        mTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {

                                                getActivity().finish();

                                            }
                                        }, mDelay * 1000);
                                    }
                                }
                            });
                        }
                    }
                }
            }.execute(mPdfUrl);
        }

        return view;
    }

    /**
     * Cancelling the timer stops a pending finish() from closing the activity after this view is
     * gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mTimer != null)
        {
            mTimer.cancel();
        }
    }

    /**
     * Returns true only for the back or forward item, marking the tap as handled; any other item
     * returns false. evaluateJavascript is used only above KitKat, while KitKat and lower run the
     * same call through a javascript: URL. The empty ValueCallback discards the script's result.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        boolean result = false;

        if (mWebBrowserActivity != null)
        {
            // Back
            if (item == mWebBrowserActivity.getBackwardMenuItem())
            {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                {
                    if (mPdfWebView != null)
                    {
                        mPdfWebView.loadUrl("javascript: goPrevious();");
                    }
                }
                else
                {
                    if (mPdfWebView != null)
                    {
                        mPdfWebView.evaluateJavascript("goPrevious();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {



                            }
                        });
                    }
                }

                result = true;
            }

            // Forward
            else if (item == mWebBrowserActivity.getForwardMenuItem())
            {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                {
                    if (mPdfWebView != null)
                    {
                        mPdfWebView.loadUrl("javascript: goNext();");
                    }
                }
                else
                {
                    if (mPdfWebView != null)
                    {
                        mPdfWebView.evaluateJavascript("goNext();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {



                            }
                        });
                    }
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Page scripts call this bridge on a WebView background thread, not the UI thread, so its UI
     * changes are posted through runOnUiThread.
     */
    public class PdfReaderJavascriptReaderInterface
    {
        @JavascriptInterface
        public void onPageChanged(String sTotalPage, String sPageNumber)
        {
            // Integer.valueOf throws NumberFormatException on non-numeric strings before any UI
            // change is made.
            final int curPage = Integer.valueOf(sPageNumber);
            final int totalPages = Integer.valueOf(sTotalPage);

            Activity activity = getActivity();

            if (activity != null)
            {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (mWebBrowserActivity != null)
                        {
                            // For page 3 of 10 the subtitle reads "Page: 3 / 10".
                            mWebBrowserActivity.setSubtitle("Page: " + curPage + " / " + totalPages);

                            if (mWebBrowserActivity.getBackwardMenuItem() != null)
                            {
                                // With 10 pages, page 1 disables back and enables forward, and
                                // page 10 enables back and disables forward. A one-page document
                                // disables both, since 1 <= 1 and 1 >= 1.
                                if (curPage <= 1)
                                {
                                    mWebBrowserActivity.getBackwardMenuItem().setEnabled(false);
                                    mWebBrowserActivity.getBackwardMenuItem().setIcon(mWebBrowserActivity.getResources().getIdentifier("sa_ic_arrow_back_white_disable_24dp", "drawable", mWebBrowserActivity.getPackageName()));
                                }
                                else
                                {
                                    mWebBrowserActivity.getBackwardMenuItem().setEnabled(true);
                                    mWebBrowserActivity.getBackwardMenuItem().setIcon(mWebBrowserActivity.getResources().getIdentifier("sa_ic_arrow_back_white_24dp", "drawable", mWebBrowserActivity.getPackageName()));
                                }
                            }

                            if (mWebBrowserActivity.getForwardMenuItem() != null)
                            {
                                if (curPage >= totalPages)
                                {
                                    mWebBrowserActivity.getForwardMenuItem().setEnabled(false);
                                    mWebBrowserActivity.getForwardMenuItem().setIcon(mWebBrowserActivity.getResources().getIdentifier("sa_ic_arrow_forward_white_disable_24dp", "drawable", mWebBrowserActivity.getPackageName()));
                                }
                                else
                                {
                                    mWebBrowserActivity.getForwardMenuItem().setEnabled(true);
                                    mWebBrowserActivity.getForwardMenuItem().setIcon(mWebBrowserActivity.getResources().getIdentifier("sa_ic_arrow_forward_white_24dp", "drawable", mWebBrowserActivity.getPackageName()));
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}

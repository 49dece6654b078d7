/*
 * Downloads a DownloadRequest's source URL into its output file over one shared OkHttp client,
 * either through OkHttp's queue or on the caller's thread. Both paths first make sure the output
 * file exists through prepare(), then issue an uncached GET and stream the body into the file in
 * reads of up to 2048 bytes. Along the way the request's state moves through DOWNLOADING to
 * DOWNLOADED, or to ERROR on any failure. The listener hears of start (async only), progress,
 * completion and failure, and async callbacks arrive on an OkHttp background thread.
 */
package com.veltabex.framework.arise.download;

import android.support.annotation.NonNull;

import com.veltabex.framework.arise.utils.SALog;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class DownloadManager {

    private static final String TAG = "SA-sdk.Download";

    /**
     * Single instance built eagerly at class load; sharedManger() is the only way to reach it,
     * since the constructor is private.
     */
    private static DownloadManager sManager = new DownloadManager();


    private ConnectionPool mConnectionPool;
    private OkHttpClient mHttpClient;


    public static DownloadManager sharedManger() {
        return sManager;
    }

    private DownloadManager() {
        mConnectionPool = new ConnectionPool(
                DownloadConfigurations.CONCURRENT_DOWNLOAD_COUNTS,
                DownloadConfigurations.DEFAULT_CONNECT_TIMEOUT);
        // The client takes these timeouts in milliseconds, so both 60000 values mean one minute.
        mHttpClient = new OkHttpClient();
        mHttpClient.setConnectTimeout(DownloadConfigurations.DEFAULT_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        mHttpClient.setReadTimeout(DownloadConfigurations.DEFAULT_READ_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * Throws for a request that already failed, is running or is finished. A request in
     * INITIALIZED gets its output file created first, while one already in READY skips that step.
     * A failed preparation is reported through onFailed and the ERROR state, not through an
     * exception.
     */
    public void startAsync(@NonNull final DownloadRequest downloadRequest) {
        if (downloadRequest.state == DownloadRequest.State.ERROR
                || downloadRequest.state == DownloadRequest.State.DOWNLOADING
                || downloadRequest.state == DownloadRequest.State.DOWNLOADED) {
            SALog.e(TAG, "DownloadManager.startAsync() failed (reason: invalid state)");
            throw new IllegalStateException("DownloadManager.startAsync() cannot start from this state.");
        }
        if (downloadRequest.state == DownloadRequest.State.INITIALIZED) {
            if (!prepare(downloadRequest)) {
                SALog.e(TAG, "DownloadManager.startAsync() failed to prepare");
                downloadRequest.state = DownloadRequest.State.ERROR;
                if (downloadRequest.downloadListener != null) {
                    downloadRequest.downloadListener.onFailed(downloadRequest);
                }
                return;
            }
            SALog.i(TAG, "DownloadManager.startAsync() preparation finished successfully");
            downloadRequest.state = DownloadRequest.State.READY;
        }
        // noCache stops a cached response from being used without checking it with the server.
        Request request = new Request.Builder()
                .url(downloadRequest.getSourceUrl())
                .cacheControl(new CacheControl.Builder().noCache().build())
                .build();
        // enqueue returns at once; the callback below runs later on an OkHttp background thread,
        // so listener calls made from it are off the caller's thread.
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                SALog.e(TAG, "DownloadManager.startAsync() failed (reason: onFailure()).", e);
                downloadRequest.state = DownloadRequest.State.ERROR;
                if (downloadRequest.getDownloadListener() != null) {
                    downloadRequest.getDownloadListener().onFailed(downloadRequest);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Only 2xx responses are written to disk; any other status falls through to the
                // failure path at the end.
                if (response.isSuccessful()) {
                    SALog.e(TAG, "DownloadManager.startAsync() connected to source. Start downloading...");
                    downloadRequest.state = DownloadRequest.State.DOWNLOADING;
                    if (downloadRequest.getDownloadListener() != null) {
                        downloadRequest.getDownloadListener().onStart(downloadRequest);
                    }
                    ResponseBody body = response.body();
                    BufferedSink sink = null;
                    try {
                        BufferedSource source = body.source();
                        sink = Okio.buffer(Okio.sink(downloadRequest.getOutputFile()));
                        // contentLength is -1 when the server sends no length, and that value is
                        // passed on unchanged as totalBytes to onProgress.
                        long contentLength = body.contentLength();
                        long totalReadBytes = 0L;
                        long readBytes = 0L;
                        // Each read moves up to 2048 bytes into the sink's buffer, and every full
                        // segment goes on to the file. A return of -1 marks the end of the body.
                        while ((readBytes = source.read(sink.buffer(), DownloadConfigurations.DOWNLOAD_CHUNK_SIZE)) != -1) {
                            sink.emitCompleteSegments();
                            // With full 2048-byte reads, a 5000-byte body reports 2048, then 4096,
                            // then 5000 to onProgress.
                            totalReadBytes += readBytes;
                            if (downloadRequest.getDownloadListener() != null) {
                                downloadRequest.getDownloadListener().onProgress(downloadRequest, totalReadBytes, contentLength);
                            }
                        }
                        sink.writeAll(source);
                        // Closing flushes the partial segment still held in the sink's buffer;
                        // without it the file would lose its last bytes.
                        sink.close();
                    } catch (IOException ioe) {
                        // The transfer broke off or the file could not be written.
                        SALog.e(TAG, "DownloadManager.startAsync() failed (reason: IOException occurred).", ioe);
                        // The response body and the file sink are both released before reporting;
                        // a failure while closing the sink is ignored so that onFailed still runs.
                        body.close();
                        if (sink != null) {
                            try {
                                sink.close();
                            } catch (IOException ignore) {
                            }
                        }
                        downloadRequest.state = DownloadRequest.State.ERROR;
                        if (downloadRequest.getDownloadListener() != null) {
                            downloadRequest.getDownloadListener().onFailed(downloadRequest);
                        }
                        return;
                    }
                    // Reached only when the copy and the close both succeeded.
                    downloadRequest.state = DownloadRequest.State.DOWNLOADED;
                    if (downloadRequest.getDownloadListener() != null) {
                        downloadRequest.getDownloadListener().onComplete(downloadRequest);
                    }
                    return;
                }
                SALog.e(TAG, "DownloadManager.startAsync() failed (reason: onResponse() but not successful).");
                downloadRequest.state = DownloadRequest.State.ERROR;
                if (downloadRequest.getDownloadListener() != null) {
                    downloadRequest.getDownloadListener().onFailed(downloadRequest);
                }
            }
        });
    }

    /**
     * Runs the whole download on the calling thread, so it must not be called from the main
     * thread. Unlike startAsync, it checks no state, always runs prepare() and sends no onStart.
     */
    public void startSync(@NonNull DownloadRequest downloadRequest) {
        if (!prepare(downloadRequest)) {
            downloadRequest.state = DownloadRequest.State.ERROR;
            if (downloadRequest.downloadListener != null) {
                downloadRequest.downloadListener.onFailed(downloadRequest);
            }
            return;
        }
        Request request = new Request.Builder()
                .url(downloadRequest.getSourceUrl())
                .cacheControl(new CacheControl.Builder().noCache().build())
                .build();
        try {
            // execute() blocks until the response headers arrive or the one-minute connect or read
            // timeout expires.
            Response response = mHttpClient.newCall(request).execute();
            if (response.isSuccessful())  {
                downloadRequest.state = DownloadRequest.State.DOWNLOADING;
                ResponseBody body = response.body();
                BufferedSource source = body.source();
                BufferedSink sink = Okio.buffer(Okio.sink(downloadRequest.getOutputFile()));
                long contentLength = body.contentLength();
                long totalReadBytes = 0L;
                long readBytes = 0L;
                while ((readBytes = source.read(sink.buffer(), DownloadConfigurations.DOWNLOAD_CHUNK_SIZE)) != -1) {
                    sink.emitCompleteSegments();
                    totalReadBytes += readBytes;
                    if (downloadRequest.downloadListener != null) {
                        downloadRequest.downloadListener.onProgress(downloadRequest, totalReadBytes, contentLength);
                    }
                }
                sink.writeAll(source);
                sink.close();
                downloadRequest.state = DownloadRequest.State.DOWNLOADED;
                if (downloadRequest.downloadListener != null) {
                    downloadRequest.downloadListener.onComplete(downloadRequest);
                }
                return;
            }
            SALog.e(TAG, "DownloadManager.startSync() failed. " +
                    "(reason: received unsuccessful response).");
            downloadRequest.state = DownloadRequest.State.ERROR;
            if (downloadRequest.downloadListener != null) {
                downloadRequest.downloadListener.onFailed(downloadRequest);
            }
        } catch (IOException ioe) {
            SALog.e(TAG, "DownloadManager.startSync() failed. " +
                    "(reason: IOException occurred).", ioe);
            downloadRequest.state = DownloadRequest.State.ERROR;
            if (downloadRequest.downloadListener != null) {
                downloadRequest.downloadListener.onFailed(downloadRequest);
            }
        }
    }

    /**
     * Fails when the URL yields no file name; otherwise it makes sure the parent directories and
     * an empty output file exist, and an existing file also counts as success.
     */
    private boolean prepare(@NonNull DownloadRequest downloadRequest) {
        File outputFile = downloadRequest.getOutputFile();
        if (outputFile == null) {
            return false;
        }
        return DownloadUtils.createFile(outputFile);
    }
}

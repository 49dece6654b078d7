/*
 * Callbacks through which a download reports its start, running byte counts, completion and
 * failure.
 */
package com.veltabex.framework.arise.download;

public interface DownloadListener {

    void onStart(DownloadRequest request);

    void onProgress(DownloadRequest request, long currentBytes, long totalBytes);

    void onComplete(DownloadRequest request);

    void onFailed(DownloadRequest request);

}

package com.veltabex.framework.arise.download;

import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import java.io.File;

/**
 * A request starts INITIALIZED. DownloadManager in this package moves it through READY and
 * DOWNLOADING to DOWNLOADED, or to ERROR.
 */
public class DownloadRequest {

    public enum State{
        INITIALIZED, ERROR, READY, DOWNLOADING, DOWNLOADED
    }

    protected String sourceUrl;
    protected File outputDirectory;
    protected DownloadListener downloadListener;

    /**
     * Written directly by DownloadManager, which reaches it through package access since there is
     * no setter.
     */
    protected State state;

    /**
     * DownloadRequest constructor
     * @param sourceUrl Url to the file to be downloaded. Must not be null or empty.
     * @param outputDirectory Directory in which the file should be downloaded. Must not be null.
     * @param downloadListener {@link DownloadListener} instance
     * @throws IllegalArgumentException if the source URL is null or empty, or the output directory is null
     */
    public DownloadRequest(@NonNull String sourceUrl,
                            @NonNull File outputDirectory,
                            DownloadListener downloadListener)
            throws IllegalArgumentException{
        if (sourceUrl == null) {
            throw new IllegalArgumentException("Cannot instantiate new DownloadRequest instance. " +
                    "Reason: null source URL.");
        }
        if (sourceUrl.isEmpty()) {
            throw new IllegalArgumentException("Cannot instantiate new DownloadRequest instance. " +
                    "Reason: empty source URL.");
        }
        if (outputDirectory == null) {
            throw new IllegalArgumentException("Cannot instantiate new DownloadRequest instance. " +
                    "Reason: null output directory.");
        }
        this.sourceUrl = sourceUrl;
        this.outputDirectory = outputDirectory;
        this.downloadListener = downloadListener;
        this.state = State.INITIALIZED;
    }

    public String getSourceUrl() {
        return this.sourceUrl;
    }

    public File getOutputDirectory() {
        return this.outputDirectory;
    }

    public DownloadListener getDownloadListener() {
        return this.downloadListener;
    }

    /**
     * Guesses the output File name based on {@link #sourceUrl}.
     * @return The output File name.
     */
    public String getOutputFileName() {
        // With no Content-Disposition or MIME type, the name comes from the URL path alone, so a
        // path ending in /b.zip gives b.zip.
        return URLUtil.guessFileName(sourceUrl, null, null);
    }

    public File getOutputFile() {
        // Returns null when no name can be guessed. The directory itself is not created here.
        String guessedFileName = getOutputFileName();
        if (guessedFileName == null || guessedFileName.isEmpty()) {
            return null;
        }
        return new File(outputDirectory, guessedFileName);
    }

}

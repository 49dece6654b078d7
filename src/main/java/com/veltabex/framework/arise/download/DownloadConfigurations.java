/*
 * Holds shared download limits: pool size, connect and read timeouts in milliseconds, and bytes
 * per read.
 */
package com.veltabex.framework.arise.download;

public class DownloadConfigurations {

    public static final int CONCURRENT_DOWNLOAD_COUNTS = 10;
    public static final long DEFAULT_CONNECT_TIMEOUT = 60000L;
    public static final long DEFAULT_READ_TIMEOUT = 60000L;
    public static final long DOWNLOAD_CHUNK_SIZE = 2048L;
}

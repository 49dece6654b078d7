package com.veltabex.framework.arise.imagerecognition;

import android.graphics.Bitmap;
import android.net.Uri;

import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.tracking.DeviceInfo;
import com.veltabex.framework.arise.utils.SALog;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manager for sending {@link Bitmap} requests to server on different thread for processing and getting normal/timeout/no connection result.
 *
 */
public class ImageRecognitionManager {

    private static final String TAG = "SA-sdk.IRManager";

    private static final String BOUNDARY = "KNXNK";

    /**
     * The timeout for image recognition request.
     */
    private static final long NORMAL_TIMEOUT = 2000;
    /**
     * Timeout ladder 2000 -> 4000 -> 6000 ms. increaseTimeout matches these by equality, so any
     * new level must be handled there too.
     */
    private static final long HIGH_TIMEOUT = 4000;
    private static final long HIGHEST_TIMEOUT = 6000;

    private static ImageRecognitionManager manager;

    private OkHttpClient mHttpClient;

    private ResponseListener mResponseListener;

    /**
     * Only ever incremented. The pool is evicted when it reaches exactly 6.
     */
    private AtomicInteger badConnectionCounter;

    /**
     * Timeout used by the next query. It is read when a request is sent and only raised by
     * increaseTimeout.
     */
    private AtomicLong mCurTimeout;

    private ImageRecognitionManager() {
    }

    /**
     * Constructor for {@link ImageRecognitionManager} singleton.
     *
     * @return
     */
    public static ImageRecognitionManager getManager() {
        // The private constructor leaves every field unset, so the instance is only usable once
        // this block has run.
        if (manager == null) {
            manager = new ImageRecognitionManager();
            manager.mCurTimeout = new AtomicLong(NORMAL_TIMEOUT);
            manager.badConnectionCounter = new AtomicInteger(0);
            manager.mHttpClient = new OkHttpClient();
            manager.mHttpClient.setConnectTimeout(NORMAL_TIMEOUT, TimeUnit.MILLISECONDS);
            manager.mHttpClient.setReadTimeout(NORMAL_TIMEOUT, TimeUnit.MILLISECONDS);
            // Keeps up to 10 idle connections, each for 20000 ms (20 s).
            manager.mHttpClient.setConnectionPool(new ConnectionPool(10, 20000));
            manager.mHttpClient.getConnectionPool().evictAll();
        }

        return manager;
    }

    /**
     * Set a callback listener for response received from server.
     *
     * @param responseListener a callback listener that will be used when a response is received.
     */
    public void setResponseListener(ResponseListener responseListener) {
        this.mResponseListener = responseListener;
    }

    public ResponseListener getListener() {
        return mResponseListener;
    }

    /**
     * Constructs URL of web service for image recognition.
     *
     * @return a {@link URL} object representing web service for image recognition.
     */
    private URL buildQueryUrl() {
        // Stays null if either exception is caught, and sendNewQuery then sends nothing.
        URL imageRecognitionURL = null;
        try {
            URL serviceBaseURL = new URL(SAConfigs.getConfigs().getImageRecognitionApi());
            // Protocol and authority (host and port) are copied; a query in the configured URL is
            // not carried over.
            Uri.Builder builder = new Uri.Builder().scheme(serviceBaseURL.getProtocol())
                    .encodedAuthority(serviceBaseURL.getAuthority());
            // Adding path segments
            String[] pathSegments = serviceBaseURL.getPath().split("/");
            // Base path segments are re-added in order, e.g. base path /api/v1 gives
            // /api/v1/QueryRemote.
            for (int i = 0; i < pathSegments.length; i++) {
                builder.appendPath(pathSegments[i]);
            }

            // add last part
            builder.appendPath("QueryRemote");
            String fullUrlWithQueryParams = builder.build().toString();

            // Parameters are appended after build() and each value is form-encoded by URLEncoder,
            // e.g. a space becomes '+'.
            fullUrlWithQueryParams = fullUrlWithQueryParams
                    + "?w=" + URLEncoder.encode(String.valueOf(DeviceInfo.getDeviceInfo().getDeviceWidth()), "UTF-8")
                    + "&h=" + URLEncoder.encode(String.valueOf(DeviceInfo.getDeviceInfo().getDeviceHeight()), "UTF-8")
                    + "&telcoName=" + URLEncoder.encode(DeviceInfo.getDeviceInfo().getMobileOperatorName(), "UTF-8")
                    + "&telcoCountryCode=" + URLEncoder.encode(DeviceInfo.getDeviceInfo().getMobileCountryCode(), "UTF-8")
                    + "&telcoNetworkCode=" + URLEncoder.encode(DeviceInfo.getDeviceInfo().getMobileNetworkCode(), "UTF-8")
                    + "&model=" + URLEncoder.encode(DeviceInfo.getDeviceInfo().getDeviceModel(), "UTF-8")
                    + "&longitude=" + URLEncoder.encode(String.valueOf(DeviceInfo.getDeviceInfo().getLongitude()), "UTF-8")
                    + "&latitude=" + URLEncoder.encode(String.valueOf(DeviceInfo.getDeviceInfo().getLatitude()), "UTF-8")
                    + "&sdk=" + URLEncoder.encode("android-" + SAConfigs.getConfigs().getVersion(), "UTF-8")
                    + "&cameraType=" + URLEncoder.encode("63", "UTF-8")
                    + "&isFOV=" + URLEncoder.encode(String.valueOf(true), "UTF-8");

            imageRecognitionURL = new URL(fullUrlWithQueryParams);
        } catch (MalformedURLException e) {
            SALog.e(TAG, "Error occurs while extracting service base URL for image recognition", e);
        } catch (UnsupportedEncodingException e) {
            SALog.e(TAG, "Error occurs while extracting service base URL for image recognition", e);
        }

        return imageRecognitionURL;
    }


    /**
     * Listener for callbacks to be invoked when a response is received. It might be a normal/timeout/no
     * connection response.
     */
    public interface ResponseListener {
        /**
         * Called with the raw body of every response, whatever its HTTP status, on OkHttp's
         * callback thread.
         */
        public void onNormalConnection(String responseString);

        /**
         * Called when a request sent with the 4000 ms timeout is interrupted.
         */
        public void onSlowConnection();

        /**
         * Called for every interrupted request sent with the 6000 ms timeout.
         */
        public void onNoConnection();
    }


    /**
     * Used this method to send a new image {@link Bitmap} for processing by web service.
     *
     * @param bmp Image for which response from web service should be sent.
     */
    public void sendNewQuery(Bitmap bmp) {
        // With no URL, nothing is sent and no listener method is called.
        URL irUrl = buildQueryUrl();
        if (irUrl != null) {
            // Converting bitmap to its file representation
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // JPEG quality 50 keeps the upload small at the cost of detail.
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            byte[] data = bos.toByteArray();

            // create multipart post body
            RequestBody requestBody =
                     new MultipartBuilder(BOUNDARY).type(MultipartBuilder.FORM).addPart(
                             Headers.of("Content-Disposition", "form-data; name=\"myFile\";filename=\"capturedFrame.jpg\""),
                             RequestBody.create(MediaType.parse("image/jpeg"), data)
                    ).build();

            // Create Request
            Request request = new Request.Builder().header("Connection", "Keep-Alive")
                    .cacheControl(new CacheControl.Builder().noCache().build())
                    .url(irUrl).post(requestBody).build();

            // This lock only guards the log line.
            synchronized (this) {
                SALog.i(TAG, String.format("Connection pool: httpConnections=%d  connections=%d", mHttpClient.getConnectionPool().getHttpConnectionCount(), mHttpClient.getConnectionPool().getConnectionCount()));
            }

            // Sending request with the current timeout
            final long tmpTimeout = mCurTimeout.get();
            // The clone gets its own timeouts, so the shared client keeps 2000 ms. tmpTimeout
            // records the level this request used, even if mCurTimeout changes before the
            // callback.
            OkHttpClient clonedHttpClient = mHttpClient.clone();
            clonedHttpClient.setConnectTimeout(tmpTimeout, TimeUnit.MILLISECONDS);
            clonedHttpClient.setReadTimeout(tmpTimeout, TimeUnit.MILLISECONDS);
            clonedHttpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Request request, IOException e) {
                    // Timeouts arrive as InterruptedIOException (SocketTimeoutException extends
                    // it). Only these step the timeout. Other failures are logged and no listener
                    // is told.
                    if (e instanceof InterruptedIOException) {
                        SALog.e(TAG, "Failed IR request because of InterruptedIOException", e);
                        ImageRecognitionManager.this.increaseTimeout(tmpTimeout);
                    } else {
                        SALog.e(TAG, "Failed IR: ", e);
                    }

                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // Extract string data from server response
                    String responseString = response.body().string();

                    // Notify listener
                    if (mResponseListener != null) {
                        // The body is passed unparsed. The listener runs on OkHttp's dispatcher
                        // thread, not the main thread.
                        mResponseListener.onNormalConnection(responseString);
                    }
                }
            });
        }
    }


    /**
     * Used this method to clear connection pool.
     * Certainly, if empty connection pool, new connection to server should be created,
     * so connection problems should be solved automatically.
     */
    public void clearConnectionPool() {
        // Evicts idle connections, so later requests open new ones.
        synchronized (mHttpClient) {
            mHttpClient.getConnectionPool().evictAll();
        }
    }

    /**
     * Synchronized so concurrent timeouts step the level once. A failure from a lower level than
     * the current one is ignored. E.g. two requests at 2000 time out: the first raises to 4000,
     * the second sees 2000 < 4000 and does nothing.
     */
    private synchronized void increaseTimeout(long fromTimeout) {
        // validate if not already timeout increased
        if (fromTimeout >= mCurTimeout.get()) {

            // increase timeout by step
            if (fromTimeout == NORMAL_TIMEOUT) {
                // The branches test the old level, so one call moves at most one step.
                mCurTimeout.set(HIGH_TIMEOUT);
            }
            if (fromTimeout == HIGH_TIMEOUT) {
                // notify slow connection
                if (mResponseListener != null) {
                    mResponseListener.onSlowConnection();
                }
                // 6000 is the ceiling. Later timeouts stay at this level and report no connection
                // each time.
                mCurTimeout.set(HIGHEST_TIMEOUT);
            }
            if (fromTimeout == HIGHEST_TIMEOUT) {
                // notify no connection
                if (mResponseListener != null) {
                    // Listener callbacks run while this lock is held, on the OkHttp thread.
                    mResponseListener.onNoConnection();
                }
                // on the 6th timeout at the highest level clear the connection pool
                if (badConnectionCounter.incrementAndGet() == 6) {
                    clearConnectionPool();
                }
            }
        }
    }

}

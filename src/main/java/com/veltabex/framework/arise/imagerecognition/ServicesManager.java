package com.veltabex.framework.arise.imagerecognition;

import android.net.Uri;
import android.util.Pair;

import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.tracking.DeviceInfo;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Manager for sending different {@link com.squareup.okhttp.RequestBody} requests to server for processing QR/Bar codes.
 *
 */
public class ServicesManager {

    /**
     * Same shape as ImageRecognitionResponse (no results, size 0, success true), so failures parse
     * as "no match" rather than as an error.
     */
    public static final String NON_MATCHED_RESPONSE = "{\"results\":[],\"size\":0,\"success\":true}";

    private static final String PATH_MATCH_BARCODE = "BARToAR";

    private static final String PATH_MATCH_QRCODE = "QRToAR";

    /**
     * Created lazily by getManager.
     */
    private static ServicesManager sManager;

    private OkHttpClient mHttpClient;

    private ServicesManager() {
        mHttpClient = new OkHttpClient();
        // Keeps up to 2 idle connections for 20000 ms.
        mHttpClient.setConnectionPool(new ConnectionPool(2, 20000));
        // Fixed 10 s timeouts, with no stepping as in ImageRecognitionManager.
        mHttpClient.setReadTimeout(10000, TimeUnit.MILLISECONDS);
        mHttpClient.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
    }

    /**
     * Constructor for {@link ServicesManager} singleton.
     *
     * @return a {@link ServicesManager} object that can be used for sending different requests (i.e. QRCode/Barcode and etc) to server.
     */
    public static ServicesManager getManager() {
        if (sManager == null) {
            sManager = new ServicesManager();
        }

        return sManager;
    }

    /**
     * Used this method to send the token of a QR code for processing by server.
     *
     * @param token    Token of QR for which server should return matched response.
     * @param listener a callback listener for receiving response from server.
     */
    public void matchQRCode(String token, final OnMatchListener listener) {
        URL builtUrl = null;
        try {
            URL serviceBaseUrl = new URL(SAConfigs.getConfigs().getImageRecognitionApi());
            Uri.Builder builder = new Uri.Builder().scheme(serviceBaseUrl.getProtocol())
                    .encodedAuthority(serviceBaseUrl.getAuthority());
            // Adding path segments
            String[] pathSegments = serviceBaseUrl.getPath().split("/");
            for (int i = 0; i < pathSegments.length; i++) {
                builder.appendPath(pathSegments[i]);
            }

            // add last part
            builder.appendPath(PATH_MATCH_QRCODE);

            // A malformed base URL is swallowed. No request is sent and the listener is never
            // called.
            builtUrl = new URL(builder.build().toString());
        } catch (MalformedURLException ignore) {
        }

        if (builtUrl != null) {
            // The token goes to buildOkHttpRequestBody as the pair "token" -> token.
            Request request = new Request.Builder()
                    .url(builtUrl)
                    .post(DeviceInfo.getDeviceInfo().buildOkHttpRequestBody(new Pair<String, String>("token", token)))
                    .build();

            // Callbacks run on OkHttp's dispatcher thread, not the main thread.
            mHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // Network failure is reported as no match, so the listener cannot tell it from
                    // an empty result.
                    if (listener != null) {
                        listener.onMatch(NON_MATCHED_RESPONSE);
                    }
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // Non-2xx statuses also map to no match. A 2xx body is passed unparsed.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        if (listener != null) {
                            listener.onMatch(NON_MATCHED_RESPONSE);
                        }
                    } else {
                        String responseString = response.body().string();
                        // Notify listener
                        if (listener != null) {
                            listener.onMatch(responseString);
                        }
                    }
                }
            });
        }
    }

    /**
     * Used this method to send a barcode value and type for processing by server.
     *
     * @param barcodeStringValue string representation of barcode value
     * @param barcodeType        Barcode type
     * @param listener           listener listener a callback listener for receiving response from server.
     */
    public void matchBarcode(String barcodeStringValue, String barcodeType, final OnMatchListener listener) {
        URL builtUrl = null;
        try {
            URL serviceBaseUrl = new URL(SAConfigs.getConfigs().getImageRecognitionApi());
            Uri.Builder builder = new Uri.Builder().scheme(serviceBaseUrl.getProtocol())
                    .encodedAuthority(serviceBaseUrl.getAuthority());
            // Adding path segments
            String[] pathSegments = serviceBaseUrl.getPath().split("/");
            for (int i = 0; i < pathSegments.length; i++) {
                builder.appendPath(pathSegments[i]);
            }

            // add last part
            builder.appendPath(PATH_MATCH_BARCODE);

            builtUrl = new URL(builder.build().toString());
        } catch (MalformedURLException ignore) {
        }

        if (builtUrl != null) {

            // The pairs "type" and "value" go to buildOkHttpRequestBody in that order.
            Request request = new Request.Builder()
                    .url(builtUrl)
                    .post(DeviceInfo.getDeviceInfo().buildOkHttpRequestBody(new Pair<String, String>("type", barcodeType), new Pair<String, String>("value", barcodeStringValue)))
                    .build();

            mHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    if (listener != null) {
                        listener.onMatch(NON_MATCHED_RESPONSE);
                    }
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // Failure and non-2xx handling is the same as for QR codes: at most one
                    // onMatch per request.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        if (listener != null) {
                            listener.onMatch(NON_MATCHED_RESPONSE);
                        }
                    } else {
                        String responseString = response.body().string();
                        // Notify listener
                        if (listener != null) {
                            listener.onMatch(responseString);
                        }
                    }
                }
            });
        }
    }

    /**
     * Listener callback that will be invoked when response is received from server.
     */
    public interface OnMatchListener {

        /**
         * Method to be invoked after a request finishes; on failure it receives {@link #NON_MATCHED_RESPONSE}.
         *
         * @param matchResponse a {@link String} representing the response received from server.
         */
        public void onMatch(String matchResponse);
    }

}

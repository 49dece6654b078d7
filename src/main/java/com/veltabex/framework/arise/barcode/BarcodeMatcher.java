/*
 * Sends a scanned code's value to a remote matching service and reports the outcome through one
 * shared listener. A caller takes the single instance, sets the listener, then calls match. QR
 * codes are posted to a URL ending in QRToAR with the value under token. Every other known type
 * goes to one ending in BARToAR with type and value. Both URLs are rebuilt on each call from the
 * configured image recognition address, requests run asynchronously on one OkHttp client, and a
 * parsed reply reaches onSuccess only when it holds at least one result.
 */
package com.veltabex.framework.arise.barcode;

import android.net.Uri;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.imagerecognition.ImageRecognitionResponse;
import com.veltabex.framework.arise.tracking.DeviceInfo;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BarcodeMatcher {

    /**
     * Both callbacks run on an OkHttp worker thread rather than the caller's thread, and each
     * echoes the type and value that were passed to match.
     */
    public interface OnCompleteListener {
        void onSuccess(BarcodeScanner.BarcodeType barcodeType,
                       String barcodeValue, List<ImageRecognitionResponse.Result> results);

        /**
         * Called on transport error, non-2xx status, an unparsable or null body, or zero results;
         * never called when no URL could be built, since match then ends silently.
         */
        void onFailure(BarcodeScanner.BarcodeType barcodeType, String barcodeValue);
    }

    private static final String PATH_QRCODE = "QRToAR";
    private static final String PATH_BARCODE = "BARToAR";

    /**
     * Created eagerly at class load; every caller shares this instance, its client and its single
     * listener.
     */
    private static BarcodeMatcher sMatcher = new BarcodeMatcher();
    private OkHttpClient mHttpClient;
    private ObjectMapper mObjectMapper;
    /**
     * Read when a reply arrives, not when match is called, so replacing or clearing it affects
     * requests already in flight, and null means outcomes go unreported.
     */
    private OnCompleteListener mOnCompleteListener;

    public static BarcodeMatcher defaultMatcher() {
        return sMatcher;
    }

    private BarcodeMatcher() {
        mHttpClient = new OkHttpClient();
        // A request to an unresponsive server can take up to 60 seconds to connect, and again up
        // to 60 seconds between reads, before onFailure fires.
        mHttpClient.setConnectTimeout(60000, TimeUnit.MILLISECONDS);
        mHttpClient.setReadTimeout(60000, TimeUnit.MILLISECONDS);
        mObjectMapper = new ObjectMapper();
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        mOnCompleteListener = listener;
    }

    /**
     * Returns with no callback for a null or UNKNOWN type; QR_CODE takes the QR path and every
     * other type the barcode path. The value itself is not checked here.
     */
    public void match(final BarcodeScanner.BarcodeType barcodeType, final String barcodeValue) {
        if (barcodeType == null || barcodeType == BarcodeScanner.BarcodeType.UNKNOWN) {
            // Nothing to match
            return;
        }

        if (barcodeType == BarcodeScanner.BarcodeType.QR_CODE) {
            matchQRCode(barcodeType, barcodeValue);
        } else {
            matchBarcode(barcodeType, barcodeValue);
        }
    }

    private void matchQRCode(final BarcodeScanner.BarcodeType barcodeType, final String barcodeValue) {
        // Null means no address was configured or it could not be parsed as a URL; match then ends
        // with no callback.
        String matchingApi = buildMatchingQRCodeApi();
        if (matchingApi == null || matchingApi.isEmpty()) {
            return;
        }

        // The body is built by DeviceInfo from a single token pair holding the scanned value.
        Request request = new Request.Builder()
                .url(matchingApi)
                .post(DeviceInfo.getDeviceInfo().buildOkHttpRequestBody(new Pair<>("token", barcodeValue)))
                .build();

        // enqueue returns at once; the outcome arrives later through this callback.
        mHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                if (mOnCompleteListener != null) {
                    mOnCompleteListener.onFailure(barcodeType, barcodeValue);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // The body is not read on this path, so it is closed here to release the
                    // connection.
                    response.body().close();
                    if (mOnCompleteListener != null) {
                        mOnCompleteListener.onFailure(barcodeType, barcodeValue);
                    }
                    return;
                }

                String responseString = response.body().string();
                // A JSON literal null, or a body that is no such JSON, gives a null response,
                // which is handled below.
                ImageRecognitionResponse saResponse = readResponse(responseString);
                if (saResponse == null) {
                    if (mOnCompleteListener != null) {
                        mOnCompleteListener.onFailure(barcodeType, barcodeValue);
                    }
                    return;
                }

                // A parsed reply with size 0 counts as no match even though the request itself
                // succeeded.
                int size = saResponse.getSize();
                if (size == 0) {
                    if (mOnCompleteListener != null) {
                        mOnCompleteListener.onFailure(barcodeType, barcodeValue);
                    }
                } else {
                    if (mOnCompleteListener != null) {
                        mOnCompleteListener.onSuccess(barcodeType, barcodeValue, saResponse.getResults());
                    }
                }
            }
        });
    }

    private void matchBarcode(final BarcodeScanner.BarcodeType barcodeType, final String barcodeValue) {
        String matchingApi = buildMatchingBarcodeApi();
        if (matchingApi == null || matchingApi.isEmpty()) {
            return;
        }

        // Unlike the QR request, the body carries the type's display name, e.g. EAN-13 for EAN_13,
        // together with the raw value.
        Request request = new Request.Builder()
                .url(matchingApi)
                .post(DeviceInfo.getDeviceInfo().buildOkHttpRequestBody(
                                new Pair<>("type", barcodeType.getName()),
                                new Pair<>("value", barcodeValue)
                        )
                )
                .build();

        // Same outcome rules as the QR code request: transport error, non-2xx status, null or
        // unparsable body or zero results all end in onFailure.
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (mOnCompleteListener != null) {
                    mOnCompleteListener.onFailure(barcodeType, barcodeValue);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.body().close();
                    if (mOnCompleteListener != null) {
                        mOnCompleteListener.onFailure(barcodeType, barcodeValue);
                    }
                    return;
                }

                String responseString = response.body().string();
                ImageRecognitionResponse saResponse = readResponse(responseString);
                if (saResponse == null) {
                    if (mOnCompleteListener != null) {
                        mOnCompleteListener.onFailure(barcodeType, barcodeValue);
                    }
                    return;
                }

                int size = saResponse.getSize();
                if (size == 0) {
                    if (mOnCompleteListener != null) {
                        mOnCompleteListener.onFailure(barcodeType, barcodeValue);
                    }
                } else {
                    if (mOnCompleteListener != null) {
                        mOnCompleteListener.onSuccess(barcodeType, barcodeValue, saResponse.getResults());
                    }
                }
            }
        });
    }

    /**
     * The parsed answer of either match request, or null for a JSON literal null or a body that is
     * no such JSON.
     */
    private ImageRecognitionResponse readResponse(String responseString) throws IOException {
        // Only JsonProcessingException, which covers malformed and mismatched JSON, maps to null;
        // any other IOException propagates out of onResponse.
        try {
            return mObjectMapper.readValue(responseString, ImageRecognitionResponse.class);
        } catch (JsonProcessingException ignore) {
            return null;
        }
    }

    private String buildMatchingQRCodeApi() {
        // The configuration is read on every call, so a changed address takes effect on the next
        // match.
        String imageRecognitionApi = SAConfigs.getConfigs().getImageRecognitionApi();
        if (imageRecognitionApi == null || imageRecognitionApi.isEmpty()) {
            return null;
        }

        String matchingApi = null;
        try {
            // Only scheme, authority and path are kept, so any query or fragment of the configured
            // address is dropped; the authority keeps its port as given.
            final URL recognitionUrl = new URL(imageRecognitionApi);
            Uri.Builder builder = new Uri.Builder()
                    .scheme(recognitionUrl.getProtocol())
                    .encodedAuthority(recognitionUrl.getAuthority());
            String recognitionPath = recognitionUrl.getPath();
            // A leading slash gives an empty first segment: /api/recog splits into "", "api",
            // "recog", and after PATH_QRCODE is appended the path becomes /api/recog/QRToAR.
            String[] pathSegments = recognitionPath.split("/");
            for (int i = 0; i < pathSegments.length; ++i) {
                builder.appendPath(pathSegments[i]);
            }

            builder.appendPath(PATH_QRCODE);
            matchingApi = builder.build().toString();
        } catch (MalformedURLException e) {
            // A malformed address leaves matchingApi null, which match treats as nothing to send.
            e.printStackTrace();
        }
        return matchingApi;
    }

    private String buildMatchingBarcodeApi() {
        // Built the same way as the QR URL, differing only in the final segment.
        String imageRecognitionApi = SAConfigs.getConfigs().getImageRecognitionApi();
        if (imageRecognitionApi == null || imageRecognitionApi.isEmpty()) {
            return null;
        }

        String matchingApi = null;
        try {
            final URL recognitionUrl = new URL(imageRecognitionApi);
            Uri.Builder builder = new Uri.Builder()
                    .scheme(recognitionUrl.getProtocol())
                    .encodedAuthority(recognitionUrl.getAuthority());
            String recognitionPath = recognitionUrl.getPath();
            String[] pathSegments = recognitionPath.split("/");
            for (int i = 0; i < pathSegments.length; ++i) {
                builder.appendPath(pathSegments[i]);
            }

            builder.appendPath(PATH_BARCODE);
            matchingApi = builder.build().toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return matchingApi;
    }
}

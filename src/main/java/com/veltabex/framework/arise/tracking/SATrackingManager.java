/*
 * Sends fire-and-forget HTTP GET tracking calls for content impressions and interactions to a
 * server whose base address comes from SAConfigs. One lazily created instance owns a single
 * OkHttpClient, and every request goes through it. Each public send method reads the app version
 * name and a device-info string, then appends the event's method name to the configured base path.
 * It adds URL-encoded query parameters and passes the URL to sendTracking, which enqueues the
 * request and logs the outcome on OkHttp's callback thread. Errors while building the URL are
 * logged, not thrown.
 */
package com.veltabex.framework.arise.tracking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.utils.SALog;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class SATrackingManager {

    /** ********************************************************************************************
     *
     * Private Variables
     *
     ********************************************************************************************* */

    // Log tag

    private static final String TAG = "SA-sdk.Tracking";


    /** ********************************************************************************************
     *
     * Constant Variables
     *
     ********************************************************************************************* */

    // Tracking methods

    private static final String IMPRESSION_TRACKING_METHOD          = "pageview";
    /**
     * Path segment added after the configured base path, so interactions go to ".../interaction"
     * and impressions go to ".../pageview".
     */
    private static final String INTERACTION_TRACKING_METHOD         = "interaction";

    // Tracking event types

    public static final int     TRACKING_IMPRESSION                 = 10;
    /**
     * Public event-type codes for callers; the send methods below do not take them and choose the
     * endpoint by method name instead.
     */
    public static final int     TRACKING_INTERACTION                = 20;


    /** ********************************************************************************************
     *
     * Static & Instance Variables
     *
     ********************************************************************************************* */

    private static SATrackingManager            manager             = null;

    /**
     * Set once in getManager and shared by all sends, so every tracking call uses the same
     * timeouts and the same client connection pool.
     */
    private OkHttpClient                        httpClient;


    /** ********************************************************************************************
     *
     * Constructor
     *
     ********************************************************************************************* */

    private SATrackingManager() {

    }

    /**
     * The first call builds the instance and its client with 5-second connect and read timeouts,
     * and later calls return that same instance. The client is assigned here rather than in the
     * private constructor, so sendTracking works only on an instance obtained through this method.
     */
    public static SATrackingManager getManager() {
        if (manager == null) {
            manager = new SATrackingManager();
            manager.httpClient = new OkHttpClient();
            manager.httpClient.setConnectTimeout(5000, TimeUnit.MILLISECONDS);
            manager.httpClient.setReadTimeout(5000, TimeUnit.MILLISECONDS);
        }
        return manager;
    }


    /** ********************************************************************************************
     *
     * Public Methods
     *
     ********************************************************************************************* */

    /**
     * This method is to send the tracking request for the impression event. This request is a
     * asynchronized request.
     *
     * @param context   The context from which the tracking request originates.
     * @param id        The ID of the content.
     */
    public void sendImpressionTracking(
            Context context,
            String id) {

        // Get the value for "version" parameter

        String version = getVersion(context);

        // Get the value for "extra" parameter

        String extra = DeviceInfo.getDeviceInfo().buildBase64String();

        // Construct the URL string
        URL impressionTrackingUrl = null;

        // A malformed base URL or an unsupported encoding is logged and swallowed, which leaves
        // impressionTrackingUrl null when it is passed to sendTracking.
        try {

            // The base tracking address is read from SAConfigs on every call rather than cached in
            // this class.
            URL trackingBaseApi = new URL(SAConfigs.getConfigs().getTrackingApi());

            // Only the scheme and authority (host, optional port and any user info) are copied, so
            // a query or fragment on the configured base URL is dropped.
            Uri.Builder uriBuilder = new Uri.Builder()
                    .scheme(trackingBaseApi.getProtocol())
                    .encodedAuthority(trackingBaseApi.getAuthority());

            String path = trackingBaseApi.getPath();

            String[] segments = path.split("/");

            for (int i = 0; i < segments.length; i++) {
                uriBuilder.appendPath(segments[i]);
            }

            uriBuilder.appendPath(IMPRESSION_TRACKING_METHOD);

            String impressionTrackingApi = uriBuilder.build().toString();

            // The query is joined by hand after build(), with each value encoded by URLEncoder in
            // UTF-8. The content ID is sent under "url", and the random UUID in "_" gives every
            // request a distinct URL.
            impressionTrackingApi += "?" +
                    "id=" + URLEncoder.encode(SAConfigs.getConfigs().getAppId(), "UTF-8") + "&" +
                    "version=" + URLEncoder.encode(version, "UTF-8") + "&" +
                    "url=" + URLEncoder.encode(id, "UTF-8") + "&" +
                    "extra=" + URLEncoder.encode(extra, "UTF-8") + "&" +
                    "_=" + URLEncoder.encode(UUID.randomUUID().toString(), "UTF-8");

            impressionTrackingUrl = new URL(impressionTrackingApi);
        }
        catch (MalformedURLException mue) {
            SALog.e(TAG, "Error occurs while building impression tracking URL", mue);
        }
        catch (UnsupportedEncodingException uee) {
            SALog.e(TAG, "Error occurs while building impression tracking URL", uee);
        }

        // Send tracking request

        sendTracking(impressionTrackingUrl);
    }

    /**
     * This method is to send the tracking request for the interaction event. This request is a
     * asynchronized request.
     *
     * @param context       The context from which the tracking request originates.
     * @param id            The ID of the content.
     * @param triggerId     The trigger of the interaction.
     * @param targetId      The object of the interaction.
     * @param targetUrl     The response URL of the interaction.
     */
    public void sendInteractionTracking(
            Context context,
            String id,
            String triggerId,
            String targetId,
            String targetUrl) {

        // Get the value for "version" parameter

        String version = getVersion(context);

        // Get the value for "extra" parameter

        String extra = DeviceInfo.getDeviceInfo().buildBase64String();

        // Construct the URL string

        URL interactionTrackingUrl = null;

        try {

            // Same base-URL handling as the impression path, repeated here so the two builders
            // stay independent.
            URL trackingBaseApi = new URL(SAConfigs.getConfigs().getTrackingApi());

            Uri.Builder uriBuilder = new Uri.Builder()
                    .scheme(trackingBaseApi.getProtocol())
                    .encodedAuthority(trackingBaseApi.getAuthority());

            String path = trackingBaseApi.getPath();

            String[] segments = path.split("/");

            for (int i = 0; i < segments.length; i++) {
                uriBuilder.appendPath(segments[i]);
            }

            uriBuilder.appendPath(INTERACTION_TRACKING_METHOD);

            String interactionTrackingApi = uriBuilder.build().toString();

            // Same parameters as an impression, plus trigger, object and response, with "_" kept
            // last. A null triggerId, targetId or targetUrl makes URLEncoder.encode throw a
            // NullPointerException, which neither catch block handles, so callers must pass
            // non-null values.
            interactionTrackingApi += "?" +
                    "id=" + URLEncoder.encode(SAConfigs.getConfigs().getAppId(), "UTF-8") + "&" +
                    "version=" + URLEncoder.encode(version, "UTF-8") + "&" +
                    "url=" + URLEncoder.encode(id, "UTF-8") + "&" +
                    "extra=" + URLEncoder.encode(extra, "UTF-8") + "&" +
                    "trigger=" + URLEncoder.encode(triggerId, "UTF-8") + "&" +
                    "object=" + URLEncoder.encode(targetId, "UTF-8") + "&" +
                    "response=" + URLEncoder.encode(targetUrl, "UTF-8") + "&" +
                    "_=" + URLEncoder.encode(UUID.randomUUID().toString(), "UTF-8");

            interactionTrackingUrl = new URL(interactionTrackingApi);
        }
        catch (MalformedURLException mue) {
            SALog.e(TAG, "Error occurs while building interaction tracking URL", mue);
        }
        catch (UnsupportedEncodingException uee) {
            SALog.e(TAG, "Error occurs while building interaction tracking URL", uee);
        }

        // Send tracking request

        sendTracking(interactionTrackingUrl);

    }

    /**
     * This is a general method which sends the tracking request to the tracking server. This
     * request is a asynchronized request.
     *
     * @param builtUrl          The tracking URL.
     */
    public void sendTracking(final URL builtUrl) {

        // noCache stops any cached response from being accepted without validating it with the
        // server, so each event is sent to the tracking endpoint.
        Request trackingRequest = new Request.Builder()
                .cacheControl(new CacheControl.Builder().noCache().build())
                .url(builtUrl)
                .build();

        // enqueue returns at once, and the callbacks run later on an OkHttp worker thread. The
        // caller never waits on the network and receives no result.
        httpClient.newCall(trackingRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Connection errors and timeouts arrive here; SALog.e with a throwable writes only
                // when logging is enabled in SAConfigs.
                SALog.e(TAG, "Error while sending tracking request", e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // isSuccessful is true for 2xx status codes. Calling body().string() reads and
                // closes the body, while the else branch closes it explicitly, so the response
                // body is released on both paths.
                if (response.isSuccessful()) {
                    SALog.i(TAG, "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550 Tracking request \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                    // String.valueOf keeps this line printable even if builtUrl is null.
                    SALog.i(TAG, "\u2551 + Request: " + String.valueOf(builtUrl));
                    SALog.i(TAG, "\u2551 + Response: " + String.valueOf(response.body().string()));
                    SALog.i(TAG, "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                } else {
                    response.body().close();
                }
            }
        });
    }


    /** ********************************************************************************************
     *
     * Tool Methods
     *
     ********************************************************************************************* */

    // Get the version name specified in "AndroidManifest.xml"

    private static String getVersion(Context context) {

        String version;

        // Returns the versionName from the app's own PackageInfo, or "" when the package lookup
        // fails or a NullPointerException is thrown, for example from a null context. These errors
        // go straight to android.util.Log, so unlike SALog.e with a throwable they are written
        // whatever the log setting.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            Log.e(TAG, "Error while getting version name from PackageInfo", nnfe);
            nnfe.printStackTrace();
            version = "";
        }
        catch (NullPointerException npe) {
            Log.e(TAG, "Error while getting version name from PackageInfo", npe);
            npe.printStackTrace();
            version = "";
        }

        return version;
    }
}

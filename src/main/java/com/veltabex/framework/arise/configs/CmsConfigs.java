package com.veltabex.framework.arise.configs;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltabex.framework.arise.utils.FileManager;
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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Class to take care of the functionalities related to receiving configurations (graphic and
 * default settings) from SnapARise CMS.
 */
public class CmsConfigs {

    // LogCat
    private static final String                         TAG                 = "SA-sdk.CmsConfigs";

    // API
    static final String                                 API_UPDATE          = "https://cms.example/cms/api/open/ws/get/appSetting";

    /**
     * The name of internal preference file for storing CMS configurations.
     */
    protected static final String                       PREFS_FILE_NAME     = "sa_prefs_name_cms_configs";

    /**
     * The key to access the value in the internal preference file which is the CMS configurations.
     */
    protected static final String                       PREFS_KEY_CONFIGS   = "sa_prefs_key_cms_configs";

    /**
     * The only one instance of this class.
     */
    private static CmsConfigs                           sConfigs            = new CmsConfigs();

    /**
     * Current state of this class.
     */
    private volatile State                              mState              = State.IDLE;

    /**
     * Shared HTTP client object used for composing and sending request and response.
     */
    private OkHttpClient                                mHttpClient;

    /**
     * Object mapper object used for composing and parsing received JSON data response from SnapARise CMS.
     */
    private ObjectMapper                                mObjectMapper;

    /**
     * Return the only one instance of this class.
     * @return One instance of this class.
     */
    public static CmsConfigs sharedConfigs() {
        // Every caller shares this one instance, and with it the single mState flag.
        return sConfigs;
    }

    /**
     * Constructor.
     */
    private CmsConfigs() {
        // Connect and read each time out after 10 seconds.
        mHttpClient = new OkHttpClient();
        mHttpClient.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
        mHttpClient.setReadTimeout(10000L, TimeUnit.MILLISECONDS);

        // Keeps at most 5 idle connections, each for up to 10 seconds.
        mHttpClient.setConnectionPool(new ConnectionPool(5, 10000L));

        mObjectMapper = new ObjectMapper();
    }

    /**
     * Enumeration for possible state of this class.
     */
    public enum State {
        IDLE,
        UPDATING
    }

    /**
     * Interface definition for a callback to be invoked when we had finished the configurations updating procedure.
     */
    public interface OnCompleteListener {

        /**
         * Called when the procedure is finished
         * @param configs The received configurations, or the stored ones if the update failed.
         */
        void onComplete(final CmsConfigsResponse configs);
    }

    /**
     * Update current configurations related to SnapARise from the specified client.
     * @param context The context of the application.
     * @param clientId String object representing the client identification
     * @param completeListener Listener for completing events.
     * @throws IllegalArgumentException If the context or the client ID is null.
     */
    public synchronized void updateConfigurations(@NonNull final Context context, @NonNull final String clientId, final OnCompleteListener completeListener) throws IllegalArgumentException {
        // A call made while an update is running returns at once and its listener is never
        // invoked.
        if (mState == State.UPDATING) {
            // If we are currently updating configurations, do nothing.
            return;
        }
        // These checks come after the state guard, so null arguments during a running update
        // return quietly instead of throwing.
        if (context == null) {
            throw new IllegalArgumentException("Cannot update configurations from SnapARise CMS (reason: null context).");
        }
        if (clientId == null) {
            throw new IllegalArgumentException("Cannot update configurations from SnapARise CMS (reason: null client ID).");
        }
        if (clientId == null) {
            throw new IllegalArgumentException("Cannot update configurations from SnapARise CMS (reason: empty client ID).");
        }

        // Update the current state.
        mState = State.UPDATING;

        // Create the URL for updating configurations.
        String api = buildApi(clientId);
        // buildApi returns null for an empty client ID; in that case the stored configurations are
        // delivered synchronously on the calling thread.
        if (api == null || api.isEmpty()) {
            mState = State.IDLE;
            if (completeListener != null) {
                completeListener.onComplete(loadConfigs(context));
            }
            return;
        }

        // Compose the request.
        Request request = new Request.Builder()
                .url(api)
                .cacheControl(new CacheControl.Builder().noCache().build())
                .build();

        // OkHttp runs these callbacks on a background thread, so the listener is invoked there.
        // Every exit path resets mState to IDLE before notifying; a path that skipped it would
        // make every later update return silently.
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // On a network failure the stored configurations are returned, which are null if
                // nothing was saved or they fail to parse.
                SALog.e(TAG, String.format("%s.onFailure()", getClass().getSimpleName()), e);
                mState = State.IDLE;
                if (completeListener != null) {
                    completeListener.onComplete(loadConfigs(context));
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Any non-2xx status is treated like a failure and falls back to the stored
                // configurations.
                if (!response.isSuccessful()) {
                    SALog.e(TAG, String.format("%s.onResponse() but not successful", getClass().getSimpleName()));
                    mState = State.IDLE;
                    if (completeListener != null) {
                        completeListener.onComplete(loadConfigs(context));
                    }
                    return;
                }

                try {
                    // Receive the response body as string
                    String configsJsonString = response.body().string();
                    // The body is read into a string first so the exact JSON can be saved as
                    // received once it proves valid.
                    // Parse the response.
                    CmsConfigsResponse configsJson = mObjectMapper.readValue(configsJsonString, CmsConfigsResponse.class);

                    // Check the received response.
                    if (configsJson == null) {
                        SALog.e(TAG, "Parsing received JSON returns null");
                        mState = State.IDLE;
                        if (completeListener != null) {
                            completeListener.onComplete(loadConfigs(context));
                        }
                        return;
                    }
                    // A response without a user interface or camera section is saved and returned
                    // as is, with no images to fetch.
                    if (configsJson.getUserInterface() == null) {
                        saveConfigs(context, configsJsonString);
                        mState = State.IDLE;
                        if (completeListener != null) {
                            completeListener.onComplete(configsJson);
                        }
                        return;
                    }
                    if (configsJson.getUserInterface().getCamera() == null) {
                        saveConfigs(context, configsJsonString);
                        mState = State.IDLE;
                        if (completeListener != null) {
                            completeListener.onComplete(configsJson);
                        }
                        return;
                    }

                    // Download UI component's images.
                    CmsConfigsResponse.UserInterface.Camera cameraJson = configsJson.getUserInterface().getCamera();
                    // With useDefaults set, no component images are downloaded.
                    if (cameraJson.isUseDefaults()) {
                        // Store entire configurations received.
                        saveConfigs(context, configsJsonString);

                        // Update the current state.
                        mState = State.IDLE;

                        // Trigger the completion listener.
                        if (completeListener != null) {
                            completeListener.onComplete(configsJson);
                        }

                        return;
                    }

                    boolean res;
                    // Images are fetched one by one on this callback thread, in the order close,
                    // history, setting, logo. The first failure abandons the update without
                    // saving, so the stored configurations stay as before; images already
                    // downloaded remain in the directory.
                    File directory = FileManager.sharedManager().getUserInterfaceDirectory(context);
                    CmsConfigsResponse.UserInterface.Camera.ButtonClose buttonCloseJson = cameraJson.getButtonClose();
                    if (buttonCloseJson != null && buttonCloseJson.isEnabled()) {
                        res = downloadComponentImage(directory, buttonCloseJson.getImageUrl());
                        if (!res) {
                            // Update current state.
                            mState = State.IDLE;

                            // If not ok we fall back to the stored configurations.
                            if (completeListener != null) {
                                completeListener.onComplete(loadConfigs(context));
                            }

                            return;
                        }
                    }

                    CmsConfigsResponse.UserInterface.Camera.ButtonHistory buttonHistoryJson = cameraJson.getButtonHistory();
                    if (buttonHistoryJson != null && buttonHistoryJson.isEnabled()) {
                        res = downloadComponentImage(directory, buttonHistoryJson.getImageUrl());
                        if (!res) {
                            // Update current state.
                            mState = State.IDLE;

                            // If not ok we fall back to the stored configurations.
                            if (completeListener != null) {
                                completeListener.onComplete(loadConfigs(context));
                            }

                            return;
                        }
                    }

                    CmsConfigsResponse.UserInterface.Camera.ButtonSetting buttonSettingJson = cameraJson.getButtonSetting();
                    if (buttonSettingJson != null && buttonSettingJson.isEnabled()) {
                        res = downloadComponentImage(directory, buttonSettingJson.getImageUrl());
                        if (!res) {
                            // Update current state.
                            mState = State.IDLE;

                            // If not ok we fall back to the stored configurations.
                            if (completeListener != null) {
                                completeListener.onComplete(loadConfigs(context));
                            }

                            return;
                        }
                    }

                    CmsConfigsResponse.UserInterface.Camera.Logo logoJson = cameraJson.getLogo();
                    if (logoJson != null && logoJson.isEnabled()) {
                        res = downloadComponentImage(directory, logoJson.getImageUrl());
                        if (!res) {
                            // Update current state.
                            mState = State.IDLE;

                            // If not ok we fall back to the stored configurations.
                            if (completeListener != null) {
                                completeListener.onComplete(loadConfigs(context));
                            }

                            return;
                        }
                    }

                    // Store entire configurations received.
                    saveConfigs(context, configsJsonString);

                    // Update the current state.
                    mState = State.IDLE;

                    // Trigger the completion listener.
                    if (completeListener != null) {
                        completeListener.onComplete(configsJson);
                    }

                } catch (JsonParseException jpe) {

                    // A parse or mapping failure falls back to the stored configurations, just
                    // like a network error.
                    SALog.e(TAG, "Failed to parse the received JSON", jpe);

                    // Update current state.
                    mState = State.IDLE;
                    if (completeListener != null) {
                        completeListener.onComplete(loadConfigs(context));
                    }

                } catch (JsonMappingException jme) {

                    SALog.e(TAG, "Failed to map the received JSON", jme);

                    // Update current state.
                    mState = State.IDLE;
                    if (completeListener != null) {
                        completeListener.onComplete(loadConfigs(context));
                    }

                } catch (IOException ioe) {

                    SALog.e(TAG, "IOException occurred while parsing the receive JSON", ioe);

                    // Update current state.
                    mState = State.IDLE;
                    if (completeListener != null) {
                        completeListener.onComplete(loadConfigs(context));
                    }
                }

            }
        });
    }

    /**
     * Build the API for updating configurations from SnapARise CMS.
     * @param clientId {@link String} which is the client identification.
     * @return {@link String} representing the API for updating configurations.
     */
    private String buildApi(@NonNull String clientId) {
        // Returns null for a null or empty client ID. The ID is URL-encoded, so "a b&c" becomes
        // "?code=a+b%26c".
        String api = null;

        if (clientId == null || clientId.isEmpty()) {
            return api;
        }

        try {

            api = String.format("%s?code=%s",
                    SAConfigs.getConfigs().getCmsApi(),
                    URLEncoder.encode(clientId, "UTF-8"));

        } catch (UnsupportedEncodingException uee) {
            // Java always supports UTF-8, so this branch is not expected to run.
            SALog.e(TAG, "UnsupportedEncodingException occurred while building the API for updating configurations", uee);
            api = null;
        }

        return api;
    }

    /**
     * Store the CMS configurations locally in internal preference file.
     * @param context The context of the application.
     * @param configsString {@link String} the CMS configurations in JSON format.
     */
    private void saveConfigs(@NonNull final Context context, @NonNull final String configsString) {
        // commit writes synchronously; its success flag is not checked.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_KEY_CONFIGS, configsString);
        editor.commit();
    }

    /**
     * Load CMS configurations from the preference file.
     * @param context The context of the application.
     * @return {@link CmsConfigsResponse} object of current CMS configurations (if any).
     */
    private CmsConfigsResponse loadConfigs(@NonNull final Context context) {

        // Returns null when nothing is stored or the stored string fails to parse; parse errors
        // are swallowed without logging.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_APPEND);

        // Attempt to get the stored configurations string.
        String configsString = prefs.getString(PREFS_KEY_CONFIGS, null);

        // Attempt to parse the String object to CmsConfigsResponse object.
        CmsConfigsResponse configsResponse = null;
        if (configsString != null && !configsString.isEmpty()) {
            try {

                configsResponse = mObjectMapper.readValue(configsString, CmsConfigsResponse.class);

            } catch (JsonParseException jpe) {

            } catch (JsonMappingException jme) {

            } catch (IOException ioe) {

            }
        }

        return configsResponse;
    }

    /**
     * Download a UI component image into the given directory, unless a valid copy already exists.
     * @param outputLocation Directory to store the image in.
     * @param imageUrl URL of the image.
     * @return {@code true} if the image is available locally afterwards.
     */
    private boolean downloadComponentImage(@NonNull final File outputLocation, @NonNull final String imageUrl) {
        // Returns false for a null directory, an empty URL or a filename that cannot be derived.
        boolean result = false;

        if (outputLocation == null) {
            return result;
        }
        if (imageUrl == null || imageUrl.isEmpty()) {
            return result;
        }

        // The filename comes from the URL, typically its last path segment, so two URLs ending in
        // the same name share one file.
        String filename = URLUtil.guessFileName(imageUrl, null, null);
        if (filename == null || filename.isEmpty()) {
            SALog.e(TAG, "Cannot download component image (reason: failed to guess filename)");
            return false;
        }

        // Validate the exist file with MD5.
        File outputFile = new File(outputLocation, filename);
        // An existing file is reused without any request when validateMd5 accepts it against the
        // value getFileName returns for it.
        String md5Prefix = FileManager.sharedManager().getFileName(outputFile, false);
        result = FileManager.sharedManager().validateMd5(outputFile, md5Prefix);
        if (result) {
            SALog.i(TAG, String.format("Ignore download for %s. File exists.", filename));
            return true;
        }

        try {

            // Compose the request for the component image.
            Request request = new Request.Builder()
                    .url(imageUrl)
                    .cacheControl(new CacheControl.Builder().noCache().build())
                    .get()
                    .build();

            // execute blocks until the response arrives; this runs on the OkHttp callback thread,
            // not the main thread.
            Response response = mHttpClient.newCall(request).execute();
            ResponseBody body = response.body();
            if (!response.isSuccessful()) {
                // An error page is not the image: nothing is written.
                body.close();
                return false;
            }
            BufferedSource src = body.source();

            SALog.i(TAG, "Filename: " + filename);
            SALog.i(TAG, "... Output file: " + outputFile.getAbsolutePath());
            SALog.i(TAG, "... Content-Length: " + body.contentLength());

            // Opening the sink creates the file or truncates an existing one.
            BufferedSink sink = Okio.buffer(Okio.sink(outputFile));
            while (src.read(sink.buffer(), 2048L) != -1) {
                sink.emitCompleteSegments();
            }

            sink.writeAll(src);
            sink.close();

            SALog.i(TAG, "... Status: FINISHED");

            result = true;

        } catch (IOException ioe) {
            // Any I/O error makes the method return false, so the caller abandons the whole
            // update.
            SALog.e(TAG, "IOException occurred while downloading component image from: " + imageUrl, ioe);
            result = false;
        }

        return result;
    }
}

package com.veltabex.framework.arise.configs;

import android.os.Build;
import android.util.Log;

import com.veltabex.framework.arise.barcode.BarcodeScanner;
import com.veltabex.framework.arise.configs.language.SupportedLanguages;

/**
 * This is a process-wide singleton created eagerly when the class loads. All callers share one
 * mutable instance obtained through getConfigs().
 */
public class SAConfigs {
    private static final String TAG = "SA-sdk.Configs";

    // Declared before sharedInstance so it is initialized when the constructor runs
    private static final SupportedLanguages DEFAULT_LANGUAGE = SupportedLanguages.ENGLISH;

    private static SAConfigs sharedInstance = new SAConfigs();

    public static SAConfigs getConfigs() {
        return sharedInstance;
    }

    /**
     * This is a compile-time constant, so unlike DEFAULT_LANGUAGE its position after
     * sharedInstance does not affect initialization.
     */
    private static final int DEFAULT_MAX_RECENT_ENTRIES = 15;

    private String mClientId;
    private String mImageRecognitionApi = SAConstants.API_IMAGE_RECOGNITION;
    private String mTrackingApi = SAConstants.API_TRACKING;
    private String mCmsApi = CmsConfigs.API_UPDATE;
    private boolean mLocationActivitiesAllowed = true;
    private boolean mLogEnabled = false;
    private int mMaxRecentEntries = DEFAULT_MAX_RECENT_ENTRIES;
    private SupportedLanguages mLanguage = DEFAULT_LANGUAGE;
    /**
     * This stays empty if no ABI is reported, and isNativeLibrarySupported() then returns false.
     */
    private String mCpuArchitecture = "";

    private String mSelectedClientCode;
    private int mLogoResId;
    private SAConfigs() {
        // SUPPORTED_ABIS only exists from API 21. Older devices report a single ABI through
        // CPU_ABI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mCpuArchitecture = Build.CPU_ABI;
        }
        else {
            String[] abis = Build.SUPPORTED_ABIS;
            if (abis != null && abis.length > 0) {
                // The array is ordered by preference, so the first entry is the primary ABI.
                mCpuArchitecture = abis[0];
            }
        }
    }

    /**
     * <p>Setter for client ID.</p>
     *
     * @param clientId Client ID must be valid, otherwise {@link IllegalArgumentException} will be thrown.
     *
     * @throws IllegalArgumentException If clientId is null or empty string
     */
    public void setClientId(String clientId) throws IllegalArgumentException {
        // Empty strings are rejected along with null, so mClientId is never set to "".
        if (clientId == null || clientId.isEmpty()) {
            throw new IllegalArgumentException("Invalid client ID: Client ID must be non-null " +
                    "and non-empty");
        }
        this.mClientId = clientId;
    }

    /**
     * <p>Setter for APIs.</p>
     *
     * <p>Both {@link SAConfigs#mImageRecognitionApi} and {@link SAConfigs#mTrackingApi}
     * have default value, change them only if  required.</p>
     *
     * @param imageRecognitionApi API to send images to
     * @param trackingApi API to send tracking data to
     *
     * @throws IllegalArgumentException If imageRecognitionApi or trackingApi is null or empty string
     */
    public void setApis(String imageRecognitionApi, String trackingApi)
            throws IllegalArgumentException {
        if (imageRecognitionApi == null || imageRecognitionApi.isEmpty()) {
            throw new IllegalArgumentException("Invalid image recognition API: Image recognition " +
                    "API must be non-null and non-empty");
        }
        if (trackingApi == null || trackingApi.isEmpty()) {
            throw new IllegalArgumentException("Invalid tracking API: Tracking API must be " +
                    "non-null and non-empty");
        }
        // Both values are checked before either is assigned, so a rejected call leaves both
        // previous endpoints in place.
        this.mImageRecognitionApi = imageRecognitionApi;
        this.mTrackingApi = trackingApi;
    }

    /**
     * <p>Setter for the CMS API that the camera screens read their settings from.</p>
     *
     * @param cmsApi API to ask for the CMS configurations
     */
    public void setCmsApi(String cmsApi) {
        this.mCmsApi = cmsApi;
    }

    /**
     * <p>Setter for language.</p>
     *
     * <p>Use this config to specify the language which AR will be localized to.</p>
     *
     * <p>If this field is not set, {@link SupportedLanguages#ENGLISH}
     * will be used as the default value.</p>
     *
     * @param language Language specified.
     * <p>If its value is null then
     * {@link SupportedLanguages#ENGLISH} will be used.</p>
     */
    public void setLanguage(SupportedLanguages language) {
        // Mapping null back to English keeps mLanguage non-null, which logConfigs() relies on when
        // it calls getLanguage().getName().
        if (language == null) {
            this.mLanguage = SupportedLanguages.ENGLISH;
        } else {
            this.mLanguage = language;
        }
    }

    /**
     * <p>Setter for locationActivitiesAllowed.</p>
     *
     * @param locationActivitiesAllowed Indicate if location-based activities is allowed.
     */
    public synchronized void setLocationActivitiesAllowed(boolean locationActivitiesAllowed) {
        this.mLocationActivitiesAllowed = locationActivitiesAllowed;
    }

    /**
     * <p>Setter for logEnable.</p>
     *
     * @param logEnable Indicate if logging is allowed in the app. If value of this attribute is {@code false}
     *                  then logging is turned off.
     */
    public synchronized void setLogEnable(boolean logEnable) {
        this.mLogEnabled = logEnable;
    }

    /**
     * No validation is done here; null is stored as given.
     */
    public void setSelectedClientCode(String selectedClientCode) {
        this.mSelectedClientCode = selectedClientCode;
    }

    public void setLogoResourceId(int logoResId) {
        this.mLogoResId = logoResId;
    }

    public String getVersion() {
        return SAConstants.VERSION;
    }

    public String getClientId() {
        return mClientId;
    }

    /**
     * @return Client ID with the "_android" suffix, or an empty string if no client ID is set.
     */
    public String getAppId() {
        // For example, a client ID of "demo" gives "demo_android".
        if (mClientId != null && !mClientId.isEmpty()) {
            return String.format("%s_android", mClientId);
        } else {
            return "";
        }
    }

    public String getImageRecognitionApi() {
        return mImageRecognitionApi;
    }

    public String getTrackingApi() {
        return mTrackingApi;
    }

    public String getCmsApi() {
        return mCmsApi;
    }

    public boolean isLocationActivitiesAllowed() {
        return mLocationActivitiesAllowed;
    }

    public synchronized boolean isLogEnabled() {
        return mLogEnabled;
    }

    public SupportedLanguages getLanguage() {
        return mLanguage;
    }

    /**
     * @return How many entries the history keeps; older ones are removed when a new one is added.
     */
    public int getMaxRecentEntries() {
        return mMaxRecentEntries;
    }

    public int getLogoResourceId() {
        return mLogoResId;
    }

    public String getSelectedClientCode() {
        return mSelectedClientCode;
    }

    /**
     * The prefix match accepts "armeabi" and "armeabi-v7a", and "x86" must match exactly, so
     * "arm64-v8a" and "x86_64" return false.
     */
    public boolean isNativeLibrarySupported() {
        return mCpuArchitecture != null && !mCpuArchitecture.isEmpty()
                && (mCpuArchitecture.toLowerCase().startsWith("armeabi") || mCpuArchitecture.toLowerCase().equals("x86"));
    }

    /**
     * This logs at info level whether or not logging is enabled, and it reads the BarcodeScanner
     * singleton.
     */
    public void logConfigs() {
        Log.i(TAG, "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550 ARise Configurations \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        Log.i(TAG, "\u2551 + Sdk version: " + getVersion());
        Log.i(TAG, "\u2551 + Detected CPU architecture: " + mCpuArchitecture);
        Log.i(TAG, "\u2551 + Compulsory params:");
        Log.i(TAG, "\u2551     - Service base URL: " + getImageRecognitionApi());
        Log.i(TAG, "\u2551     - Tracking URL: " + getTrackingApi());
        // This prints "null" if setClientId() has not been called.
        Log.i(TAG, "\u2551     - Tracking App ID: " + getClientId());
        Log.i(TAG, "\u2551 + Optional params:");
        Log.i(TAG, "\u2551     - Language: " + getLanguage().getName());
        Log.i(TAG, "\u2551 + Use barcode scanning feature: " + BarcodeScanner.sharedScanner().isEnabled());
        Log.i(TAG, "\u2551 + Log enable: " + SAConfigs.getConfigs().isLogEnabled());
        Log.i(TAG, "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }
}

/*
 * Handles the single Cordova action scan. It copies the ARise preferences from config.xml into the
 * shared SAConfigs and SettingConfigurations singletons, then starts the native or non-native
 * CameraActivity according to what SAConfigs reports for this device. The client id and API
 * addresses are set first, and a rejection there ends the call with an error before any other
 * setting changes or any screen opens. Absent preferences keep the values the singletons already
 * hold; the client id and the language lookup receive null instead.
 */
package sg.edu.gallelix.nyp25;

import android.app.Activity;
import android.content.Intent;

import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.configs.language.SupportedLanguages;
import com.veltabex.framework.arise.setting.SettingConfigurations;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * The start page's bridge to the ARise SDK: the action "scan" configures the SDK from the Cordova
 * preferences (config.xml) and opens the camera screen that this device supports.
 */
public class ScannerPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Any other action returns false, which Cordova reports to the page as an invalid action.
        if (!"scan".equals(action)) {
            return false;
        }
        SAConfigs configs = SAConfigs.getConfigs();
        try {
            configs.setClientId(preferences.getString("ARiseClientId", null));
            // Each API falls back to the address the configs already hold, so a missing preference
            // leaves it unchanged.
            configs.setApis(preferences.getString("ARiseSnapApi", configs.getImageRecognitionApi()),
                    preferences.getString("ARiseTrackingApi", configs.getTrackingApi()));
        } catch (IllegalArgumentException e) {
            // The exception's message goes to the page's error callback; returning true still
            // tells Cordova the action was recognised.
            callbackContext.error(e.getMessage());
            return true;
        }
        configs.setCmsApi(preferences.getString("ARiseCmsApi", configs.getCmsApi()));
        configs.setLanguage(SupportedLanguages.getLanguage(preferences.getString("ARiseLanguage", null)));
        configs.setLocationActivitiesAllowed(preferences.getBoolean("ARiseLocation", true));
        configs.setLogEnable(preferences.getBoolean("ARiseLog", false));
        configs.setLogoResourceId(R.drawable.sa_logo);

        SettingConfigurations settings = SettingConfigurations.getConfigurations();
        // Contact and homepage settings are overwritten only when config.xml names them.
        if (preferences.contains("ARiseHomepage")) {
            settings.setAboutUsHomepageUrl(preferences.getString("ARiseHomepage", null));
        }
        if (preferences.contains("ARisePhone")) {
            // The shown text defaults to the phone number itself when ARisePhoneText is absent.
            settings.setContactUsPhone(preferences.getString("ARisePhone", null),
                    preferences.getString("ARisePhoneText", preferences.getString("ARisePhone", null)));
        }
        if (preferences.contains("ARiseMail")) {
            settings.setContactUsEmail(preferences.getString("ARiseMail", null));
        }
        settings.setGuideImageResIds(new int[] {R.drawable.sa_guide_page_1, R.drawable.sa_guide_page_2});

        Activity activity = cordova.getActivity();
        activity.startActivity(new Intent(activity, configs.isNativeLibrarySupported()
                ? com.veltabex.framework.arise.camera.CameraActivity.class
                : com.veltabex.framework.arise.nonnative.CameraActivity.class));
        // Success is reported as soon as the camera screen is asked for, not when scanning ends.
        callbackContext.success();
        return true;
    }
}

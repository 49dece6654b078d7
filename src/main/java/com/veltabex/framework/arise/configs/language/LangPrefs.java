/*
 * Holds one shared set of user-facing texts for screens, dialogs and error messages. The texts
 * start as built-in English defaults and are refilled from Android string resources whenever a
 * language is chosen. Callers pick a language either by abbreviation or by SupportedLanguages
 * value. The abbreviation form resolves to an enum value first; the enum form then switches the
 * context's Resources to that locale and reloads every field. Until a language has been set, the
 * public fields keep their initial literal values, since the shown code assigns them only in the
 * reload.
 */
package com.veltabex.framework.arise.configs.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * Singleton whose state lives entirely in public mutable fields that readers access directly
 * rather than through getters.
 */
public class LangPrefs
{
    /**
     * Created when the class loads, so sharedPrefs never returns null and every caller sees the
     * same instance and the same field values.
     */
    private static LangPrefs sPrefs = new LangPrefs();

    /**
     * Returns the single shared instance, so a language change made through it is visible to every
     * other holder.
     */
    public static LangPrefs sharedPrefs() {
        return sPrefs;
    }

    // SDK INFO
    public String sdkName = "SnapARise Mobile SDK";
    public String sdkVersion = "3.9(2)";

    // COMMON ITEMS
    public String txtBack = "Back";
    /**
     * Each default below is the English text used until loadValuesFromXml overwrites it. Each
     * field has a matching resource lookup in that method, so adding a field means adding both the
     * default and the lookup.
     */
    public String txtBarcode = "Barcode";
    public String txtCancel = "Cancel";
    public String txtClose = "Close";
    public String txtDelete = "Delete";
    public String txtDisable = "Disable";
    public String txtEnable = "Enable";
    public String txtError = "Error";
    public String txtNo = "No";
    public String txtOk = "Ok";
    public String txtOpen = "Open";
    public String txtQrCode = "QR Code";
    public String txtVersion = "Version";
    public String txtYes = "Yes";
    public String txtSlowConnection = "Slow connection";
    public String txtNoConnection = "No connection";
    public String txtAvailableARs = "Available ARs";

    // PROGRESS DIALOG MESSAGES
    public String progressAddingToFavorites = "Adding to favorites...";
    public String progressLoading = "Loading...";
    public String progressUpdating = "Updating...";
    public String progressProcessingQrCode = "Processing QR code...";
    public String progressProcessingBarcode = "Processing barcode...";

    // SETTINGS TEXTS
    public String settingsTitle = "Settings";
    public String settingsSectAbout = "ABOUT US";
    public String settingsSectAboutItemHomepage = "Homepage";
    public String settingsSectHowToUse = "HOW TO USE";
    public String settingsSectHowToUseItemGuide = "Guide";
    public String settingsSectHowToUseItemVideo = "Video";
    public String settingsSectDataUsage = "DATA USAGE";
    public String settingsSectDataUsageItemClearData = "Clear data";
    /**
     * Contains a positional %1$s placeholder, so callers must pass it through a formatter with one
     * string argument, the amount of stored data mentioned in the text.
     */
    public String settingsAlertClearDataConfirmMsg = "The application stores %1$s of data. Are you sure you want to delete all your data?";
    public String settingsAlertNoDataMsg = "Nothing is stored by the application.";
    public String settingsSectContactUs = "CONTACT US";
    public String settingsSectContactUsItemPhone = "Phone";
    public String settingsSectContactUsItemEmail = "Email";

    // HISTORY TEXTS
    public String historyTitle = "History";
    public String historySectRecents = "Recents";
    public String historySectFavorites = "Favorites";
    public String historyAlertClearSelectedEntriesMsg = "Are you sure you want to delete selected items?";
    public String historyAlertItemExpiredTitle = "Item expired";
    public String historyAlertItemExpiredMsg = "The contents of this item has expired. Do you want to delete it from your history?";
    public String historyNoItemFound = "No item found";
    public String historyShowOneItem = "Showing 1 item";
    /**
     * Unlike the singular text above, which has no placeholder, this one takes an integer: with
     * the default, String.format(historyShowManyItems, 5) gives "Showing 5 items".
     */
    public String historyShowManyItems = "Showing %d items";

    // CAMERA TEXTS
    public String cameraNotAvailable = "Failed to open camera, please try again later.";

    // ALERT MESSAGES
    public String alertMsgOpenDeviceBrowser = "This link will be opened by another application. Do you want to leave now?";
    public String alertMsgQrCodePart1 = "The application has found this URL / Text from QR code:";
    public String alertMsgQrCodePart2 = "Do you want to open it?";
    public String alertMsgBarcodeNoInfo = "No information has been found for this barcode:";
    public String alertMsgCpuNotSupported = "Some features may not be fully supported for this device.";

    public String errMsgMediaPlayerServerDied = "Error type: MEDIA_ERROR_SERVER_DIED";
    public String errMsgMediaPlayerUnknown = "Error type: MEDIA_ERROR_UNKNOWN";
    public String errMsgMediaPlayerIo = "Error type: MEDIA_ERROR_IO";
    public String errMsgMediaPlayerMalformed = "Error type: MEDIA_ERROR_MALFORMED";
    public String errMsgMediaPlayerUnsupported = "Error type: MEDIA_ERROR_UNSUPPORTED";
    public String errMsgMediaPlayerTimeout = "Error type: MEDIA_ERROR_TIME_OUT";

    public String errMsgYoutube = "There was an error initializing the YouTubePlayer";

    // GPS SERVICES
    public String gpsDisabled = "Location services disabled";
    public String gpsDialogTitle = "Location services required";
    public String gpsDialogMsg = "This application needs access to your location. Please turn on Location Services.";

    /**
     * Private so that sPrefs stays the only instance.
     */
    private LangPrefs() {
    }

    /**
     * Takes an abbreviation such as "vi" or "zh_CN". Null or empty input returns without changing
     * anything, while any other unrecognised text, including "fr", falls back to ENGLISH through
     * SupportedLanguages.getLanguage.
     */
    public void updateLanguagePreferences(@NonNull Context context, @NonNull String abb) {
        if (context == null || abb == null || abb.isEmpty() == true) {
            return;
        }

        SupportedLanguages matchedLanguage = SupportedLanguages.getLanguage(abb);
        updateLanguagePreferences(context, matchedLanguage);
    }

    /**
     * Applies the language's locale to the context's Resources and then reloads every string. Null
     * arguments leave both the configuration and the fields untouched.
     */
    public void updateLanguagePreferences(@NonNull Context context, @NonNull SupportedLanguages language) {
        if (context == null || language == null) {
            return;
        }

        // Copies the current configuration so that its other settings are carried over and only
        // the locale changes.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // Enum abbreviations are never empty, so parseAbbreviation yields a real Locale here; for
        // example, "zh_TW" becomes language zh with country TW.
        Locale locale = parseAbbreviation(language.getAbbreviation());
        config.locale = locale;
        // Pushes the new locale into the Resources held by this context. This must happen before
        // loadValuesFromXml, otherwise the reload would read strings for the previous locale.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

        loadValuesFromXml(context);
    }

    /**
     * Turns an underscore-separated abbreviation into a Locale: one part gives a language, two add
     * a country, and three add a variant. Null or empty input yields null.
     */
    private Locale parseAbbreviation(@NonNull String abb) {
        if (abb == null || abb.isEmpty() == true) {
            return null;
        }

        Locale locale;
        String[] abbreviationParts;

        // String.split drops trailing empty pieces, so "zh_" gives a single part and becomes
        // language zh alone.
        abbreviationParts = abb.split("_");
        switch (abbreviationParts.length) {
            case 1:
                locale = new Locale(abbreviationParts[0]);
                break;

            case 2:
                locale = new Locale(abbreviationParts[0], abbreviationParts[1]);
                break;

            case 3:
                locale = new Locale(abbreviationParts[0], abbreviationParts[1], abbreviationParts[2]);
                break;

            // Four or more parts, such as "a_b_c_d", fall back to English rather than failing.
            default:
                locale = new Locale("en");
                break;
        }

        return locale;
    }

    /**
     * Resolves a string resource id by name in the given package, returning 0 for missing
     * arguments. getIdentifier also returns 0 when no resource of that name and type exists.
     */
    private int resourceId(@NonNull Resources resources, @NonNull String packageName, @NonNull String resourceName) {
        if (resources == null || packageName == null || packageName.isEmpty() == true || resourceName == null || resourceName.isEmpty() == true) {
            return 0;
        }
        return resources.getIdentifier(resourceName, "string", packageName);
    }

    /**
     * Overwrites every public text field from the string resources of the context's package, using
     * whatever locale is currently set on its Resources.
     */
    private void loadValuesFromXml(@NonNull Context context) {
        // The whole refill runs under the singleton's lock, so two concurrent reloads cannot
        // interleave and leave fields from different languages. Readers of the fields do not take
        // this lock.
        synchronized (this) {
            if (context == null) {
                return;
            }

            Resources res = context.getResources();
            String pkgName = context.getPackageName();

            // Each lookup relies on the resource name existing: an id of 0 makes
            // Resources.getString throw Resources.NotFoundException, which aborts the refill and
            // leaves the later fields at their previous values.
            sdkName = res.getString(resourceId(res, pkgName, "sa_sdk_name"));
            sdkVersion = res.getString(resourceId(res, pkgName, "sa_sdk_version"));

            // Resource names do not always mirror field names (txtAvailableARs reads
            // sa_txt_available_ar), so match each field by the string here, not by the field name.
            txtBack = res.getString(resourceId(res, pkgName, "sa_txt_back"));
            txtBarcode = res.getString(resourceId(res, pkgName, "sa_txt_barcode"));
            txtCancel = res.getString(resourceId(res, pkgName, "sa_txt_cancel"));
            txtClose = res.getString(resourceId(res, pkgName, "sa_txt_close"));
            txtDelete = res.getString(resourceId(res, pkgName, "sa_txt_delete"));
            txtDisable = res.getString(resourceId(res, pkgName, "sa_txt_disable"));
            txtEnable = res.getString(resourceId(res, pkgName, "sa_txt_enable"));
            txtError = res.getString(resourceId(res, pkgName, "sa_txt_error"));
            txtNo = res.getString(resourceId(res, pkgName, "sa_txt_no"));
            txtOk = res.getString(resourceId(res, pkgName, "sa_txt_ok"));
            txtOpen = res.getString(resourceId(res, pkgName, "sa_txt_open"));
            txtQrCode = res.getString(resourceId(res, pkgName, "sa_txt_qr_code"));
            txtVersion = res.getString(resourceId(res, pkgName, "sa_txt_version"));
            txtYes = res.getString(resourceId(res, pkgName, "sa_txt_yes"));
            txtSlowConnection = res.getString(resourceId(res, pkgName, "sa_txt_slow_connection"));
            txtNoConnection = res.getString(resourceId(res, pkgName, "sa_txt_no_connection"));
            txtAvailableARs = res.getString(resourceId(res, pkgName, "sa_txt_available_ar"));

            progressAddingToFavorites = res.getString(resourceId(res, pkgName, "sa_progress_adding_to_favorites"));
            progressLoading = res.getString(resourceId(res, pkgName, "sa_progress_loading"));
            progressUpdating = res.getString(resourceId(res, pkgName, "sa_progress_updating"));
            progressProcessingQrCode = res.getString(resourceId(res, pkgName, "sa_progress_processing_qr_code"));
            progressProcessingBarcode = res.getString(resourceId(res, pkgName, "sa_progress_processing_barcode"));

            settingsTitle = res.getString(resourceId(res, pkgName, "sa_settings_title"));
            settingsSectAbout = res.getString(resourceId(res, pkgName, "sa_settings_sect_about"));
            settingsSectAboutItemHomepage = res.getString(resourceId(res, pkgName, "sa_settings_sect_about_item_homepage"));
            settingsSectHowToUse = res.getString(resourceId(res, pkgName, "sa_settings_sect_how_to_use"));
            settingsSectHowToUseItemGuide = res.getString(resourceId(res, pkgName, "sa_settings_sect_how_to_use_item_guide"));
            settingsSectHowToUseItemVideo = res.getString(resourceId(res, pkgName, "sa_settings_sect_how_to_use_item_video"));
            settingsSectDataUsage = res.getString(resourceId(res, pkgName, "sa_settings_sect_data_usage"));
            settingsSectDataUsageItemClearData = res.getString(resourceId(res, pkgName, "sa_settings_sect_data_usage_item_clear_data"));
            // getString without arguments returns the raw text, so placeholders pass through
            // unchanged. Translations must therefore keep %1$s here and %d in the many-items text.
            settingsAlertClearDataConfirmMsg = res.getString(resourceId(res, pkgName, "sa_settings_alert_clear_data_confirm_msg"));
            settingsAlertNoDataMsg = res.getString(resourceId(res, pkgName, "sa_settings_alert_no_data_msg"));
            settingsSectContactUs = res.getString(resourceId(res, pkgName, "sa_settings_sect_contact_us"));
            settingsSectContactUsItemPhone = res.getString(resourceId(res, pkgName, "sa_settings_sect_contact_us_item_phone"));
            settingsSectContactUsItemEmail = res.getString(resourceId(res, pkgName, "sa_settings_sect_contact_us_item_email"));

            historyTitle = res.getString(resourceId(res, pkgName, "sa_history_title"));
            historySectRecents = res.getString(resourceId(res, pkgName, "sa_history_sect_recents"));
            historySectFavorites = res.getString(resourceId(res, pkgName, "sa_history_sect_favorites"));
            historyAlertClearSelectedEntriesMsg = res.getString(resourceId(res, pkgName, "sa_history_alert_clear_selected_entries_msg"));
            historyAlertItemExpiredTitle = res.getString(resourceId(res, pkgName, "sa_history_alert_item_expired_title"));
            historyAlertItemExpiredMsg = res.getString(resourceId(res, pkgName, "sa_history_alert_item_expired_msg"));
            historyNoItemFound = res.getString(resourceId(res, pkgName, "sa_history_no_item_found"));
            // The singular and plural texts are separate resources, so each language supplies both
            // rather than relying on a plural rule.
            historyShowOneItem = res.getString(resourceId(res, pkgName, "sa_history_showing_one_item"));
            historyShowManyItems = res.getString(resourceId(res, pkgName, "sa_history_showing_many_items"));

            cameraNotAvailable = res.getString(resourceId(res, pkgName, "sa_camera_not_available"));

            alertMsgOpenDeviceBrowser = res.getString(resourceId(res, pkgName, "sa_alert_msg_open_device_browser"));
            alertMsgQrCodePart1 = res.getString(resourceId(res, pkgName, "sa_alert_msg_qr_code_part_1"));
            alertMsgQrCodePart2 = res.getString(resourceId(res, pkgName, "sa_alert_msg_qr_code_part_2"));
            alertMsgBarcodeNoInfo = res.getString(resourceId(res, pkgName, "sa_alert_msg_barcode_no_info"));
            alertMsgCpuNotSupported = res.getString(resourceId(res, pkgName, "sa_alert_msg_cpu_not_supported"));

            errMsgMediaPlayerServerDied = res.getString(resourceId(res, pkgName, "sa_err_msg_media_player_server_died"));
            errMsgMediaPlayerUnknown = res.getString(resourceId(res, pkgName, "sa_err_msg_media_player_unknown"));
            errMsgMediaPlayerIo = res.getString(resourceId(res, pkgName, "sa_err_msg_media_player_io"));
            errMsgMediaPlayerMalformed = res.getString(resourceId(res, pkgName, "sa_err_msg_media_player_malformed"));
            errMsgMediaPlayerUnsupported = res.getString(resourceId(res, pkgName, "sa_err_msg_media_player_unsupported"));
            errMsgMediaPlayerTimeout = res.getString(resourceId(res, pkgName, "sa_err_msg_media_player_timeout"));

            // The resource name here uses the sa_error_msg prefix, unlike the sa_err_msg prefix
            // used for the media player texts above.
            errMsgYoutube = res.getString(resourceId(res, pkgName, "sa_error_msg_youtube"));

            // Location texts are read last; once these lines run, every field listed above
            // reflects the new locale.
            gpsDisabled = res.getString(resourceId(res, pkgName, "sa_gps_disabled"));
            gpsDialogTitle = res.getString(resourceId(res, pkgName, "sa_gps_dialog_title"));
            gpsDialogMsg = res.getString(resourceId(res, pkgName, "sa_gps_dialog_msg"));
        }
    }
}

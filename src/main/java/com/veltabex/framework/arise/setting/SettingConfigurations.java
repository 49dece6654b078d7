/*
 * Holds the settings screen's configurable values in one eagerly created instance that starts with
 * built-in defaults. Callers replace values through the setters before the settings screen reads
 * them; the phone number and its displayed text are set together. The guide array is stored and
 * returned as the same reference, not copied.
 */
package com.veltabex.framework.arise.setting;

public class SettingConfigurations {

    private static SettingConfigurations sInstance = new SettingConfigurations();

    private String mAboutUsHomepageUrl;
    private int[] mGuideImageResIds;
    private String mContactUsPhone;
    private String mContactUsEmail;
    private String mContactUsPhoneDisplayedText;

    public static SettingConfigurations getConfigurations() {
        return sInstance;
    }

    private SettingConfigurations() {
        mAboutUsHomepageUrl = "https://homepage.example";
        // An empty array here makes the settings screen hide its guide section by default.
        mGuideImageResIds = new int[0];
        mContactUsPhone = "+6500000000";
        mContactUsPhoneDisplayedText = "+65 0000 0000";
        mContactUsEmail = "support@company.example";
    }

    public void setAboutUsHomepageUrl(final String url) {
        mAboutUsHomepageUrl = url;
    }

    public void setGuideImageResIds(final int[] imageResIds) {
        this.mGuideImageResIds = imageResIds;
    }

    /**
     * The dialled number and the text shown for it are separate, so the label can be formatted
     * differently from the number placed in the tel: URI.
     */
    public void setContactUsPhone(final String phone, final String phoneDisplayedText) {
        mContactUsPhone = phone;
        mContactUsPhoneDisplayedText = phoneDisplayedText;
    }

    public void setContactUsEmail(final String email) {
        mContactUsEmail = email;
    }

    public String getAboutUsHomepageUrl() {
        return mAboutUsHomepageUrl;
    }

    public int[] getGuideImageResourceIds() {
        return mGuideImageResIds;
    }

    public String getContactUsPhone() {
        return mContactUsPhone;
    }

    public String getContactUsPhoneDisplayedText() {
        return mContactUsPhoneDisplayedText;
    }

    public String getContactUsEmail() {
        return mContactUsEmail;
    }
}

/*
 * Lists the languages the framework can switch to, each with a display name and an
 * underscore-style abbreviation that LangPrefs splits into a Locale.
 */
package com.veltabex.framework.arise.configs.language;

public enum SupportedLanguages
{
    ENGLISH                 ("English"                  , "en"),
    VIETNAMESE              ("Vietnamese"               , "vi"),
    THAI                    ("Thai"                     , "th"),
    SIMPLIFIED_CHINESE      ("Simplified Chinese"       , "zh_CN"),
    TRADITIONAL_CHINESE     ("Traditional Chinese"      , "zh_TW");


    private String mName;
    private String mAbbreviation;

    SupportedLanguages(String name, String abb) {
        mName = name;
        mAbbreviation = abb;
    }

    public String getAbbreviation() {
        return mAbbreviation;
    }

    public String getName() {
        return mName;
    }

    /**
     * Matches exactly and case-sensitively; null, "en", "EN" and any unlisted text all return
     * ENGLISH.
     */
    public static SupportedLanguages getLanguage(String abb) {
        return ("vi".equals(abb) == true) ? VIETNAMESE :
                ("th".equals(abb) == true) ? THAI :
                        ("zh_CN".equals(abb) == true) ? SIMPLIFIED_CHINESE :
                                ("zh_TW".equals(abb) == true) ? TRADITIONAL_CHINESE : ENGLISH;
    }
}

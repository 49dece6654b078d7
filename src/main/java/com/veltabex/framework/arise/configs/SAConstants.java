/*
 * Holds fixed values shared across the SDK: log tag, charset, preference file names, default
 * endpoints, a theme colour, an upload image width and the camera field of view.
 */
package com.veltabex.framework.arise.configs;

import android.graphics.Color;

public class SAConstants {
    public static final String TAG = "SA-sdk";
    public static final String CHARSET = "UTF-8";
    public static final String KEY_CLIENT_CODE = "";

    public static final String PREFS_FILENAME_CUSTOMIZED_CAMERA_INTERFACE = "prefs_filename_customized_camera_interface";
    public static final String PREF_FILENAME = "knx_arise_pref";

    /**
     * SAConfigs takes VERSION and the two API URLs as its starting values; protected keeps them
     * visible to this package and subclasses.
     */
    protected static final String VERSION = "3.9(2)";
    protected static final String API_IMAGE_RECOGNITION = "https://arise.example/snap";
    protected static final String API_TRACKING = "https://arise.example/tracking/api";

    public static final int DEFAULT_THEME_COLOR = Color.argb(0xff, 0x83, 0x0d, 0xbd);

    public static final int UPLOAD_IMAGE_WIDTH = 240;

    // Camera field of view, in degrees
    public static float FOV = 63f;
}

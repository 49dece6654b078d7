/*
 * Holds one process-wide snapshot of screen size, model, mobile operator, an app-generated device
 * UUID, app version and coordinates, and turns it into request payloads. updateDeviceInfo fills
 * the device fields from a Context. updateLocation, fed by SALocationManager, fills the
 * coordinates. Both must run before payloads are built, or defaults and nulls go out.
 * buildBase64String packs the fields as JSON in URL-safe, unpadded Base64, and
 * buildOkHttpRequestBody sends most of them as form fields.
 */
package com.veltabex.framework.arise.tracking;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Pair;

import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.utils.SAUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for recording all basic device information for internal use.
 */
public class DeviceInfo {

    private static final String TAG = "SA-sdk." + DeviceInfo.class.getSimpleName();
    /**
     * Created lazily by getDeviceInfo and then shared by every caller.
     */
    private static DeviceInfo sDeviceInfo;

    private int mDeviceHeight = 0;

    private int mDeviceWidth = 0;

    private String mDeviceModel;

    private String mDeviceUUID;

    private String mAppVersion;

    /**
     * These empty strings stay if the operator string never has at least three characters.
     */
    private String mMobileCountryCode = "";

    private String mMobileNetworkCode = "";

    private String mMobileOperatorName = "";

    /**
     * Both coordinates start at -2000, which lies outside any valid degree value, and keep it
     * until updateLocation receives a non-null location.
     */
    private double mLongitude = -2000.0;

    private double mLatitude = -2000.0;

    private DeviceInfo() {
    }

    public static DeviceInfo getDeviceInfo() {
        if (sDeviceInfo == null) {
            sDeviceInfo = new DeviceInfo();
        }
        return sDeviceInfo;
    }

    public void updateDeviceInfo(Context context) {
        if (context != null) {
            mDeviceHeight = context.getResources().getDisplayMetrics().heightPixels;
            mDeviceWidth = context.getResources().getDisplayMetrics().widthPixels;
            mDeviceModel = Build.MODEL;
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mMobileOperatorName = telManager.getNetworkOperatorName();
            String networkOperator = telManager.getNetworkOperator();
            // The operator string is the country code followed by the network code, so "310260"
            // gives "310" and "260". Exactly three characters leave the network code empty, and
            // fewer keep the previous values.
            if (networkOperator != null && networkOperator.length() >= 3) {
                mMobileCountryCode = networkOperator.substring(0, 3);
                mMobileNetworkCode = networkOperator.substring(3);
            }
            mDeviceUUID = new DeviceUUIDFactory(context).getDeviceUuid().toString();
            mAppVersion = SAUtils.getVersionName(context);
        }
    }

    public void updateLocation(Location location) {
        if (location != null) {
            mLongitude = location.getLongitude();
            mLatitude = location.getLatitude();
        }
    }

    /**
     * Serializes the current field values as JSON. A field that was never set is left out, because
     * JSONObject.put with a null value removes the key.
     */
    public String buildBase64String() {
        String encodeData = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version", mAppVersion);
            // The device UUID goes out under the key "mac".
            jsonObject.put("mac", mDeviceUUID);
            jsonObject.put("w", mDeviceWidth);
            jsonObject.put("h", mDeviceHeight);
            jsonObject.put("telcoName", mMobileOperatorName);
            jsonObject.put("telcoCountryCode", mMobileCountryCode);
            jsonObject.put("telcoNetworkCode", mMobileNetworkCode);
            jsonObject.put("model", mDeviceModel);
            jsonObject.put("longitude", mLongitude);
            jsonObject.put("latitude", mLatitude);
            jsonObject.put("sdk", "android-" + SAConfigs.getConfigs().getVersion());
            // Without NO_WRAP the encoder breaks lines, so newlines are removed and the trailing
            // "=" padding is stripped. For example, 10 JSON bytes encode to 16 characters ending
            // in "==", which are sent as 14.
            encodeData = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.URL_SAFE).replace("\n", "").replace("=", "");
        } catch (JSONException e) {
            // On a JSON error the empty string is returned.
            return encodeData;
        }
        return encodeData;
    }

    /**
     * The fixed fields come first, then each given pair in order. Unlike the Base64 payload, the
     * UUID and app version are not included here.
     */
    public RequestBody buildOkHttpRequestBody(Pair<String, String>... pairs) {
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("w", String.valueOf(DeviceInfo.getDeviceInfo().getDeviceWidth()))
                .add("h", String.valueOf(DeviceInfo.getDeviceInfo().getDeviceHeight()))
                .add("telcoName", DeviceInfo.getDeviceInfo().getMobileOperatorName())
                .add("telcoCountryCode", DeviceInfo.getDeviceInfo().getMobileCountryCode())
                .add("telcoNetworkCode", DeviceInfo.getDeviceInfo().getMobileNetworkCode())
                .add("model", DeviceInfo.getDeviceInfo().getDeviceModel())
                .add("longitude", String.valueOf(DeviceInfo.getDeviceInfo().getLongitude()))
                .add("latitude", String.valueOf(DeviceInfo.getDeviceInfo().getLatitude()))
                .add("cameraType", "63")
                .add("isFOV", String.valueOf(true));
        for (Pair<String, String> pair : pairs) {
            builder.add(pair.first, pair.second);
        }
        return builder.build();
    }

    public int getDeviceHeight() {
        return mDeviceHeight;
    }

    public int getDeviceWidth() {
        return mDeviceWidth;
    }

    public String getDeviceModel() {
        return mDeviceModel;
    }

    public String getMobileCountryCode() {
        return mMobileCountryCode;
    }

    public String getMobileNetworkCode() {
        return mMobileNetworkCode;
    }

    public String getMobileOperatorName() {
        return mMobileOperatorName;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }
}

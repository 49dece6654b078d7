package com.veltabex.framework.arise.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltabex.framework.arise.configs.SAConstants;

import java.util.UUID;

/**
 * Gives this installation a random UUID, created on first use and kept in the SDK's own
 * preferences ({@link SAConstants#PREF_FILENAME}), so every later call returns the same one until
 * the app's data is cleared. {@link DeviceInfo} sends it as "mac".
 */
public class DeviceUUIDFactory {

    private static final String PREF_DEVICE_UUID = "device_uuid";

    private UUID mUuid;

    public DeviceUUIDFactory(Context context) {
        // Locked so that two first calls at once cannot store two different ids.
        synchronized (DeviceUUIDFactory.class) {
            SharedPreferences prefs = context.getSharedPreferences(SAConstants.PREF_FILENAME, Context.MODE_PRIVATE);
            String storedUuid = prefs.getString(PREF_DEVICE_UUID, null);
            if (storedUuid != null) {
                mUuid = UUID.fromString(storedUuid);
            } else {
                mUuid = UUID.randomUUID();
                prefs.edit().putString(PREF_DEVICE_UUID, mUuid.toString()).apply();
            }
        }
    }

    public UUID getDeviceUuid() {
        return mUuid;
    }
}

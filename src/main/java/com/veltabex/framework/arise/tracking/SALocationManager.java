/*
 * Keeps one listener registered with the platform LocationManager and pushes each accepted fix
 * into DeviceInfo. requestStartUpdatingLocation uses the GPS provider when it is on and otherwise
 * the network provider. It seeds the current fix with that provider's last known location and then
 * subscribes. When both providers are off it may show a dialog leading to the system location
 * settings, at most once per fifteen days, with the time kept in SharedPreferences. A new fix
 * replaces the current one only when isBetterLocation accepts it, and start and stop do nothing
 * unless SAConfigs allows location activities.
 */
package com.veltabex.framework.arise.tracking;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.veltabex.framework.arise.configs.SAConfigs;
import com.veltabex.framework.arise.configs.language.LangPrefs;
import com.veltabex.framework.arise.utils.SALog;

public class SALocationManager {
    private static final String TAG = "SA-sdk";

    /**
     * Five minutes (300,000 ms), used both as the minimum time between requested updates and as
     * the age gap beyond which a fix counts as significantly newer or older.
     */
    private static final long MIN_TIME_INTERVAL = 1000 * 60 * 5;

    /**
     * Minimum movement, in meters, between requested updates.
     */
    private static final long MIN_DISTANCE = 100;

    /**
     * Fifteen days in milliseconds.
     */
    private static final long REQUEST_MINIMUM_INTERVAL = 15L * 24 * 60 * 60 * 1000;

    /**
     * SharedPreferences file and key that store when the enable-location dialog was last shown.
     */
    private static final String PREFS_FILE_NAME = "prefs_filename_location_manager";

    private static final String PREFS_KEY_LAST_TIME_REQUEST = "prefs_key_last_time_request";

    /**
     * Built at class load. The listener is made whether location is allowed or not, since that is
     * checked each time updates start or stop.
     */
    private static SALocationManager sManager = new SALocationManager();

    /**
     * Set on each start call, and stop uses whatever the last start stored.
     */
    private LocationManager mLocationManager;

    private LocationListener mLocationListener;

    /**
     * Best fix so far and the value getLocation returns, which may be null.
     */
    private Location mCurrentLocation;

    private boolean mIsGpsEnabled;

    private boolean mIsNetworkEnabled;

    /**
     * Kept so that a dialog already on screen is not stacked and so that the positive button can
     * reach it.
     */
    private AlertDialog mRequestPermissionDialog;

    public static SALocationManager getManager() {
        return sManager;
    }

    private SALocationManager() {
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                SALog.i(TAG, String.format("SALocationManager: onLocationChanged(%s, %s)",
                        location == null ? "NULL" : String.valueOf(location.getLongitude()),
                        location == null ? "NULL" : String.valueOf(location.getLatitude())));
                // A rejected fix leaves both this field and DeviceInfo unchanged.
                if (isBetterLocation(location, mCurrentLocation)) {
                    mCurrentLocation = location;
                    DeviceInfo.getDeviceInfo().updateLocation(mCurrentLocation);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                SALog.i(TAG, String.format("SALocationManager: onStatusChanged(%s, %s)", provider, status));
            }

            @Override
            public void onProviderEnabled(String provider) {
                SALog.i(TAG, "SALocationManager: onProviderEnabled()");
            }

            @Override
            public void onProviderDisabled(String provider) {
                SALog.i(TAG, "SALocationManager: onProviderDisabled()");
            }
        };
    }

    public void requestStartUpdatingLocation(Context context) {
        if (SAConfigs.getConfigs().isLocationActivitiesAllowed()) {
            // Looked up again on every call, so a start with a different Context binds to that
            // context's service.
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (mLocationManager == null) {
                mCurrentLocation = null;
                return;
            }
            mIsGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            mIsNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // GPS wins when both providers are on, and the network branch runs only when GPS is
            // off.
            if (!mIsGpsEnabled && !mIsNetworkEnabled) {
                requestPermission(context);
            } else if (mIsGpsEnabled) {
                try {
                    SALog.i(TAG, "SALocationManager: Start updating location with gps");
                    // The seed fix skips isBetterLocation and is not passed to DeviceInfo, since
                    // only later callbacks are. It is null if the provider has no last fix.
                    mCurrentLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    // Removing first leaves the listener bound only to the provider registered
                    // next, for example when a later call switches from network to GPS.
                    mLocationManager.removeUpdates(mLocationListener);
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_INTERVAL, MIN_DISTANCE,
                            mLocationListener);
                } catch (SecurityException se) {
                    SALog.e(TAG, "SALocationManager: SecurityException occurred while updating location via GPS.", se);
                }
            } else if (mIsNetworkEnabled) {
                try {
                    SALog.i(TAG, "SALocationManager: Start updating location with network");
                    mCurrentLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    mLocationManager.removeUpdates(mLocationListener);
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_INTERVAL, MIN_DISTANCE,
                            mLocationListener);
                } catch (SecurityException se) {
                    SALog.e(TAG, "SALocationManager: SecurityException occurred while updating location via network", se);
                }
            }
        }
    }

    public void requestStopUpdatingLocation() {
        if (SAConfigs.getConfigs().isLocationActivitiesAllowed()) {
            try {
                // A stop before any start leaves mLocationManager null, so nothing is removed.
                if (mLocationManager != null && mLocationListener != null) {
                    mLocationManager.removeUpdates(mLocationListener);
                }
                SALog.i(TAG, "SALocationManager: Stop updating location");
            } catch (SecurityException se) {
                SALog.e(TAG, "SALocationManager: SecurityException occurred while trying to stop updating location", se);
            }
        }
    }

    public Location getLocation() {
        return mCurrentLocation;
    }

    /**
     * The context both owns the dialog window and starts the settings screen, so it must be one
     * that can show a dialog.
     */
    private void requestPermission(final Context context) {
        if (context != null) {
            if (shouldShowRequestDialog(context)) {
                // A dialog still on screen is not replaced, so repeated start calls with both
                // providers off show it only once.
                if (mRequestPermissionDialog == null || !mRequestPermissionDialog.isShowing()) {
                    SALog.i(TAG, "SALocationManager: show request permission dialog");
                    // The dialog theme is looked up by name in the host package, and the title,
                    // message and button texts come from LangPrefs.
                    mRequestPermissionDialog = new AlertDialog.Builder(context, context.getResources().getIdentifier("SnapARiseSdkTheme_AlertDialog", "style", context.getPackageName()))
                            .setTitle(LangPrefs.sharedPrefs().gpsDialogTitle)
                            .setMessage(LangPrefs.sharedPrefs().gpsDialogMsg)
                            .setPositiveButton(LangPrefs.sharedPrefs().txtEnable, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Settings open from the dismiss listener, so they start once
                                    // the dialog has been dismissed.
                                    mRequestPermissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            context.startActivity(intent);
                                        }
                                    });
                                    mRequestPermissionDialog.dismiss();
                                }
                            })
                            .setNegativeButton(LangPrefs.sharedPrefs().txtCancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    // The timestamp is saved when the dialog actually appears, so the fifteen-day
                    // wait counts from display, and commit writes it synchronously.
                    mRequestPermissionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            if (context != null) {
                                SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putLong(PREFS_KEY_LAST_TIME_REQUEST, System.currentTimeMillis());
                                editor.commit();
                            }
                        }
                    });
                    mRequestPermissionDialog.show();
                }
            }
        }
    }

    private boolean shouldShowRequestDialog(Context context) {
        boolean shouldShow = false;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            // A value of -1 means the dialog was never shown. If it was shown 10 days ago,
            // 864,000,000 ms is not above 1,296,000,000, so the result is false. After 16 days the
            // result is true, and exactly 15 days still gives false because the test is strict.
            long lastRequestTimestamp = sharedPreferences.getLong(PREFS_KEY_LAST_TIME_REQUEST, -1);
            if (lastRequestTimestamp < 0) {
                shouldShow = true;
            } else {
                long intervalMillis = System.currentTimeMillis() - lastRequestTimestamp;
                if (intervalMillis > REQUEST_MINIMUM_INTERVAL) {
                    shouldShow = true;
                } else {
                    SALog.i(TAG, String.format("SALocationManager: shouldShowRequestDialog = false (reason: shown %dms ago)", intervalMillis));
                }
            }
        }
        return shouldShow;
    }

    /**
     * A fix is accepted if there is none yet or if it is more than five minutes newer, and
     * rejected if it is more than five minutes older. Otherwise accuracy decides, where a lower
     * getAccuracy is better. A more accurate fix wins, a newer fix that is not less accurate wins,
     * and a newer fix from the same provider wins if it is at most 200 m worse. For example, a fix
     * 2 minutes newer with 50 m against 30 m from the same provider gives a delta of 20 and true,
     * but from another provider it gives false.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetter = false;
        if (currentBestLocation == null) {
            isBetter = true;
        } else {
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > MIN_TIME_INTERVAL;
            boolean isSignificantlyOlder = timeDelta < -MIN_TIME_INTERVAL;
            boolean isNewer = timeDelta > 0;
            if (isSignificantlyNewer) {
                isBetter = true;
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {
                // The cast truncates toward zero, so a difference under one meter, such as 0.6,
                // counts as neither more nor less accurate.
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                }
            }
        }
        return isBetter;
    }

    /**
     * Null-safe equality, where two null providers match and a single null does not.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}

package com.belmevex.vn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Tells whether GPS is on. When it is off and the caller asks, it opens the system location
 * settings for result under REQUEST_GPS_CODE, which MyLocationManager.onActivityResult reads.
 */
public class GpsUtils {
    public static final int REQUEST_GPS_CODE = 1001;
    private final Activity activity;
    private final LocationManager locationManager;

    public interface OnGpsListener {
        void gpsStatus(boolean isGPSEnable);
    }

    public GpsUtils(Activity activity) {
        this.activity = activity;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void turnGPSOn(boolean openSettings, OnGpsListener onGpsListener) {
        boolean isGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isGPSEnable && openSettings) {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS_CODE);
        }
        if (onGpsListener != null) {
            onGpsListener.gpsStatus(isGPSEnable);
        }
    }
}

/*
 * Wraps the Fused Location client to fetch one high-accuracy position for an Activity and report
 * it through ILocationListener as latitude, longitude and an error text. requestLocation checks
 * the fine-location permission and asks the user when forceToOpen is true. It then has GpsUtils
 * make sure GPS is on before calling getCurrentLocation. The host Activity must forward
 * onActivityResult and onRequestPermissionsResult, so that a grant under request code 1000 retries
 * with the stored listener. The LocationCallback built in the constructor stores the latest fix
 * and removes itself after one result unless isContinue is true.
 */
package com.belmevex.vn.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnTokenCanceledListener;

public class MyLocationManager {
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest locationRequest;
    /**
     * Last coordinates stored by the callback; they stay 0.0 until a fix arrives.
     */
    private double wayLatitude = 0.0, wayLongitude = 0.0;
    private LocationCallback locationCallback;
    private Activity activity;
    /**
     * While false, the callback unregisters after its first result, which gives one-shot updates.
     */
    private boolean isContinue = false;
    /**
     * Holds what GpsUtils reported when the object was built. It is also set to true when
     * onActivityResult sees GpsUtils.REQUEST_GPS_CODE with RESULT_OK.
     */
    private boolean isGPS = false;
    /**
     * Listener from the most recent requestLocation call. The permission and activity-result
     * handlers reuse it for the retry, and a denial clears it.
     */
    private ILocationListener iLocationListener;

    /**
     * Reports a fix as latitude and longitude with a null error, or 0, 0 with a message when no
     * fix is available.
     */
    public interface ILocationListener {
        void location(double latitude, double longitude, String error);
    }

    public MyLocationManager(Activity activity) {
        this.activity = activity;

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Asks GpsUtils to turn GPS on at construction, with its first argument true, and stores
        // the answer in isGPS.
        GpsUtils gpsUtils = new GpsUtils(activity);
        gpsUtils.turnGPSOn(true, isGPSEnable -> isGPS = isGPSEnable);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                if (locationResult == null) {
                    iLocationListener.location(0, 0, "locationResult is null");
                    if (!isContinue && mFusedLocationClient != null) {
                        mFusedLocationClient.removeLocationUpdates(locationCallback);
                    }
                    return;
                }
                // Only the last location of the batch is used.
                if (locationResult.getLastLocation() != null) {
                    Location location = locationResult.getLastLocation();
                    if (location != null) {
                        wayLatitude = location.getLatitude();
                        wayLongitude = location.getLongitude();

                        if (!isContinue && mFusedLocationClient != null) {
                            mFusedLocationClient.removeLocationUpdates(locationCallback);
                        }
                        if (iLocationListener != null) {
                            iLocationListener.location(wayLatitude, wayLongitude, null);
                        }
                    } else {
                        if (iLocationListener != null) {
                            iLocationListener.location(0, 0, "locationResult is null");
                        }
                    }
                }
                if (!isContinue && mFusedLocationClient != null) {
                    mFusedLocationClient.removeLocationUpdates(locationCallback);
                }
            }
        };
    }
    /**
     * The listener is stored first so the result handlers can retry with it. Without fine
     * permission, forceToOpen true prompts under code 1000. forceToOpen false returns without
     * calling the listener at all.
     */
    public void requestLocation(boolean forceToOpen, ILocationListener iLocationListener) {
        this.iLocationListener = iLocationListener;
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (forceToOpen) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
            }
        } else {
            GpsUtils gpsUtils = new GpsUtils(activity);
            gpsUtils.turnGPSOn(forceToOpen, isGPSEnable -> {
                if (isGPSEnable) {
                    // Permission can change between the outer check and this asynchronous GPS
                    // callback, so it is checked again. The method returns silently if both fine
                    // and coarse are missing.
                    if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // The token never reports cancellation, so the request runs until the client
                    // finishes it. Only the success result is handled.
                    mFusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, new CancellationToken() {
                        @Override
                        public boolean isCancellationRequested() {
                            return false;
                        }

                        @Override
                        public CancellationToken onCanceledRequested(@NonNull OnTokenCanceledListener onTokenCanceledListener) {
                            return null;
                        }
                    }).addOnSuccessListener(location -> {
                        if (location != null) {
                            iLocationListener.location(location.getLatitude(), location.getLongitude(), null);
                        } else {
                            iLocationListener.location(0, 0, "locationResult is null");
                        }
                    });
                } else {
                    if (iLocationListener != null) {
                        iLocationListener.location(0, 0, "Please turn on GPS");
                    }
                }
            });
        }
    }

    /**
     * Results other than RESULT_OK are ignored. GpsUtils.REQUEST_GPS_CODE marks GPS as on. Code
     * 1000 retries with forceToOpen false, so a still-missing permission does not prompt again.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == GpsUtils.REQUEST_GPS_CODE) {
            isGPS = true;
        } else {
            if (requestCode == 1000) {
                requestLocation(false, iLocationListener);
            }
        }
    }

    /**
     * Notification-permission results are ignored here. For any other code, a grant under 1000
     * retries the location request. A denial or an empty result array drops the stored listener,
     * so later callbacks cannot reach it.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        switch (requestCode) {
            case PermissionUtils.REQUEST_NOTIFICATIONS_CODE:
                break;
            default:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == 1000) {
                        requestLocation(false, iLocationListener);
                    }
                } else {
                    iLocationListener = null;
                }
        }
    }
}

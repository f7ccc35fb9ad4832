/*
 * Static helpers that request Android runtime permissions, each under its own request code from
 * the constants below. When the system says a rationale should be shown, meaning the user has
 * denied before, a helper first shows a OneButtonDialog with the caller's title and message and
 * only asks when OK is tapped. Otherwise it asks at once. Results arrive in the Activity's
 * onRequestPermissionsResult, keyed by these codes. requestPermissionStorage is different: it
 * returns whether write access is already held, which FileUtils uses to choose between saving and
 * deferring.
 */
package com.belmevex.vn.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {
    /**
     * Request codes used to tell results apart in onRequestPermissionsResult; they must stay
     * distinct from each other.
     */
    public static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 98;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE = 100;
    public static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 101;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 102;
    public final static int REQUEST_PERMISSIONS_REQUEST_CODE = 103;
    public final static int REQUEST_WRITE_EXTERNAL_STORAGE_CODE = 104;
    public static final int REQUEST_NOTIFICATIONS_CODE = 105;

    /**
     * Asks for coarse and fine location in one request under MY_PERMISSIONS_REQUEST_LOCATION, since
     * the system refuses a second request while one is pending. Fine location has its own rationale
     * check, so one call can start two dialogs.
     */
    public static void requestPermissionLocation(final Activity activity, String title, String msg) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            //This is called if user has denied the permission before
            //In this case I am just asking the permission again
            final OneButtonDialog dialog = new OneButtonDialog(activity, title, msg);
            dialog.setClickListener(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_LOCATION);
                }
            });
            dialog.show();

        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            final OneButtonDialog dialog = new OneButtonDialog(activity, title, msg);
            dialog.setClickListener(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_LOCATION);
                }
            });
            dialog.show();
        }
    }

    /**
     * The rationale dialog is shown only when both phone state and coarse location need a
     * rationale. In either branch, all three permissions, including fine location, are requested
     * together under MY_PERMISSIONS_REQUEST_READ_PHONE.
     */
    public static void requestPermissionReadPhone(final Activity activity, String title, String msg) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.READ_PHONE_STATE)
                && ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            //This is called if user has denied the permission before
            //In this case I am just asking the permission again
            OneButtonDialog dialog = new OneButtonDialog(activity, title, msg);
            dialog.setClickListener(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{android.Manifest.permission.READ_PHONE_STATE,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_READ_PHONE);
                }
            });
            dialog.show();
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.READ_PHONE_STATE,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_READ_PHONE);
        }
    }

    /**
     * Asks for CALL_PHONE. The direct branch also triggers the storage request, which the
     * rationale-dialog branch does not do.
     */
    public static void requestPermissionCallPhone(final Activity activity, String title, String msg) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CALL_PHONE)) {
            OneButtonDialog dialog = new OneButtonDialog(activity, title, msg);
            dialog.setClickListener(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{android.Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                }
            });
            dialog.show();
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);

            requestPermissionStorage(activity);
        }
    }

    /**
     * Same pattern for the camera, under MY_PERMISSIONS_REQUEST_CAMERA.
     */
    public static void requestPermissionCamera(final Activity activity, String title, String msg) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CAMERA)) {
            OneButtonDialog dialog = new OneButtonDialog(activity, title, msg);
            dialog.setClickListener(() -> ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA));
            dialog.show();
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    /**
     * Fine location only, under its own code MY_PERMISSIONS_REQUEST_FINE_LOCATION, so its result
     * can be told apart from the combined location request.
     */
    public static void requestPermissionFineLocation(final Activity activity, String title, String msg) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            OneButtonDialog dialog = new OneButtonDialog(activity, title, msg);
            dialog.setClickListener(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                }
            });
            dialog.show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FINE_LOCATION);
        }
    }

    /**
     * Returns true when WRITE_EXTERNAL_STORAGE is granted, or on versions below Marshmallow, where
     * permissions are granted at install time. When it is missing, the system request starts under
     * REQUEST_WRITE_EXTERNAL_STORAGE_CODE and the method returns false at once. The user's answer
     * comes later through onRequestPermissionsResult, so callers must retry then. No rationale
     * dialog is shown here.
     */
    public static boolean requestPermissionStorage(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_CODE);
                return false;
            } else {
                return true;
            }
        }
        return true;
    }
}

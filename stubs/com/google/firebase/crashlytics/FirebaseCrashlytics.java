/*
 * Stand-in for Firebase Crashlytics: the served SDK runs only inside the maker's Firebase project,
 * which this project does not have. Only the members MainActivity.logUserCrashlytics calls; it
 * logs what it is given.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "user id: " + identifier);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + ": " + value);
    }
}

/*
 * Holds two static settings that default to 0, and toggles fullscreen on an activity's window to
 * hide or show the status bar.
 */
package com.belmevex.vn.utils;

import android.app.Activity;
import android.view.WindowManager;

public class EupUtils {
    public static int PROVIDER_ID = 0;
    public static int VERSION = 0;

    /**
     * Clearing FLAG_FULLSCREEN shows the status bar again; hideStatusBar adds the same flag to
     * hide it.
     */
    public static void showStatusBar(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void hideStatusBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}

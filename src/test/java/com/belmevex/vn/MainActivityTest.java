/*
 * Launches MainActivity through Robolectric's setup, which runs create, start and resume, and
 * checks the state right after start. The checks are: an https URL loaded into the WebView, a
 * SendToJS bound as "Android" with JavaScript on, the player view hidden, and the static
 * visibility flag set by onResume.
 */
package com.belmevex.vn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The start: MainActivity launched as Android launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheWebAppWithItsInterfaceAndTheMonitorHidden() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowWebView webView = shadowOf(activity.mWebview);
        assertTrue(webView.getLastLoadedUrl().startsWith("https://"));
        assertTrue(webView.getJavascriptInterface("Android") instanceof SendToJS);
        assertTrue(activity.mWebview.getSettings().getJavaScriptEnabled());
        assertEquals(View.GONE, activity.playerViewMain.playerViewMain.getVisibility());
        assertTrue(MainActivity.isActivityVisible());
    }
}

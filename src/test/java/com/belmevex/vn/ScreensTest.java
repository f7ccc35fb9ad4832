/*
 * Drives the alert screen Gcmtest and the bonus screen BonusPointActivity under Robolectric,
 * checking what each shows and what each starts or finishes. Alert tests seed the static
 * GlobalData alert list and clear flag before building the activity, because the screen reads them
 * while it is set up. They then steer it with taps and swipes from touch and read labels through
 * text. Bonus tests get a screen from bonusScreen, which waits until the WebView has loaded a URL.
 * They then call the WebView's client, chrome client and JavaScript interface directly, as the
 * page would.
 */
package com.belmevex.vn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.belmevex.vn.activities.BonusPointActivity;
import com.belmevex.vn.activities.Gcmtest;
import com.belmevex.vn.activities.SendToJS_BonusPoint;
import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.data.object.UnusualPaperForGcm;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The alert screen (Gcmtest) and the bonus screen (BonusPointActivity). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * A DOWN at fromX and an UP at toX, both at y 10 and with one time stamp. Equal x values make
     * a tap, and unequal ones make a horizontal swipe, for example 100 to 300 is rightward.
     */
    private static void touch(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    /**
     * The view with that id must be a TextView, or the cast throws ClassCastException.
     */
    private static String text(Gcmtest screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Builds one alert per title, with index i giving "Driver i", "Info i" and a day built from i,
     * so only indexes 0 to 9 keep a two-digit day. Only entry 0 is marked show-content-only.
     */
    private static ActivityController<Gcmtest> alertScreenWith(String... titles) {
        List<UnusualPaperForGcm> alerts = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            UnusualPaperForGcm alert = new UnusualPaperForGcm();
            alert.setTitle(titles[i]);
            alert.setDriver("Driver " + i);
            alert.setNumber("Info " + i);
            alert.setDateT("2026-12-1" + i + " 10:00:00");
            alert.setOnlyShowContent(i == 0);
            alerts.add(alert);
        }
        // Both values must be in place before setup, and resetting the clear flag to false undoes
        // what an earlier close or open left behind.
        GlobalData.setUnusualPaperForGcm(alerts);
        GlobalData.setGcmMsgClear(false);
        return Robolectric.buildActivity(Gcmtest.class).setup();
    }

    @Test
    public void alertScreenShowsTheNewestAndStepsThroughTheOthers() {
        // With three alerts the screen opens on index 2, the last added, and the count label reads
        // 3. The forward button is hidden because no entry follows it.
        Gcmtest screen = alertScreenWith("Fuel low", "Over speed", "Fence alert").get();
        assertEquals("Fence alert", text(screen, R.id.text_title));
        assertEquals("Driver 2", text(screen, R.id.text_drive));
        assertEquals("Info 2", text(screen, R.id.text_Num));
        // The screen drops the year from the stored time stamp.
        assertEquals("12-12 10:00:00", text(screen, R.id.text_date));
        assertEquals("3", text(screen, R.id.btn_number));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_textadd).getVisibility());

        // A tap on minus and a rightward swipe each step one entry back: 2 to 1 to 0.
        touch(screen.findViewById(R.id.btn_textminus), 0, 0);
        assertEquals("Over speed", text(screen, R.id.text_title));
        touch(screen.findViewById(R.id.slide), 100, 300);
        assertEquals("Fuel low", text(screen, R.id.text_title));
        // Entry 0 is content-only, so the driver row hides, and being first it also hides the
        // minus button.
        assertEquals(View.GONE, screen.findViewById(R.id.text_drive).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_textminus).getVisibility());

        // A leftward swipe (300 to 100) steps forward to entry 1, whose date row shows again.
        touch(screen.findViewById(R.id.slide), 300, 100);
        assertEquals("Over speed", text(screen, R.id.text_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_date).getVisibility());
        touch(screen.findViewById(R.id.btn_textadd), 0, 0);
        assertEquals("Fence alert", text(screen, R.id.text_title));
    }

    @Test
    public void alertScreenCloseClearsTheListAndFinishes() {
        ActivityController<Gcmtest> controller = alertScreenWith("Over speed");
        Gcmtest screen = controller.get();
        // With a single alert the count label is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_number).getVisibility());

        // The screen holds a wake lock while it is shown; destroying it must release that lock.
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenOn.isHeld());

        // Close marks the alert list cleared in GlobalData and finishes the screen.
        touch(screen.findViewById(R.id.btn_close), 0, 0);
        assertTrue(GlobalData.isGcmMsgClear());
        assertTrue(screen.isFinishing());
        controller.destroy();
        assertFalse(screenOn.isHeld());
    }

    @Test
    public void alertScreenOpenClearsTheAlertNotificationAndFinishes() throws Exception {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The PushAlertsTest helpers save the options and push a message. That push posts
        // notification id 1 and starts Gcmtest, whose intent is then used to build the screen
        // here.
        PushAlertsTest.saveOptions(PushAlertsTest.options(true, true));
        PushAlertsTest.push("body", PushAlertsTest.result(PushAlertsTest.alert("1", "80"), PushAlertsTest.alert("13", "")));
        assertNotNull(shadowOf(notifications).getNotification(1));
        Gcmtest screen = Robolectric.buildActivity(Gcmtest.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();

        touch(screen.findViewById(R.id.btn_open), 0, 0);
        // Open finishes the screen off the calling thread, so this polls up to 40 times 50 ms,
        // about 2 s.
        for (int i = 0; i < 40 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
        }
        // Opening cancels the notification that raised the screen.
        assertNull(shadowOf(notifications).getNotification(1));
        assertTrue(screen.isFinishing());
        assertTrue(GlobalData.isGcmMsgClear());
    }

    /**
     * The page load is queued rather than immediate, so this sleeps and idles the main looper up
     * to 40 times until the WebView records a URL. If none arrives, the screen is still returned
     * and the caller's URL checks fail.
     */
    private static BonusPointActivity bonusScreen() {
        BonusPointActivity screen = Robolectric.buildActivity(BonusPointActivity.class).setup().get();
        for (int i = 0; i < 40 && shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl() == null; i++) {
            SystemClock.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    /** The device's WebView, the host's part: it keeps whether the page may be inspected remotely. */
    @Implements(WebView.class)
    public static class ShadowInspectableWebView extends ShadowWebView {
        /**
         * Null until the screen calls setWebContentsDebuggingEnabled, so FALSE proves the screen
         * turned inspection off.
         */
        static Boolean inspectable;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            inspectable = enabled;
        }
    }

    @Test
    @Config(shadows = ShadowInspectableWebView.class)
    public void bonusPageLoadsWithItsInterfaceAndDialsTheHotline() throws Exception {
        GlobalData.setCust_IMID("IM7");
        BonusPointActivity screen = bonusScreen();
        assertEquals(Boolean.FALSE, ShadowInspectableWebView.inspectable);
        ShadowWebView webView = shadowOf((WebView) screen.findViewById(R.id.webView1));
        assertEquals("https://www.bonus-portal.example/app/service_bonus.html", webView.getLastLoadedUrl());
        // The screen registers itself under the name "Android", so the page calls getData and
        // callPhone on the activity.
        assertEquals(screen, webView.getJavascriptInterface("Android"));
        // getData embeds the Cust_IMID set in GlobalData just before the screen was built.
        assertEquals("IM7", new JSONObject(screen.getData()).getString("Cust_IMID"));

        screen.callPhone();
        // Idling runs any work callPhone queued on the main thread before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0800555010", call.getDataString());
    }

    @Test
    public void bonusLinksGoToTheDialerTheBrowserOrStayInThePage() {
        BonusPointActivity screen = bonusScreen();
        WebView webView = screen.findViewById(R.id.webView1);
        // The client sends tel: links to the dialer and other hosts to a started activity,
        // returning true. Pages on the bonus host return false and stay in the WebView, with
        // nothing started.
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/news"));
        assertEquals("https://www.example.org/news", shadowOf(screen).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.bonus-portal.example/app/other.html"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void bonusPageAlertsShowDialogsAndMenuOrBackClose() {
        BonusPointActivity screen = bonusScreen();
        WebView webView = screen.findViewById(R.id.webView1);
        boolean[] confirmed = {false};
        // The receiver runs when the result is confirmed, so the flag shows the positive button
        // reached the page.
        JsResult result = new JsResult(done -> confirmed[0] = true);
        assertTrue(shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "", "Redeem?", result));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);

        JsResult alert = new JsResult(done -> { });
        JsResult confirm = new JsResult(done -> { });
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "Redeemed", alert);
        // Cancelling an alert or confirm dialog cancels its JsResult, so the page is never left
        // waiting.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "", "Redeem?", confirm);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(alert).wasCancelled() && shadowOf(confirm).wasCancelled());

        // Both the menu button and the back key finish the bonus screen; a second screen is built
        // because the first is already finishing.
        touch(screen.findViewById(R.id.btn_menu), 0, 0);
        assertTrue(screen.isFinishing());
        BonusPointActivity second = bonusScreen();
        second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(second.isFinishing());
    }

    @Test
    public void bonusSessionCarriesTheSavedLoginAndTheAccount() throws Exception {
        // The saved login has spaces, and the session strips them: "Acme Co" becomes "AcmeCo" and
        // "p w" becomes "pw".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CoName", "Acme Co").putString("Account", "ann").putString("Password", "p w").commit();
        GlobalData.setCust_ID("C1");
        GlobalData.setTeam_ID("T1");
        BonusPointActivity screen = bonusScreen();
        // The session JSON combines the saved login from preferences, the account IDs from
        // GlobalData, a Session_ID and a ListCustCID block.
        JSONObject session = new JSONObject(new SendToJS_BonusPoint(screen, screen).getSession());

        JSONObject login = session.getJSONObject("Login_param");
        assertEquals("AcmeCo", login.getString("CoName"));
        assertEquals("ann", login.getString("Account"));
        assertEquals("pw", login.getString("Password"));
        assertEquals("C1", session.getJSONObject("AccountInfo").getString("Cust_ID"));
        assertEquals("T1", session.getJSONObject("AccountInfo").getString("Team_ID"));
        assertTrue(session.has("Session_ID"));
        assertTrue(session.getJSONObject("ListCustCID").has("GetAllSubCustInfo"));
    }
}

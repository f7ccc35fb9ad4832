/*
 * Drives MyFirebaseMessagingService.onMessageReceived directly with built RemoteMessages, then
 * checks what each push leaves behind: posted notifications, started services and activities,
 * dialogs and GlobalData's alert list. Alert settings reach the push only the way the page saves
 * them, through SendToJS's AbnormalNotification action in saveOptions. Whether MainActivity is
 * resumed, paused or absent changes the outcome, so each test sets that state first. Work posted
 * to the main looper, such as local broadcast delivery, runs only when a test idles the looper
 * before checking dialogs.
 */
package com.belmevex.vn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmevex.vn.activities.BonusPointActivity;
import com.belmevex.vn.activities.Gcmtest;
import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.data.object.UnusualPaperForGcm;
import com.belmevex.vn.service.MyFirebaseMessagingService;
import com.belmevex.vn.service.NotificationSoundService;
import com.belmevex.vn.utils.Constants;
import com.belmevex.vn.utils.OneButtonDialog;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Firebase pushes (Firebase's part done here), the alarm service and the in-app distance warning. */
@RunWith(RobolectricTestRunner.class)
public class PushAlertsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private List<MediaPlayer> players;

    /**
     * GlobalData's statics are reset so each test starts with no options and no alerts; players
     * collects the MediaPlayers that the alarm test later inspects.
     */
    @Before
    public void setUp() {
        GlobalData.setOptions(new JSONObject());
        GlobalData.setUnusualPaperForGcm(new ArrayList<>());
        players = SendToJSTest.givePhoneDecoders(Collections.singletonList(R.raw.alarm_sound));
    }

    /**
     * Arguments are key, value pairs, so their count must be even; push("type", "notification")
     * adds one data entry. The service is only created, never started, before the message is
     * handed to it.
     */
    static void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    /**
     * setup brings MainActivity to resumed, so its broadcast receiver is registered and
     * isActivityVisible is true.
     */
    private static ActivityController<MainActivity> mainInFront() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationTypePostsTheTitleAndBodyThatOpenTheApp() {
        push("type", "notification", "title", "Hello", "body", "World");

        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hello", shadowOf(posted).getContentTitle().toString());
        assertEquals("World", shadowOf(posted).getContentText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void distanceWarningStartsTheAlarmAndWarnsTheAppInFront() {
        mainInFront();
        // With MainActivity resumed, a distance warning both starts the alarm service with
        // START_ACTION and shows the in-app dialog.
        push("type", "distance_warning", "title", "Too far", "content", "Truck 7 left the route");

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Constants.ACTION.START_ACTION, started.getAction());
        assertEquals("Truck 7 left the route", started.getStringExtra("content"));
        // LocalBroadcastManager delivers on the main looper, so the dialog exists only after the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("Too far", text(warning.getWindow().getDecorView(), R.id.one_button_dialog_title));
        assertEquals("Truck 7 left the route", text(warning.getWindow().getDecorView(), R.id.one_button_dialog_content));

        warning.findViewById(R.id.one_button_dialog_btn_ok).performClick();
        assertEquals(Constants.ACTION.STOP_ACTION, shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Builds the command intent that the alarm service reads: an action plus title and content
     * extras.
     */
    private static Intent alarm(String action, String title, String content) {
        return new Intent(RuntimeEnvironment.getApplication(), NotificationSoundService.class).setAction(action)
                .putExtra("title", title).putExtra("content", content);
    }

    @Test
    public void alarmServiceRingsAddsNotificationsOnceAndStopsFromItsNotification() {
        ActivityController<MainActivity> main = mainInFront();
        ServiceController<NotificationSoundService> service = Robolectric.buildService(NotificationSoundService.class,
                alarm(Constants.ACTION.START_ACTION, "Too far", "Truck 7")).create().startCommand(0, 1);

        // The foreground notification shows the content and a Dismiss action; alarm_sound plays
        // looped and the service reports PLAY.
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Truck 7", shadowOf(foreground).getContentText().toString());
        assertEquals("Dismiss", foreground.actions[0].title.toString());
        ShadowMediaPlayer ringing = shadowOf(players.get(0));
        assertEquals(R.raw.alarm_sound, ringing.getSourceResId());
        assertTrue(players.get(0).isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, ringing.getState());
        assertEquals(Constants.STATE_SERVICE.PLAY, NotificationSoundService.getState());

        // A second warning while the alarm rings is sent as ADD_NOTIFICATION_ACTION instead of
        // START_ACTION. That intent and one built directly produce two notifications sharing one
        // channel.
        push("type", "distance_warning", "title", "Too far", "content", "Truck 8");
        Intent add = shadowOf(app).getNextStartedService();
        assertEquals(Constants.ACTION.ADD_NOTIFICATION_ACTION, add.getAction());
        service.withIntent(add).startCommand(0, 2);
        service.withIntent(alarm(Constants.ACTION.ADD_NOTIFICATION_ACTION, "Too far", "Truck 8")).startCommand(0, 3);
        assertEquals(2, shadowOf(notifications).size());
        assertEquals(1, notifications.getNotificationChannels().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The Dismiss action's intent, marked with type "service", clears the notifications, stops
        // the service and ends the player; after idling, the warning dialog is closed too.
        Intent dismiss = shadowOf(foreground.actions[0].actionIntent).getSavedIntent();
        assertEquals("service", dismiss.getStringExtra("type"));
        service.withIntent(dismiss).startCommand(0, 4);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(ShadowMediaPlayer.State.END, ringing.getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        service.destroy();
        assertEquals(Constants.STATE_SERVICE.NOT_INIT, NotificationSoundService.getState());
        // Pausing sets MainActivity's static visibility flag false again and unregisters the
        // receiver.
        main.pause();
    }

    @Test
    public void theAlarmNotificationOpensTheAppOnItsWarningAndCloseAlarmClosesIt() {
        // Opening MainActivity with title and content extras, as the alarm notification does,
        // shows the warning during onCreate.
        Intent opened = new Intent(app, MainActivity.class).putExtra("title", "Too far").putExtra("content", "Truck 7");
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof OneButtonDialog);
        assertTrue(warning.isShowing());

        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(Constants.BROADCAST_RECEIVER_ACTION).putExtra("type", "close_alarm"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(warning.isShowing());
    }

    /**
     * Every listed setting gets the same Ring and Window flags.
     */
    static JSONObject options(boolean ring, boolean window) throws Exception {
        JSONObject options = new JSONObject();
        for (String key : new String[]{"SpeedDefSetting", "StaylongMinSetting", "TemperatureSetting", "Fence_ErrorSetting",
                "ImproperStaySetting", "DrivingTimeSetting", "LostContactSetting", "PowerOffSetting", "FuelPourWithdrawSetting",
                "LostSignalCamera", "LostTemperature", "OpenDoorTime", "LostAccSetting"}) {
            options.put(key, new JSONObject().put("Ring", ring).put("Window", window));
        }
        return options;
    }

    /** The page saves the settings; then the process ends, and Firebase starts a new one for the push. */
    static void saveOptions(JSONObject options) throws Exception {
        ActivityController<MainActivity> main = mainInFront();
        ((SendToJS) shadowOf(main.get().mWebview).getJavascriptInterface("Android")).listenAction(
                new JSONObject().put("action", "AbnormalNotification").put("data", options).toString());
        // Destroying the activity and clearing GlobalData's Options leaves no in-memory settings
        // from the page behind for the push.
        main.pause().stop().destroy();
        GlobalData.setOptions(new JSONObject());
    }

    /**
     * One alert record: the status code and info vary, while the other fields are fixed.
     */
    static JSONObject alert(String status, String info) throws Exception {
        return new JSONObject().put("Car_Status", status).put("Car_StatusInfo", info).put("Car_Driver", "Binh")
                .put("Car_Number", "51A-123").put("Log_DTime", "2026-12-18 10:15:00").put("Car_Unicode", "U1");
    }

    /**
     * The alerts travel as a JSON array serialized into the string field "result":
     * result(alert("1", "80")) gives {"result":"[{…}]"}, which is JSON inside a string inside
     * JSON.
     */
    static String result(JSONObject... alerts) throws Exception {
        return new JSONObject().put("result", new JSONArray(alerts).toString()).toString();
    }

    @Test
    public void anAbnormalAlertRingsItsSoundAndOpensTheAlertScreen() throws Exception {
        saveOptions(options(true, true));
        // MainActivity is paused, so it is not in front when the push arrives.
        mainInFront().pause();
        push("body", result(alert("1", "80")), "sound", "over_speed.wav");

        UnusualPaperForGcm speeding = GlobalData.getUnusualPaperForGcm().get(0);
        assertEquals("Over speed", speeding.getTitle());
        assertEquals("Speed:80", speeding.getNumber());
        assertEquals("Binh, 51A-123", speeding.getDriver());
        Notification posted = shadowOf(notifications).getNotification(1);
        // The sound name "over_speed.wav" yields the android.resource URI of the raw sound named
        // over_speed.
        assertEquals(Uri.parse("android.resource://com.belmevex.vn/" + R.raw.over_speed), posted.sound);
        View custom = posted.contentView.apply(app, new FrameLayout(app));
        assertEquals("Abnormal alert", text(custom, R.id.title));
        // The counter shows the number of alerts in the push, here one.
        assertEquals("1", text(custom, R.id.Buttonnumber));
        assertEquals("Over speed Binh, 51A-123 10:15:00\n", text(custom, R.id.text));
        assertEquals(Gcmtest.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alertsThatDoNotRingOrOpenPostNothingAndStayInTheApp() throws Exception {
        // Ring is off, Window is on, and MainActivity is in front. The alert is still stored, with
        // idle time defaulting to 30s, but nothing is posted or opened.
        saveOptions(options(false, true));
        mainInFront();
        push("body", result(alert("2", "")));

        assertEquals("Idle time:30s", GlobalData.getUnusualPaperForGcm().get(0).getNumber());
        assertNull(shadowOf(notifications).getNotification(1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eachStatusGetsItsTitleAndText() throws Exception {
        saveOptions(options(true, true));
        // Five alerts arrive in one push with no MainActivity. A fence alert with FenceType 4 gets
        // the title "Trailer disconnected" instead of the usual fence title, and the improper-stay
        // info "a,b" is split into lines.
        push("body", result(alert("3", "{20,21,5,7}").put("TempKeepTime", "10m"),
                alert("4", "Depot").put("FenceType", 4), alert("5", "a,b"), alert("10", "30L"), alert("19", "x")));

        List<UnusualPaperForGcm> alerts = GlobalData.getUnusualPaperForGcm();
        assertEquals("Abnormal temperature", alerts.get(0).getTitle());
        assertEquals("Cumulative time:10m,Temp:20\u00b0C,Temp:21\u00b0C,Temp:5\u00b0C,Temp:7", alerts.get(0).getNumber());
        assertEquals("Trailer disconnected", alerts.get(1).getTitle());
        assertEquals("Improper stay", alerts.get(2).getTitle());
        assertEquals("a\nb", alerts.get(2).getNumber());
        assertEquals("Fuel added", alerts.get(3).getTitle());
        assertEquals("ACC signal lost", alerts.get(4).getTitle());
        // The one notification counts all five alerts.
        View custom = shadowOf(notifications).getNotification(1).contentView.apply(app, new FrameLayout(app));
        assertEquals("Trailer disconnected", text(custom, R.id.title));
        assertEquals("5", text(custom, R.id.Buttonnumber));
    }

    @Test
    public void plainTextPostsABigTextNotificationThatOpensTheBonusScreen() {
        // A push with only a message key and no type posts a big-text notification whose intent
        // opens BonusPointActivity, which stays open when launched.
        push("message", "Double points this week");

        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Double points this week", shadowOf(posted).getBigText().toString());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(BonusPointActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(BonusPointActivity.class, open).setup().get().isFinishing());
    }
}

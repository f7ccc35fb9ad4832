/*
 * Drives the page-facing SendToJS bridge that MainActivity registers on its WebView as "Android",
 * checking each action's visible effect under Robolectric. launch builds the activity, keeps it in
 * the shared activity field, and returns the registered bridge. The helpers lastScript and
 * lastStartedForResult read that field, so launch must run first. action builds the JSON string
 * that listenAction parses, and replies to the page arrive as javascript: URLs loaded into the
 * WebView, read back by lastScript. Effects are checked through GlobalData, preferences, started
 * intents, dialogs, toasts, notifications, media players and files under external storage. Actions
 * that work on background threads are awaited by polling with short sleeps.
 */
package com.belmevex.vn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.robolectric.RuntimeEnvironment;

import com.belmevex.vn.data.LanguageManager;
import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.service.MyFirebaseMessagingService;
import com.belmevex.vn.utils.EupWebChromeClient;
import com.belmevex.vn.utils.MyLocationManager;
import com.belmevex.vn.utils.OneButtonDialog;
import com.belmevex.vn.utils.RtmpAudio;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Tasks;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The page's actions through the SendToJS interface that MainActivity adds to its WebView. */
@RunWith(RobolectricTestRunner.class)
public class SendToJSTest {
    /**
     * Null until launch; every helper that inspects intents, scripts or permissions reads it.
     */
    private MainActivity activity;

    private SendToJS launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge object the activity added under "Android", the same one the page would call.
        return (SendToJS) shadowOf(activity.mWebview).getJavascriptInterface("Android");
    }

    /**
     * A JSON object with an "action" key naming the handler and a "data" key carrying its
     * argument, which may be a string, boolean or nested object.
     */
    private static String action(String name, Object data) throws Exception {
        return new JSONObject().put("action", name).put("data", data).toString();
    }

    private String lastScript() {
        // Replies may be posted to the main looper, so it is idled before the last loaded URL is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.mWebview).getLastLoadedUrl();
    }

    @Test
    public void getDataGivesPhoneTypeTokenDeviceIdAndVersion() throws Exception {
        // The secure ANDROID_ID is what getData reports as IMEI.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-42");
        // The messaging service stores the new token where getData later reads it, so the service
        // must receive it before the bridge is asked.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");

        JSONObject data = new JSONObject(launch().getData());

        assertEquals("Android", data.getString("PhoneType"));
        assertEquals("token-1", data.getString("Token"));
        assertEquals("device-42", data.getString("IMEI"));
        assertEquals("55", data.getString("Version"));
    }

    @Test
    public void loginKeepsTheUserForTheOtherScreens() throws Exception {
        launch().listenAction(action("login", new JSONObject().put("Team_ID", "T1").put("Cust_ID", "C1")
                .put("Cust_IMID", "IM1").put("Cust_Name", "Acme").put("Web_Version", "3")));

        assertEquals("T1", GlobalData.getTeam_ID());
        assertEquals("C1", GlobalData.getCust_ID());
        assertEquals("IM1", GlobalData.getCust_IMID());
        assertEquals("Acme", GlobalData.getCust_Name());
        // Login also writes at least one log line under the Crashlytics tag.
        assertFalse(ShadowLog.getLogsForTag("Crashlytics").isEmpty());
    }

    @Test
    public void abnormalNotificationSettingsAreKeptAndSavedForThePushService() throws Exception {
        JSONObject options = new JSONObject().put("SpeedDefSetting", new JSONObject().put("Ring", true).put("Window", false));
        launch().listenAction(action("AbnormalNotification", options));

        // The options object is kept in GlobalData and saved as its JSON text under the "Options"
        // preference, where the push service can read it.
        assertEquals(options.toString(), GlobalData.getOptions().toString());
        assertEquals(options.toString(), PreferenceManager.getDefaultSharedPreferences(activity).getString("Options", ""));
    }

    @Test
    public void carStatusOpensGoogleMapsDirectionsOrSearch() throws Exception {
        SendToJS page = launch();
        // GISX is longitude and GISY latitude, and Maps takes latitude first. So LogStart (106.1,
        // 10.1) becomes origin 10.1,106.1, and waypoints (1,2) and (3,4) become "2,1|4,3" in the
        // given order.
        JSONObject trip = new JSONObject().put("LogStart_GISX", 106.1).put("LogStart_GISY", 10.1)
                .put("Log_GISX", 106.2).put("Log_GISY", 10.2)
                .put("waypoints", new org.json.JSONArray()
                        .put(new JSONObject().put("GISX", 1).put("GISY", 2))
                        .put(new JSONObject().put("GISX", 3).put("GISY", 4)));
        page.listenAction(action("CarStatus", trip));
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=10.1,106.1&destination=10.2,106.2"
                + "&travelmode=driving&waypoints=2,1|4,3", directions.getData().toString());

        // With isDirection false, only the Log_ point is used, as a search query instead of
        // directions.
        page.listenAction(action("CarStatus", new JSONObject().put("Log_GISX", 106.2).put("Log_GISY", 10.2).put("isDirection", false)));
        assertEquals("https://www.google.com/maps/search/?api=1&query=10.2,106.2",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void currentLocationAsksPermissionReportsGpsOffThenAsksPlayServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager gps = app.getSystemService(LocationManager.class);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SendToJS page = launch();

        page.listenAction(action("GetCurrentLocation", true));
        // Without the location permission, the bridge first asks for it with request code 1000.
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the permission is granted with GPS off, the page gets zero coordinates and a
        // message instead of a fix.
        assertEquals("javascript:getCurrentLocationResult(0.0,0.0,\"Please turn on GPS\");", lastScript());

        page.listenAction(action("GetCurrentLocation", true));
        // A second request with GPS still off opens the location settings for result code 1001.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, lastStartedForResult(1001).getAction());

        // Past the app's own manifest check, Play services answers; it is missing here, as on a phone without it.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page.listenAction(action("GetCurrentLocation", true));
        // With GPS on, the request reaches Play services off the main thread; this polls up to 100
        // times 50 ms for its error log.
        for (int tries = 0; tries < 100 && ShadowLog.getLogsForTag("GoogleApiManager").isEmpty(); tries++) {
            Thread.sleep(50);
        }
        assertTrue(ShadowLog.getLogsForTag("GoogleApiManager").get(0).msg.contains("SERVICE_INVALID"));

        // A phone whose Play services answers without a fix.
        Object locations = field(MainActivity.class, "myLocationManager").get(activity);
        // The proxy answers getCurrentLocation with a completed task whose location is null, and
        // every other method with null.
        field(MyLocationManager.class, "mFusedLocationClient").set(locations, Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{FusedLocationProviderClient.class},
                (proxy, method, args) -> method.getName().equals("getCurrentLocation") ? Tasks.forResult(null) : null));
        page.listenAction(action("GetCurrentLocation", true));
        assertEquals("javascript:getCurrentLocationResult(0.0,0.0,\"locationResult is null\");", lastScript());
    }

    /**
     * getDeclaredField sees only fields declared on owner itself, not inherited ones.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Drains every start-for-result queued so far and keeps the last one, so earlier starts are
     * skipped. At least one must have been started, or reading its request code fails.
     */
    private Intent lastStartedForResult(int requestCode) {
        ShadowActivity.IntentForResult started = null;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            started = next;
        }
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    @Test
    public void updateLanguageSwitchesKnownLanguagesOnly() throws Exception {
        SendToJS page = launch();
        page.listenAction(action("update_language", "VN"));
        // Switching to VN changes what LanguageManager returns for the same key.
        assertEquals("B\u0103ng chuy\u1ec1n video", LanguageManager.get("SliderVideos"));

        // An unknown code leaves the current language as it was.
        page.listenAction(action("update_language", "XX"));
        assertEquals(LanguageManager.LanguageType.VN, LanguageManager.getCurrentLanguage());

        page.listenAction(action("update_language", "ENU"));
        assertEquals("Camera video cycling", LanguageManager.get("SliderVideos"));
    }

    @Test
    public void playsoundPlaysTheAlarmSoundOfEachType() throws Exception {
        // Insertion order is kept, so each loop pass plays one type and the newest player belongs
        // to it.
        Map<String, Integer> sounds = new LinkedHashMap<>();
        sounds.put("2", R.raw.turn_off_too_long);
        sounds.put("4", R.raw.over_speed);
        sounds.put("5", R.raw.lost_contact);
        sounds.put("10", R.raw.stay_long);
        sounds.put("12", R.raw.ab_temperature);
        sounds.put("13", R.raw.ab_fence);
        sounds.put("16", R.raw.unusual_stay);
        sounds.put("18", R.raw.ab_power_off);
        sounds.put("20", R.raw._thief);
        // Decoders must be registered before launch, and the returned list fills as the app
        // creates players.
        List<MediaPlayer> players = givePhoneDecoders(sounds.values());
        SendToJS page = launch();

        for (Map.Entry<String, Integer> sound : sounds.entrySet()) {
            page.listenAction(action("playsound", sound.getKey()));
            // The list's last element is the player made for the sound just requested.
            ShadowMediaPlayer player = shadowOf(players.get(players.size() - 1));
            assertEquals((int) sound.getValue(), player.getSourceResId());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        }
    }

    /** What a phone's decoder knows of the raw sounds; returns the players as they are made. */
    static List<MediaPlayer> givePhoneDecoders(Iterable<Integer> rawIds) {
        for (int id : rawIds) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(
                    "android.resource://com.belmevex.vn/" + id)), new ShadowMediaPlayer.MediaInfo(200, 0));
        }
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    @Test
    public void aNewerVersionForThisProviderAsksToUpgrade() throws Exception {
        SendToJS page = launch();
        // Provider 5 with a Version above 5 prompts. UpdateType 1 makes the dialog non-cancelable,
        // and OK opens the store page of the given AppID.
        page.listenAction(action("version", versions(new JSONObject().put("Provider", 5).put("Version", 6)
                .put("UpdateType", 1).put("AppID", "com.example.fleet"))));
        OneButtonDialog forced = (OneButtonDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(forced).isCancelable());
        forced.findViewById(R.id.one_button_dialog_btn_ok).performClick();
        assertEquals("market://details?id=com.example.fleet", shadowOf(activity).getNextStartedActivity().getDataString());

        // UpdateType 0 gives a cancelable dialog, and without an AppID the store page is the app's
        // own package.
        page.listenAction(action("version", versions(new JSONObject().put("Provider", 5).put("Version", 6).put("UpdateType", 0))));
        Dialog optional = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(optional).isCancelable());
        optional.findViewById(R.id.one_button_dialog_btn_ok).performClick();
        assertEquals("market://details?id=com.belmevex.vn", shadowOf(activity).getNextStartedActivity().getDataString());

        // A MinVersion of 6 forces the non-cancelable dialog even with UpdateType 0.
        page.listenAction(action("version", versions(new JSONObject().put("Provider", 5).put("Version", 7)
                .put("UpdateType", 0).put("MinVersion", 6))));
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }

    @Test
    public void otherProvidersAndOlderVersionsShowNothing() throws Exception {
        SendToJS page = launch();
        // Another provider, or Version 5 for provider 5, shows no dialog at all.
        page.listenAction(action("version", versions(new JSONObject().put("Provider", 1).put("Version", 9).put("UpdateType", 1))));
        page.listenAction(action("version", versions(new JSONObject().put("Provider", 5).put("Version", 5).put("UpdateType", 1))));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Wraps one entry into the App_Version array that the version action reads.
     */
    private static JSONObject versions(JSONObject entry) throws Exception {
        return new JSONObject().put("App_Version", new org.json.JSONArray().put(entry));
    }

    /** The phone's media provider, the host's part: entries backed by files under external storage, as on a phone. */
    public static class MediaProviderStandIn extends ContentProvider {
        private final List<File> files = new ArrayList<>();
        /**
         * The last descriptor handed out, kept so a caller can check afterwards that it was
         * closed.
         */
        ParcelFileDescriptor opened;

        private File file(Uri uri) {
            return files.get((int) ContentUris.parseId(uri));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // mkdirs creates the directory on first insert and leaves an existing one as it is.
            File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            dir.mkdirs();
            files.add(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return ContentUris.withAppendedId(uri, files.size() - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return opened = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // The single DATA column gives the absolute path of the backing file.
            cursor.addRow(new Object[]{file(uri).getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void downloadFileWaitsForStorageGrantThenSavesIntoDownloads() throws Exception {
        // Registered under the MediaStore authority, so the app's MediaStore inserts and opens
        // land here.
        MediaProviderStandIn media = Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
        byte[] image = {1, 2, 3, 4};
        SendToJS page = launch();

        // The data URL prefix is stripped before decoding, and the four bytes must come back
        // unchanged.
        page.listenAction(action("DownloadFile", new JSONObject().put("fileName", "dir/my photo.png").put("type", "png")
                .put("base64Data", "data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP))));
        // Without the storage permission, the bridge asks with code 104 and writes nothing until
        // the result arrives.
        assertEquals(104, shadowOf(activity).getLastRequestedPermission().requestCode);
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        assertFalse(downloads.exists() && downloads.list().length > 0);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(104, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        File[] saved = downloads.listFiles();
        assertEquals(1, saved.length);
        // The saved name gets a numeric prefix and an underscore, drops the "dir/" part and turns
        // the space into an underscore.
        assertTrue(saved[0].getName().matches("\\d+_my_photo\\.png"));
        assertArrayEquals(image, Files.readAllBytes(saved[0].toPath()));
        // The descriptor the app opened must be closed once the bytes are written.
        assertFalse(media.opened.getFileDescriptor().valid());
        assertEquals("File downloaded " + saved[0].getName() + "!", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Notification 1's content intent views the file through the app's FileProvider URI, typed
        // as image/png from the "png" type.
        Intent open = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://com.belmevex.vn.provider/external_files/Download/" + saved[0].getName(), open.getDataString());
        assertEquals("image/png", open.getType());
    }

    @Test
    public void downloadVideoSavesIntoCameraAndTheMediaStore() throws Exception {
        // Only the last byte is nonzero, so a truncated file would fail the byte comparison.
        byte[] video = new byte[5000];
        video[4999] = 7;
        // Port 0 lets the system pick a free port, which the URL below reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, video.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(video);
            }
        });
        server.start();
        try {
            launch().listenAction(action("DownloadVideo", new JSONObject().put("successMsg", "Saved")
                    .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4")));
            File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
            // The download runs off the main thread; the MediaStore insert is its last visible
            // step, so the test waits for it for up to about 5 s.
            for (int i = 0; i < 100 && inserts.isEmpty(); i++) {
                Thread.sleep(50);
            }
            // Idling then delivers the success toast that the download thread posted.
            shadowOf(Looper.getMainLooper()).idle();
            File[] saved = camera.listFiles();
            assertEquals(1, saved.length);
            assertTrue(saved[0].getName().matches("Video_\\d+\\.mp4"));
            assertArrayEquals(video, Files.readAllBytes(saved[0].toPath()));
            assertEquals("Saved", ShadowToast.getTextOfLatestToast());
            assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
            assertEquals(saved[0].getAbsolutePath(), inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadVideoErrorsAreShownAndNoPartOfTheFileStays() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A zero length makes the server send a chunked body. Stopping the server mid-body ends
        // the stream without its final chunk, which the client reports as premature EOF.
        server.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[5000]);
            exchange.getResponseBody().flush();
            server.stop(0);
        });
        server.start();
        SendToJS page = launch();
        page.listenAction(action("DownloadVideo", new JSONObject().put("successMsg", "Saved")
                .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4")));
        assertEquals("java.io.IOException: Premature EOF", awaitToast());
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // On failure the partly written file is deleted, so the Camera directory ends up empty.
        assertEquals(0, camera.list().length);

        ShadowToast.reset();
        // A string that is not a URL fails before any connection, and the exception's text is
        // shown as the toast.
        page.listenAction(action("DownloadVideo", new JSONObject().put("url", "not a url")));
        assertTrue(awaitToast().startsWith("java.net.MalformedURLException"));
    }

    /** Waits for the download thread's toast to reach the main thread. */
    private static String awaitToast() throws InterruptedException {
        // Polls up to 100 times 50 ms, idling the main looper each time so posted toasts get
        // shown.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void playAudioStreamingBuildsThePlayerForTheUrlAndReleasesIt() throws Exception {
        SendToJS page = launch();
        // player is a static field, so it is read with a null receiver.
        Field field = field(RtmpAudio.class, "player");

        page.listenAction(action("PlayAudioStreaming", new JSONObject().put("url", "rtmp://127.0.0.1/live/1").put("isPlay", true)));
        SimpleExoPlayer player = (SimpleExoPlayer) field.get(null);
        assertNotNull(player);
        assertEquals(Uri.parse("rtmp://127.0.0.1/live/1"), player.getCurrentMediaItem().playbackProperties.uri);

        page.listenAction(action("PlayAudioStreaming", new JSONObject().put("url", "rtmp://127.0.0.1/live/1").put("isPlay", false)));
        // Stopping releases the player and clears the static field.
        assertNull(field.get(null));
    }

    @Test
    public void exitAppClosesTheAppAndUrlChangesAreLogged() throws Exception {
        SendToJS page = launch();
        page.onUrlChange("https://www.fleet-portal.example/app/#/map");
        // URL changes are logged under the "hydrated" tag with the prefix "onUrlChange".
        assertEquals("onUrlChangehttps://www.fleet-portal.example/app/#/map", ShadowLog.getLogsForTag("hydrated").get(0).msg);

        page.listenAction(new JSONObject().put("action", "exitApp").toString());
        assertTrue(activity.isFinishing());
    }

    /** The device's WebView, the host's part: it reads the chosen file from the chooser's result. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Returns the picked URI as a one-element array when the result is OK and carries
            // data, otherwise null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void aChosenFileReachesThePage() {
        launch();
        WebChromeClient chrome = shadowOf(activity.mWebview).getWebChromeClient();
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> pageCallback = uris -> received[0] = uris;
        chrome.onShowFileChooser(activity.mWebview, pageCallback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        // Peeking keeps the chooser intent for receiveResult, and the following get consumes the
        // same entry to check its request code.
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(EupWebChromeClient.REQUEST_SELECT_FILE, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Delivering the result to the activity passes it on to the chrome client, which hands the
        // parsed URIs to the page's callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
    }
}

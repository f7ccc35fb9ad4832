/*
 * Hosts the web app in a WebView and serves as the native end of its JavaScript bridge: the page
 * calls in through SendToJS, registered as "Android", and answers go back as scripts run by
 * callPage on the UI thread. Distance warnings arrive from intent extras or, only while the
 * activity is resumed, from local broadcasts, and both paths end in one non-cancelable dialog. The
 * slider video overlay borrows the WebView and returns it to mainLayout when it closes.
 */
package com.belmevex.vn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmevex.vn.activities.playerView.PlayerViewMain;
import com.belmevex.vn.activities.slidervideo.MyVideoPlayer;
import com.belmevex.vn.activities.slidervideo.SliderVideoView;
import com.belmevex.vn.activities.slidervideo.SliderVideoViewListener;
import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.service.NotificationSoundService;
import com.belmevex.vn.utils.Constants;
import com.belmevex.vn.utils.EupUtils;
import com.belmevex.vn.utils.EupWebChromeClient;
import com.belmevex.vn.utils.FileUtils;
import com.belmevex.vn.utils.MyLocationManager;
import com.belmevex.vn.utils.OneButtonDialog;
import com.belmevex.vn.utils.PermissionUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements SliderVideoViewListener {
    private static final String APP_URL = "https://www.fleet-portal.example/app/index.html";
    /**
     * Static so other components can read it through isActivityVisible; it is true from onResume
     * to onPause and is shared by all instances.
     */
    private static boolean activityVisible = false;

    public WebView mWebview;
    public PlayerViewMain playerViewMain;
    private ViewGroup mainLayout;
    /**
     * Saved in onCreate so the WebView can be re-added with its original layout after the slider
     * overlay gives it back.
     */
    private ViewGroup.LayoutParams webviewLayoutParams;
    private EupWebChromeClient eupWebChromeClient;
    private MyLocationManager myLocationManager;
    private SliderVideoView sliderVideoView;
    private OneButtonDialog warningDialog;

    /**
     * "distance_warning" shows the dialog with the broadcast's title and content, "close_alarm"
     * dismisses the open one, and other types, including a missing one, are ignored.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            if ("distance_warning".equals(type)) {
                showDistanceWarning(intent.getStringExtra("title"), intent.getStringExtra("content"));
            } else if ("close_alarm".equals(type) && warningDialog != null) {
                warningDialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the page is loaded, so EupUtils.PROVIDER_ID and VERSION are set before any
        // page script runs.
        setProvider();
        // The value stored as the IMEI is Settings.Secure.ANDROID_ID, not a hardware identifier.
        GlobalData.setIMEI(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        setContentView(R.layout.activity_main);
        mainLayout = findViewById(R.id.main_layout);
        mWebview = findViewById(R.id.webview);
        webviewLayoutParams = mWebview.getLayoutParams();
        WebSettings settings = mWebview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        eupWebChromeClient = new EupWebChromeClient(this);
        mWebview.setWebChromeClient(eupWebChromeClient.getWebChromeClient());
        // A plain WebViewClient keeps pages the WebView navigates to inside it instead of opening
        // a browser app.
        mWebview.setWebViewClient(new WebViewClient());
        mWebview.addJavascriptInterface(new SendToJS(this, this), "Android");
        mWebview.loadUrl(APP_URL);

        playerViewMain = new PlayerViewMain(this);
        playerViewMain.initPlayerView();

        showWarningFromNotification(getIntent());
    }

    /** EupUtils.PROVIDER_ID and VERSION for the build's flavor. */
    private void setProvider() {
        // The arrays are parallel: if BuildConfig.FLAVOR equals names[2] ignoring case,
        // PROVIDER_ID becomes ids[2] and VERSION becomes versions[2]. With no match both keep
        // their previous values, and the loop does not stop at a match, so a later equal name
        // would win.
        String[] names = {Constants.PROVIDER_VN_NAME, Constants.PROVIDER_MY_NAME, Constants.PROVIDER_TH_NAME,
                Constants.PROVIDER_TW_NAME, Constants.PROVIDER_vnTW_NAME, Constants.PROVIDER_ID_NAME};
        int[] ids = {Constants.PROVIDER_VN_ID, Constants.PROVIDER_MY_ID, Constants.PROVIDER_TH_ID,
                Constants.PROVIDER_TW_ID, Constants.PROVIDER_vnTW_ID, Constants.PROVIDER_ID_ID};
        int[] versions = {Constants.APP_VN_VERSION, Constants.APP_MY_VERSION, Constants.APP_TH_VERSION,
                Constants.APP_TW_VERSION, Constants.APP_vnTW_VERSION, Constants.APP_ID_VERSION};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(BuildConfig.FLAVOR)) {
                EupUtils.PROVIDER_ID = ids[i];
                EupUtils.VERSION = versions[i];
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showWarningFromNotification(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        // Registered only while resumed, so broadcasts sent while this screen is paused never
        // reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter(Constants.BROADCAST_RECEIVER_ACTION));
    }

    @Override
    protected void onPause() {
        activityVisible = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /** The alarm notification opens this screen with its title and content. */
    private void showWarningFromNotification(Intent intent) {
        // Only the content extra triggers the warning, so a launch without it shows nothing; a
        // missing title reaches the dialog as null.
        if (intent != null && intent.hasExtra("content")) {
            showDistanceWarning(intent.getStringExtra("title"), intent.getStringExtra("content"));
        }
    }

    private void showDistanceWarning(String title, String content) {
        // Dismissed first so that repeated warnings replace each other rather than stack.
        if (warningDialog != null) {
            warningDialog.dismiss();
        }
        warningDialog = new OneButtonDialog(this, title, content);
        warningDialog.setCancelable(false);
        warningDialog.setClickListener(() -> startService(
                new Intent(this, NotificationSoundService.class).setAction(Constants.ACTION.STOP_ACTION)));
        warningDialog.show();
    }

    /** Calls a function of the page; the page calls SendToJS off the UI thread. */
    private void callPage(String script) {
        // A javascript: URL runs its text in the current page, so script must already be valid
        // JavaScript with any string arguments quoted, as getCurrentLocation does.
        runOnUiThread(() -> mWebview.loadUrl("javascript:" + script));
    }

    public void saveSetting(String options) {
        // Stores the string unparsed under "Options" in the default shared preferences; apply()
        // returns before the write reaches disk.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("Options", options).apply();
    }

    public void logUserCrashlytics() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(GlobalData.getCust_IMID());
        crashlytics.setCustomKey("Cust_ID", GlobalData.getCust_ID());
        crashlytics.setCustomKey("Cust_Name", GlobalData.getCust_Name());
        crashlytics.setCustomKey("Team_ID", GlobalData.getTeam_ID());
    }

    public void showRequireUpgradeApp(boolean isForce, String appId) {
        runOnUiThread(() -> {
            OneButtonDialog dialog = new OneButtonDialog(this, getString(R.string.upgrade_title),
                    getString(isForce ? R.string.upgrade_required : R.string.upgrade_optional));
            dialog.setCancelable(!isForce);
            // An empty appId opens this app's own store page.
            String id = appId.isEmpty() ? getPackageName() : appId;
            dialog.setClickListener(() -> startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id))));
            dialog.show();
        });
    }

    public void getCurrentLocation(boolean isSafe) {
        runOnUiThread(() -> {
            // Created on first use and reused; the two result callbacks at the end forward to it
            // only once it exists.
            if (myLocationManager == null) {
                myLocationManager = new MyLocationManager(this);
            }
            // Coordinates are concatenated unquoted, so they reach getCurrentLocationResult as
            // JavaScript numbers. JSONObject.quote wraps and escapes the error text so that it
            // cannot break the script.
            myLocationManager.requestLocation(isSafe, (latitude, longitude, error) ->
                    callPage("getCurrentLocationResult(" + latitude + "," + longitude + "," + JSONObject.quote(error) + ");"));
        });
    }

    /**
     * Each call builds a new full-screen overlay above the content and replaces the previous
     * sliderVideoView reference; setMapView hands it the WebView.
     */
    public void addSliderVideoView() {
        runOnUiThread(() -> {
            sliderVideoView = new SliderVideoView(this);
            sliderVideoView.setOnEventListener(this);
            addContentView(sliderVideoView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            sliderVideoView.setMapView(mWebview);
        });
    }

    /**
     * This method and the next two require the overlay to be open: sliderVideoView is null before
     * addSliderVideoView and after onSliderVideoViewClose.
     */
    public void updateSliderVideoRealTime(JSONArray channels) {
        runOnUiThread(() -> sliderVideoView.updateSliderVideoRealTime(channels));
    }

    public void updateCarStatus(JSONObject data) {
        runOnUiThread(() -> sliderVideoView.updateCarStatus(data));
    }

    public void onPlayerControlPlay() {
        runOnUiThread(() -> sliderVideoView.startPlayerControl());
    }

    @Override
    public void onSliderVideoViewClose() {
        // Playback is paused and every player stopped before the overlay is removed.
        // removeViewMapView must come before mainLayout.addView, which requires the WebView to
        // have no parent.
        runOnUiThread(() -> {
            sliderVideoView.onPlayerControlPause();
            for (MyVideoPlayer player : sliderVideoView.getPlayers()) {
                player.stop();
            }
            sliderVideoView.removeViewMapView();
            ((ViewGroup) sliderVideoView.getParent()).removeView(sliderVideoView);
            sliderVideoView = null;
            // Put back as the first child, with the saved params, before the page is told that the
            // slider closed.
            mainLayout.addView(mWebview, 0, webviewLayoutParams);
            callPage("slider_videos_eup.closeNativeSliderVideo();");
        });
    }

    @Override
    public void onPlayerControlMaxTimeReached() {
        callPage("slider_videos_eup.nextNativeSliderVideo();");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        eupWebChromeClient.onActivityResult(requestCode, resultCode, data);
        if (myLocationManager != null) {
            myLocationManager.onActivityResult(requestCode, resultCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (myLocationManager != null) {
            myLocationManager.onRequestPermissionsResult(requestCode, grantResults);
        }
        // Only the first result is checked; the length test covers the empty array Android
        // delivers when a permission request is interrupted.
        if (requestCode == PermissionUtils.REQUEST_WRITE_EXTERNAL_STORAGE_CODE
                && grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            FileUtils.reConvertBase64StringToFileAndStore(this);
        }
    }
}

/*
 * Tests that drive the activity the way the web page does: each test builds a fresh activity,
 * sends JSON {action, data} messages through the object the web view registered as "Android",
 * idles the main looper, and then checks views, drawable resources, player media items and the
 * last URL loaded into the web view, which is how the native side answers the page. The first
 * group covers the monitor overlay (PlayerViewMain) and the second covers the slider screen
 * (SliderVideoView). The slider's seek bar moves on a timer that the main looper does not step, so
 * those tests poll with bounded sleeps.
 */
package com.belmevex.vn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belmevex.vn.activities.playerView.PlayerViewMain;
import com.belmevex.vn.activities.slidervideo.MyVideoPlayer;
import com.belmevex.vn.activities.slidervideo.SliderVideoView;
import com.belmevex.vn.data.LanguageManager;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The native monitor overlay and the slider video screen, driven by the page's calls. */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {
    /**
     * Both fields are set only by launch, so every helper below needs launch to have run first in
     * the same test.
     */
    private MainActivity activity;
    private SendToJS page;

    /**
     * setup() takes the activity through create, start and resume. getJavascriptInterface returns
     * the object added to the web view under the name "Android", which the tests use as the page's
     * entry point.
     */
    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (SendToJS) shadowOf(activity.mWebview).getJavascriptInterface("Android");
    }

    /**
     * A null data leaves the "data" key out entirely, so call("slider_video_open", null) sends
     * {"action":"slider_video_open"}. Idling the main looper afterwards runs whatever listenAction
     * posted, so the assertions see its effects.
     */
    private void call(String action, Object data) throws Exception {
        JSONObject message = new JSONObject().put("action", action);
        page.listenAction((data == null ? message : message.put("data", data)).toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the resource id the drawable was inflated from, so backgrounds and icons can be
     * compared with R.drawable constants.
     */
    private static int drawableOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Reads the URI of the media item currently set on the view's player, which is what that view
     * is playing.
     */
    private static Uri playing(PlayerView view) {
        return view.getPlayer().getCurrentMediaItem().playbackProperties.uri;
    }

    /**
     * Channels are numbered from 1, so channels(8) holds ch1 at index 0 through ch8 at index 7.
     */
    private static JSONArray channels(int count) throws Exception {
        JSONArray channels = new JSONArray();
        for (int i = 1; i <= count; i++) {
            channels.put(new JSONObject().put("rtsp_uri", "rtsp://127.0.0.1/ch" + i));
        }
        return channels;
    }

    // monitor_video_realtime

    /** The page opens the monitor on a device of 8 online channels, with the given ones enabled. */
    private void openMonitor(String enabledChannels) throws Exception {
        launch();
        // The top-level "channels" array holds the enabled channel numbers, while "data.channel"
        // lists the device's 8 stream URLs and "soundUrl" gives the separate RTMP audio stream.
        call("monitor_video_realtime", new JSONObject().put("isFirstTime", true).put("channels", new JSONArray(enabledChannels))
                .put("soundUrl", new JSONObject().put("rtmp_uri", "rtmp://127.0.0.1/sound"))
                .put("data", new JSONObject().put("IsOnline", true).put("channel", channels(8))));
    }

    @Test
    public void monitorShowsTheOverlayWithItsChannelsAndPlaysThem() throws Exception {
        openMonitor("[1,2,3]");
        PlayerViewMain monitor = activity.playerViewMain;
        assertEquals(View.VISIBLE, monitor.playerViewMain.getVisibility());
        // The URLs are split into two arrays: channels 1–4 go into strUrl_1_4, and channels 5–8 go
        // into strUrl_5_8 at indices 0–3, with the sound URL at index 4.
        assertEquals("rtsp://127.0.0.1/ch1", monitor.strUrl_1_4[0]);
        assertEquals("rtsp://127.0.0.1/ch8", monitor.strUrl_5_8[3]);
        assertEquals("rtmp://127.0.0.1/sound", monitor.strUrl_5_8[4]);
        // With channels [1,2,3], only buttons 1–3 and 9 should be enabled with the transparent
        // border. For example, button4 (channel 4 is off) and button10 (no channel 5–8 is on) get
        // the disabled background.
        for (int i = 1; i <= 10; i++) {
            View button = activity.findViewById(activity.getResources().getIdentifier("button" + i, "id", activity.getPackageName()));
            boolean enabled = i <= 3 || i == 9;
            assertEquals("button" + i, enabled, button.isEnabled());
            assertEquals(enabled ? R.drawable.border_background_trans : R.drawable.border_background_disable, drawableOf(button.getBackground()));
        }

        // Tapping a single channel shows the progress bar, marks the button pressed and makes it
        // unclickable, and shows the ll_3gdvr1_1 layout with pv_2 alone playing ch2.
        View button2 = activity.findViewById(R.id.button2);
        button2.performClick();
        assertEquals(View.VISIBLE, monitor.progressbar.getVisibility());
        assertEquals(R.drawable.button_pressed, drawableOf(button2.getBackground()));
        assertFalse(button2.isClickable());
        assertEquals(View.VISIBLE, monitor.ll_3gdvr1_1.getVisibility());
        assertEquals(View.GONE, monitor.ll_3gdvr1_2.getVisibility());
        assertEquals(View.VISIBLE, monitor.pv_2.getVisibility());
        assertEquals(View.GONE, monitor.pv_1.getVisibility());
        assertEquals(Uri.parse("rtsp://127.0.0.1/ch2"), playing(monitor.pv_2));

        // Button 9 clears button2's pressed look and switches to ll_3gdvr1_2, where pv_4 plays
        // channel 4.
        activity.findViewById(R.id.button9).performClick();
        assertEquals(R.drawable.border_background_trans, drawableOf(button2.getBackground()));
        assertEquals(View.VISIBLE, monitor.ll_3gdvr1_2.getVisibility());
        assertEquals(View.VISIBLE, monitor.pv_4.getVisibility());
        assertEquals(Uri.parse("rtsp://127.0.0.1/ch4"), playing(monitor.pv_4));
    }

    @Test
    public void monitorSoundTogglesAndCloseStopsPlayersAndTellsThePage() throws Exception {
        openMonitor("[5,6,7,8]");
        PlayerViewMain monitor = activity.playerViewMain;
        // With channels 5–8 enabled, button 10 starts the first view, pv_1, on channel 5 rather
        // than channel 1.
        activity.findViewById(R.id.button10).performClick();
        assertEquals(Uri.parse("rtsp://127.0.0.1/ch5"), playing(monitor.pv_1));

        // Each tap flips isPlaySound and swaps the icon, and turning sound on loads the RTMP sound
        // URL into pv_5.
        monitor.player_view_sound.performClick();
        assertTrue(monitor.isPlaySound);
        assertEquals(R.drawable.sound_enable_70_70, drawableOf(monitor.player_view_sound.getDrawable()));
        assertEquals(Uri.parse("rtmp://127.0.0.1/sound"), playing(monitor.pv_5));
        monitor.player_view_sound.performClick();
        assertFalse(monitor.isPlaySound);
        assertEquals(R.drawable.sound_disable_70_70, drawableOf(monitor.player_view_sound.getDrawable()));

        monitor.button11.performClick();
        // The close button's work is posted, so the looper is idled before checking that all five
        // players are stopped and that the page received its close callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, monitor.playerViewMain.getVisibility());
        for (PlayerView view : new PlayerView[]{monitor.pv_1, monitor.pv_2, monitor.pv_3, monitor.pv_4, monitor.pv_5}) {
            assertFalse(view.getPlayer().getPlayWhenReady());
        }
        assertEquals("javascript:monitor_videos_eup.closeNativeMonitorVideo();", shadowOf(activity.mWebview).getLastLoadedUrl());
    }

    // slider video

    private SliderVideoView openSlider() throws Exception {
        launch();
        call("slider_video_open", null);
        // Opening the slider moves the web view inside it, two levels down: web view → map area →
        // SliderVideoView.
        return (SliderVideoView) activity.mWebview.getParent().getParent();
    }

    private static JSONObject realtime(String... urls) throws Exception {
        // The i-th URL goes under the i-th key, so realtime("a") yields one channel
        // {"rtsp_uri":"a"}. More than four URLs would run past the kinds array.
        String[] kinds = {"rtsp_uri", "rtmp_uri", "mpeg_dash", "HLS"};
        JSONArray channels = new JSONArray();
        for (int i = 0; i < urls.length; i++) {
            channels.put(new JSONObject().put(kinds[i], urls[i]));
        }
        return new JSONObject().put("IsOnline", true).put("channel", channels);
    }

    @Test
    public void sliderOpensOverTheAppWithThePageInItsMapArea() throws Exception {
        // The language is set before opening so that the title text is the English string.
        LanguageManager.setCurrentLanguage(LanguageManager.LanguageType.ENU);
        SliderVideoView slider = openSlider();

        assertSame(slider.findViewById(R.id.slidervideo_mapview), activity.mWebview.getParent());
        assertEquals("Camera video cycling", ((TextView) slider.findViewById(R.id.title)).getText().toString());
        assertEquals(4, slider.getPlayers().size());
    }

    @Test
    public void sliderRealtimeStartsEachPlayerOnItsChannelAndThePlayTimerOnce() throws Exception {
        SliderVideoView slider = openSlider();
        // Each URL is sent under a different stream key, and player i must receive URL i in both
        // MyVideoPlayer and its ExoPlayer wrapper.
        call("slider_video_realtime", realtime("rtsp://127.0.0.1/a", "rtmp://127.0.0.1/b", "http://127.0.0.1/c.mpd", "http://127.0.0.1/d.m3u8"));

        String[] expected = {"rtsp://127.0.0.1/a", "rtmp://127.0.0.1/b", "http://127.0.0.1/c.mpd", "http://127.0.0.1/d.m3u8"};
        for (int i = 0; i < 4; i++) {
            MyVideoPlayer player = slider.getPlayers().get(i);
            assertEquals(expected[i], player.getUrl());
            assertEquals(expected[i], player.getExoPlayer().getUrl());
        }
        ImageView playButton = slider.findViewById(R.id.slidervideo_playbtn);
        assertEquals(R.drawable.pause_button_50, drawableOf(playButton.getDrawable()));
        SeekBar seekBar = slider.findViewById(R.id.slidervideo_seekbar);
        // Waits at most 40 × 50 ms = 2 s for the play timer to move the seek bar off 0.
        for (int i = 0; i < 40 && seekBar.getProgress() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(seekBar.getProgress() > 0);
        assertFalse(SliderVideoView.isFirstTime);

        // Only channel 2 changes in the second message, so player 0 must keep the very same media
        // item object while player 1 switches to b2.
        Object firstItem = slider.getPlayers().get(0).getPlayerview().getPlayer().getCurrentMediaItem();
        call("slider_video_realtime", realtime("rtsp://127.0.0.1/a", "rtmp://127.0.0.1/b2", "http://127.0.0.1/c.mpd", "http://127.0.0.1/d.m3u8"));
        assertSame(firstItem, slider.getPlayers().get(0).getPlayerview().getPlayer().getCurrentMediaItem());
        assertEquals(Uri.parse("rtmp://127.0.0.1/b2"), playing(slider.getPlayers().get(1).getPlayerview()));

        // After the pause, the progress must stay the same across 1.2 s, which shows the timer has
        // stopped.
        playButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.circled_play_50, drawableOf(playButton.getDrawable()));
        int paused = seekBar.getProgress();
        Thread.sleep(1200);
        assertEquals(paused, seekBar.getProgress());
    }

    @Test
    public void sliderCarStatusFillsItsTwoLinesOrSaysNoData() throws Exception {
        SliderVideoView slider = openSlider();
        TextView line1 = slider.findViewById(R.id.carstatus_line1);
        TextView line2 = slider.findViewById(R.id.carstatus_line2);

        call("slider_video_carstatus", new JSONObject().put("Address", "Main St").put("CarSpeed", "40 km/h")
                .put("ReturnTime", "12:00").put("CarStatus", "Moving"));
        assertEquals("Main St 40 km/h", line1.getText().toString());
        assertEquals("12:00 Moving", line2.getText().toString());
        assertEquals(View.VISIBLE, line1.getVisibility());

        call("slider_video_carstatus", null);
        assertEquals("No data", line2.getText().toString());
        assertEquals(View.GONE, line1.getVisibility());
    }

    @Test
    public void sliderFullScreenToggleAndPlayerTapEnlargeAndRestore() throws Exception {
        SliderVideoView slider = openSlider();
        View map = slider.findViewById(R.id.slidervideo_mapview);
        ImageView toggle = slider.findViewById(R.id.toggle_fullscreen);
        // The original LayoutParams object is kept so the test can check that the exact same
        // instance is restored.
        ViewGroup.LayoutParams normal = map.getLayoutParams();

        toggle.performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, map.getLayoutParams().height);
        assertEquals(R.drawable.normal_screen_filled_50px, drawableOf(toggle.getDrawable()));
        toggle.performClick();
        assertSame(normal, map.getLayoutParams());
        assertEquals(R.drawable.full_screen_filled_50px, drawableOf(toggle.getDrawable()));

        MyVideoPlayer first = slider.getPlayers().get(0);
        MyVideoPlayer second = slider.getPlayers().get(1);
        ViewGroup.LayoutParams quarter = second.getLayoutParams();
        // With the first player loading, tapping the second player hides the others and sets the
        // second player's width to 0. After first.playing(), a second tap restores the saved
        // quarter params and the first player's view is visible again.
        first.loading();
        second.performClick();
        assertTrue(first.isHide());
        assertFalse(second.isHide());
        assertEquals(0, second.getLayoutParams().width);
        first.playing();
        second.performClick();
        assertFalse(first.isHide());
        assertSame(quarter, second.getLayoutParams());
        assertEquals(View.VISIBLE, first.getPlayerview().getVisibility());
    }

    @Test
    public void sliderBackArrowClosesTheScreenAndPutsThePageBack() throws Exception {
        SliderVideoView slider = openSlider();
        // One channel is enough to give player 0 a player to check after closing.
        call("slider_video_realtime", realtime("rtsp://127.0.0.1/a"));

        slider.findViewById(R.id.back_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Closing detaches the slider, puts the web view back into main_layout, stops player 0 and
        // sends the close callback to the page.
        assertNull(slider.getParent());
        assertSame(activity.findViewById(R.id.main_layout), activity.mWebview.getParent());
        assertFalse(slider.getPlayers().get(0).getExoPlayer().playerView.getPlayer().getPlayWhenReady());
        assertEquals("javascript:slider_videos_eup.closeNativeSliderVideo();", shadowOf(activity.mWebview).getLastLoadedUrl());
    }

    @Test
    public void sliderTimerEndStopsThePlayersAndAsksThePageForMore() throws Exception {
        SliderVideoView slider = openSlider();
        call("slider_video_realtime", realtime("rtsp://127.0.0.1/a"));
        SeekBar seekBar = slider.findViewById(R.id.slidervideo_seekbar);
        // Jumping the seek bar to 100 makes the timer reach its end without a full run.
        seekBar.setProgress(100);

        String told = null;
        // Polls for at most 60 × 50 ms = 3 s, idling the looper each time so that the posted
        // end-of-timer work runs, until the "next" callback is the last URL loaded.
        for (int i = 0; i < 60 && !"javascript:slider_videos_eup.nextNativeSliderVideo();".equals(told); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            told = shadowOf(activity.mWebview).getLastLoadedUrl();
        }
        assertEquals("javascript:slider_videos_eup.nextNativeSliderVideo();", told);
        Player first = slider.getPlayers().get(0).getExoPlayer().playerView.getPlayer();
        assertFalse(first.getPlayWhenReady());
        slider.onPlayerControlPause();
    }
}

/*
 * Drives the native video monitor screen. initPlayerView binds the views and wires ten channel
 * buttons, a sound toggle and a close button to a five-slot ImageControl_Exo. setURLPlayer fills
 * two URL sets, one for each group of four channels, with a shared audio URL in slot 4.
 * showPlayerview enables buttons from the channel list and shows the screen. A button click
 * highlights itself, lays out one or all four video frames and starts the group's first four
 * slots, while the sound toggle starts or stops slot 4; initPlayerView must run first because
 * every view field starts null.
 */
package com.belmevex.vn.activities.playerView;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.belmevex.vn.MainActivity;
import com.belmevex.vn.R;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerViewMain {
    public View                 playerViewMain;
    public PlayerView           pv_1,pv_2,pv_3,pv_4,pv_5;
    public View                 progressbar;

    public LinearLayout         ll_3gdvr1_1;
    public LinearLayout         ll_3gdvr1_2;
    public FrameLayout          bound_playerview1;
    public FrameLayout          bound_playerview2;
    public FrameLayout          bound_playerview3;
    public FrameLayout          bound_playerview4;

    public ImageView            image1,image2,image3,image4;
    public ImageView            player_view_sound;
    public LinearLayout         button11;

    public ImageControl_Exo     ic_Exo;

    /**
     * Points at whichever group array the last button chose. It is the same array object, not a
     * copy, so later setURLPlayer writes show through; until a button is pressed it is a fresh
     * array of nulls.
     */
    public String[]             strUrl = new String[5];
    /**
     * Indexes 0–3 hold channels 1–4, and index 4 holds the shared audio URL.
     */
    public String[]             strUrl_1_4 = new String[5];
    /**
     * Indexes 0–3 hold channels 5–8, and index 4 holds the same audio URL.
     */
    public String[]             strUrl_5_8 = new String[5];

    /**
     * True while slot 4 is playing audio; the sound button passes it to playSound, which flips it.
     */
    public boolean              isPlaySound = false;
    public MainActivity         activity;


    public PlayerViewMain(MainActivity activity){
        this.activity = activity;
    }

    public void initPlayerView() {
        playerViewMain = activity.findViewById(R.id.player_view_main);
        progressbar = activity.findViewById(R.id.progressbar);

        ll_3gdvr1_1 = activity.findViewById(R.id.ll_3gdvr1_1);
        ll_3gdvr1_2 = activity.findViewById(R.id.ll_3gdvr1_2);
        bound_playerview1 = activity.findViewById(R.id.bound_playerview1);
        bound_playerview2 = activity.findViewById(R.id.bound_playerview2);
        bound_playerview3 = activity.findViewById(R.id.bound_playerview3);
        bound_playerview4 = activity.findViewById(R.id.bound_playerview4);

        image1 = activity.findViewById(R.id.image1);
        image2 = activity.findViewById(R.id.image2);
        image3 = activity.findViewById(R.id.image3);
        image4 = activity.findViewById(R.id.image4);

        player_view_sound = activity.findViewById(R.id.player_view_sound);

        pv_1 = activity.findViewById(R.id.player_view1);
        pv_2 = activity.findViewById(R.id.player_view2);
        pv_3 = activity.findViewById(R.id.player_view3);
        pv_4 = activity.findViewById(R.id.player_view4);
        pv_5 = activity.findViewById(R.id.player_view5);

        // The activity serves both as the Context and as the owner of playerViewMain, which the
        // player listeners call back into.
        ic_Exo = new ImageControl_Exo(activity, activity, pv_1, pv_2, pv_3, pv_4, pv_5);

        button11 = activity.findViewById(R.id.button11);
        button11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePlayerView();
            }
        });

        player_view_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("!!!!!!!!!!!!!!!!!!player_view_sound.setOnClickListener@isPlaySound:"+isPlaySound);
                playSound(isPlaySound);
            }
        });

        // Buttons button1 to button10 are looked up by resource name; numberButton and name are
        // final locals, so each listener keeps its own values.
        for(int i=0;i<10;i++) {
            String name = "button"+Integer.toString(i+1);
            System.out.println("#################name:"+name);
            final int  numberButton = i+1;
            activity.findViewById(getIdFromName(name)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The progress bar and overlays go visible first, and the player listener
                    // hides them again once a stream leaves buffering.
                    Setprogressbar(View.VISIBLE);
                    onClickButtonView(numberButton,name);
                    playVideo(numberButton);
                }
            });
        }
    }

    /**
     * Posts to the UI thread, so callers on other threads can use it.
     */
    public void showPlayerview(final JSONArray channels){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setChannels(channels);
                playerViewMain.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hidePlayerView(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ic_Exo.Stop();
                Setprogressbar(View.GONE);
                // Passing true forces audio off and the icon to disabled, whatever isPlaySound
                // was.
                playSound(true);
                playerViewMain.setVisibility(View.GONE);
                // Tells the page in the WebView that the native monitor has closed.
                activity.mWebview.loadUrl("javascript:monitor_videos_eup.closeNativeMonitorVideo();");
            }
        });

    }

    /**
     * Reads rtsp_uri from the first eight entries of channels: entries 0–3 fill strUrl_1_4[0..3]
     * and entries 4–7 fill strUrl_5_8[0..3]. At i = 8 the rtmp_uri of datachannel goes into index
     * 4 of both arrays. A JSONException, for example from fewer than eight entries, ends the loop
     * and leaves the slots already written in place.
     */
    public void setURLPlayer(JSONArray channels , JSONObject datachannel){
        try {
            System.out.println("#############setURLPlayer:"+channels);
            for(int i =0 ;i<9;i++) {
                if (i<4)
                    strUrl_1_4[i] = channels.getJSONObject(i).getString("rtsp_uri");
                else if (i<8)
                    strUrl_5_8[i-4] = channels.getJSONObject(i).getString("rtsp_uri");
                else if (i == 8) {
                    strUrl_1_4[i - 4] = datachannel.getString("rtmp_uri");
                    strUrl_5_8[i - 4] = datachannel.getString("rtmp_uri");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setChannels(JSONArray channels) {
        try {
            // Both containers are hidden, so no video frame shows until a button picks a layout.
            ll_3gdvr1_1.setVisibility(View.GONE);
            ll_3gdvr1_2.setVisibility(View.GONE);

            for(int i = 0; i < 8; i++) {
                String name = "button" + Integer.toString(i+1);

                // Matching is a substring test on the JSON text of the whole array, so button N is
                // enabled whenever the character N appears anywhere in that text.
                if(!channels.toString().contains((i+1) + "")){
                    activity.findViewById(getIdFromName(name)).setEnabled(false);
                    activity.findViewById(getIdFromName(name)).setBackground(ContextCompat.getDrawable(activity, R.drawable.border_background_disable));
                } else {
                    activity.findViewById(getIdFromName(name)).setEnabled(true);
                    activity.findViewById(getIdFromName(name)).setClickable(true);
                    activity.findViewById(getIdFromName(name)).setBackground(ContextCompat.getDrawable(activity, R.drawable.border_background_trans));
                }
            }
            // button9 stands for channels 1–4 and is enabled if any of the digits 1 to 4 appears;
            // button10 is handled the same way for 5 to 8.
            if(!channels.toString().contains("1") &&
                    !channels.toString().contains("2") &&
                    !channels.toString().contains("3") &&
                    !channels.toString().contains("4")){
                activity.findViewById(getIdFromName("button9")).setEnabled(false);
                activity.findViewById(getIdFromName("button9")).setBackground(ContextCompat.getDrawable(activity, R.drawable.border_background_disable));
            } else {
                activity.findViewById(getIdFromName("button9")).setEnabled(true);
                activity.findViewById(getIdFromName("button9")).setClickable(true);
                activity.findViewById(getIdFromName("button9")).setBackground(ContextCompat.getDrawable(activity, R.drawable.border_background_trans));
            }
            if(!channels.toString().contains("5") &&
                    !channels.toString().contains("6") &&
                    !channels.toString().contains("7") &&
                    !channels.toString().contains("8")){
                activity.findViewById(getIdFromName("button10")).setEnabled(false);
                activity.findViewById(getIdFromName("button10")).setBackground(ContextCompat.getDrawable(activity, R.drawable.border_background_disable));
            } else {
                activity.findViewById(getIdFromName("button10")).setEnabled(true);
                activity.findViewById(getIdFromName("button10")).setClickable(true);
                activity.findViewById(getIdFromName("button10")).setBackground(ContextCompat.getDrawable(activity, R.drawable.border_background_trans));
            }
        }catch (Exception e){
            // Any failure, such as a missing view, is printed, and the buttons handled so far keep
            // their new state.
            e.printStackTrace();
        }
    }

    /**
     * The four image overlays always follow the requested state, while the progress bar is only
     * touched when its visibility differs.
     */
    public void Setprogressbar(int state){
        if(progressbar.getVisibility() != state) {
            progressbar.setVisibility(state);
        }
        image1.setVisibility(state);
        image2.setVisibility(state);
        image3.setVisibility(state);
        image4.setVisibility(state);
    }

    /**
     * Resolves an id name in the app's package at run time; Resources.getIdentifier returns 0 when
     * no id has that name.
     */
    private int getIdFromName(String name){
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * The pressed button gets the pressed drawable and stops taking clicks. Every other enabled
     * button is reset to the normal look and made clickable again, while disabled ones keep their
     * disabled look.
     */
    private void onClickButtonView(int numberButton, String name){
        System.out.println("@@@@@@@@@@@numberButton:"+numberButton+"|name:"+name);
        activity.findViewById(getIdFromName(name)).setBackground(ContextCompat.getDrawable(activity, R.drawable.button_pressed));
        activity.findViewById(getIdFromName(name)).setClickable(false);

        for(int i = 0; i < 10; i++) {
            String buttonName = "button" + Integer.toString(i+1);
            if(i+1 != numberButton) {
                if(activity.findViewById(getIdFromName(buttonName)).isEnabled()) {
                    activity.findViewById(getIdFromName(buttonName)).setBackground(ContextCompat.getDrawable(activity, R.drawable.border_background_trans));
                    activity.findViewById(getIdFromName(buttonName)).setClickable(true);
                }
            }
        }

        // Buttons N and N+4 share a frame. Buttons 1/5 show frame 1 and 2/6 show frame 2, both in
        // ll_3gdvr1_1; 3/7 show frame 3 and 4/8 show frame 4, both in ll_3gdvr1_2; buttons 9 and
        // 10 show all four.
        if(numberButton == 1 || numberButton == 5) {
            ll_3gdvr1_1.setVisibility(View.VISIBLE);
            ll_3gdvr1_2.setVisibility(View.GONE);
            bound_playerview1.setVisibility(View.VISIBLE);
            bound_playerview2.setVisibility(View.GONE);
            bound_playerview3.setVisibility(View.GONE);
            bound_playerview4.setVisibility(View.GONE);
            pv_1.setVisibility(View.VISIBLE);
            pv_2.setVisibility(View.GONE);
            pv_3.setVisibility(View.GONE);
            pv_4.setVisibility(View.GONE);
        } else if(numberButton == 2 || numberButton == 6) {
            ll_3gdvr1_1.setVisibility(View.VISIBLE);
            ll_3gdvr1_2.setVisibility(View.GONE);
            bound_playerview1.setVisibility(View.GONE);
            bound_playerview2.setVisibility(View.VISIBLE);
            bound_playerview3.setVisibility(View.GONE);
            bound_playerview4.setVisibility(View.GONE);
            pv_1.setVisibility(View.GONE);
            pv_2.setVisibility(View.VISIBLE);
            pv_3.setVisibility(View.GONE);
            pv_4.setVisibility(View.GONE);
        } else if(numberButton == 3 || numberButton == 7) {
            ll_3gdvr1_1.setVisibility(View.GONE);
            ll_3gdvr1_2.setVisibility(View.VISIBLE);
            bound_playerview1.setVisibility(View.GONE);
            bound_playerview2.setVisibility(View.GONE);
            bound_playerview3.setVisibility(View.VISIBLE);
            bound_playerview4.setVisibility(View.GONE);
            pv_1.setVisibility(View.GONE);
            pv_2.setVisibility(View.GONE);
            pv_3.setVisibility(View.VISIBLE);
            pv_4.setVisibility(View.GONE);
        } else if(numberButton == 4 || numberButton == 8) {
            ll_3gdvr1_1.setVisibility(View.GONE);
            ll_3gdvr1_2.setVisibility(View.VISIBLE);
            bound_playerview1.setVisibility(View.GONE);
            bound_playerview2.setVisibility(View.GONE);
            bound_playerview3.setVisibility(View.GONE);
            bound_playerview4.setVisibility(View.VISIBLE);
            pv_1.setVisibility(View.GONE);
            pv_2.setVisibility(View.GONE);
            pv_3.setVisibility(View.GONE);
            pv_4.setVisibility(View.VISIBLE);
        } else if(numberButton == 9 || numberButton == 10) {
            ll_3gdvr1_1.setVisibility(View.VISIBLE);
            ll_3gdvr1_2.setVisibility(View.VISIBLE);
            bound_playerview1.setVisibility(View.VISIBLE);
            bound_playerview2.setVisibility(View.VISIBLE);
            bound_playerview3.setVisibility(View.VISIBLE);
            bound_playerview4.setVisibility(View.VISIBLE);
            pv_1.setVisibility(View.VISIBLE);
            pv_2.setVisibility(View.VISIBLE);
            pv_3.setVisibility(View.VISIBLE);
            pv_4.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the URL set by group, then starts slots 0–3 for every non-null URL even when only one
     * frame is visible. useController false means an existing player is reused and just given the
     * new source. Example: button 6 selects strUrl_5_8 and starts its first four entries.
     */
    private void playVideo(int numberButton){
        if ((numberButton >= 1 && numberButton <= 4) || numberButton == 9) {
            strUrl = strUrl_1_4;
        } else if ((numberButton >= 5 && numberButton <= 8) || numberButton == 10) {
            strUrl = strUrl_5_8;
        }

        if(strUrl != null) {
            for(int i = 0; i < 4 ; i++) {
                if(strUrl[i] != null)
                    ic_Exo.StartPlay(i, strUrl[i],false);
            }
        }
    }

    /**
     * false turns audio on: the icon switches to enabled and slot 4 is restarted from scratch with
     * strUrl[4]. true turns audio off and stops slot 4. Without an audio URL only the flag and
     * icon change.
     */
    private void playSound(boolean requestStopPlayer) {
        if(!requestStopPlayer) {
            isPlaySound = true;
            Drawable d = activity.getResources().getDrawable(R.drawable.sound_enable_70_70);
            player_view_sound.setImageDrawable(d);
            if (strUrl != null && strUrl[4] != null) {
                ic_Exo.StartPlay(4, strUrl[4], true);
            }
        } else {
            isPlaySound = false;
            Drawable d = activity.getResources().getDrawable(R.drawable.sound_disable_70_70);
            player_view_sound.setImageDrawable(d);
            if (strUrl != null && strUrl[4] != null) {
                ic_Exo.Stop(4);
            }
        }
    }
}

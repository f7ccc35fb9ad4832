/*
 * Holds five stream players, built once from five PlayerView instances. Start, stop and liveness
 * checks are forwarded to them by a zero-based index from 0 to 4, while the players themselves
 * number 1 to 5.
 */
package com.belmevex.vn.activities.playerView;

import android.content.Context;

import com.belmevex.vn.MainActivity;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

public class ImageControl_Exo {
    MainActivity activity;
    Context context;
    /**
     * The position in this list is the slot index that callers pass; an index outside 0–4 throws
     * IndexOutOfBoundsException.
     */
    List<Image_ExoPlayer> imp = new ArrayList<>();
    List<String> listUrl;

    public ImageControl_Exo(final Context context, final MainActivity activity, PlayerView pv1, PlayerView pv2, PlayerView pv3, PlayerView pv4, PlayerView pv5) {
        this.context = context;
        this.activity = activity;

        imp.add(new Image_ExoPlayer(this.context, this.activity, pv1,1));
        imp.add(new Image_ExoPlayer(this.context, this.activity, pv2,2));
        imp.add(new Image_ExoPlayer(this.context, this.activity, pv3,3));
        imp.add(new Image_ExoPlayer(this.context, this.activity, pv4,4));
        imp.add(new Image_ExoPlayer(this.context, this.activity, pv5,5));
    }

    public void Stop(){
        for(int i= 0;i<imp.size();i++) {
            imp.get(i).onStop();
        }
    }

    public void Stop(int i){
        imp.get(i).onStop();
    }

    /**
     * With useController the slot's player is released before restarting; otherwise onStart reuses
     * any existing player and only swaps its media source.
     */
    public void StartPlay(int i,String url, boolean useController){
        if (useController) Stop(i);
        System.out.println("$$$$$$$$$$$$$$$##################i:"+i+"|listUrl:"+url);
        imp.get(i).onStart(url);
    }

    public boolean GetImageLive(int i){
        return imp.get(i).GetImageLive();
    }

}

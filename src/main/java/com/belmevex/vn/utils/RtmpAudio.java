/*
 * Plays an audio stream from an RTMP URL through one ExoPlayer shared by the whole process. play
 * creates the player on first use and then reuses it. stop releases the player and clears it, so
 * the next play builds a fresh one. pause and resume act only when a player exists.
 */
package com.belmevex.vn.utils;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

public class RtmpAudio {
    private static RtmpAudio instance;
    private static SimpleExoPlayer player;

    private RtmpAudio() {}

    public static RtmpAudio getInstance() {
        if (instance == null) {
            instance = new RtmpAudio();
        }
        return instance;
    }

    /**
     * A stream that is playing is stopped before the new source replaces it. context is used only
     * when the player is created. setMediaSource, prepare and play must run in this order for
     * loading to begin.
     */
    public void play(Context context, String url) {
        if (player == null)
            player = new SimpleExoPlayer.Builder(context).build();
        else if (player.isPlaying())
            player.stop();

        // This is the MediaSource representing the media to be played.
        RtmpDataSourceFactory rtmpDataSourceFactory = new RtmpDataSourceFactory();
        ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(rtmpDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(url));

        // Prepare the player with the source.
        player.setMediaSource(audioSource);
        player.prepare();
        player.play();
    }

    /**
     * A released player cannot be reused, so the field is set to null and the next play creates a
     * new one.
     */
    public void stop() {
        System.out.println("RTMP release: ");
        if (player != null)
            player.release();
        player = null;
    }

    public void pause() {
        System.out.println("RTMP pause: ");
        if (player != null)
            player.pause();
    }

    public void resume() {
        System.out.println("RTMP resume: ");
        if (player != null)
            player.play();
    }
}

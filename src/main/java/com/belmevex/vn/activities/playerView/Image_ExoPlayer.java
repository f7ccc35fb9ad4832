/*
 * Wraps one ExoPlayer instance bound to a PlayerView and plays a single URL through an RTMP
 * progressive source. onStart builds the player lazily and prepares the stream. onStop and
 * releasePlayer tear it down while saving position, window and autoplay, so the next build is
 * seeded from them. A private listener restarts ended streams and hides the shared progress bar
 * once playback leaves buffering. That listener also feeds blnUnusual, which GetImageLive combines
 * with position changes to judge whether the stream is still advancing.
 */
package com.belmevex.vn.activities.playerView;

import android.content.Context;
import android.util.Pair;
import android.view.View;

import com.belmevex.vn.MainActivity;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.Util;

public class Image_ExoPlayer implements PlayerControlView.VisibilityListener  {
    public  PlayerView          playerView;
    private MainActivity        activity;
    private Context             context;
    private String              url;
    private int                 playerNum;
    private SimpleExoPlayer     player;
    /**
     * Saved by releasePlayer and applied only when initializePlayer builds a new player.
     */
    private boolean             startAutoPlay = true;
    private int                 startWindow;
    private long                startPosition;
    /**
     * Captured right after onStart prepares a stream, or on stop and pause; the listener seeks
     * back here when a stream ends.
     */
    private long position;
    /**
     * Set when onStart gets an empty URL or a stream ends; cleared when playback reaches a
     * non-buffering state, or after GetImageLive has read it once.
     */
    public  boolean             blnUnusual = false;
    /**
     * Position seen by the previous GetImageLive call, starting at 0.
     */
    public  long                OldStream = 0;
    /**
     * Attached only when initializePlayer creates a new player, so setEventListener must come
     * before that build to take effect.
     */
    private Player.EventListener    listener;

    public Image_ExoPlayer(Context context, final MainActivity activity, PlayerView playerView, int playerNum) {
        this.context = context;
        this.activity = activity;
        this.playerView = playerView;
        this.playerNum = playerNum;
        this.playerView.setControllerVisibilityListener(this);

        playerView.requestFocus();
    }

    public void onStart(String url){
        System.out.println("$$$$$$$$$$$$$$$##################playerNum:"+playerNum+"|"+url);
        // An empty URL still goes on to initializePlayer; the flag only makes the next
        // GetImageLive report not live.
        if("".equals(url)) {
            blnUnusual = true;
        }
        initializePlayer(url);
        if (player != null) {
            position = player.getCurrentPosition();
            player.setPlayWhenReady(true);
        }
    }

    /**
     * On API levels above 23 an existing player keeps running through pause, so resume only
     * rebuilds when none exists and then seeks back to the saved position.
     */
    public void onResume(String url) {
        if (Util.SDK_INT > 23 && player != null) {
            return;
        }
        initializePlayer(url);
        if (player != null) {
            player.seekTo(position);
            player.setPlayWhenReady(true);
        }
    }

    public void onPause() {
        // Releasing only on API 23 and below pairs with onResume, which rebuilds in that same
        // range.
        if (Util.SDK_INT <= 23) {
            if (player != null) {
                position = player.getCurrentPosition();
                player.setPlayWhenReady(false);
            }
            releasePlayer();
        }
    }

    public void onStop() {
        if (player != null) {
            position = player.getCurrentPosition();
            player.setPlayWhenReady(false);
        }
        releasePlayer();
    }

    /**
     * Reuses any existing player and only replaces its media source, so calling it again with a
     * new URL switches streams without a release. A newly built player is seeded from the state
     * that releasePlayer saved.
     */
    private void initializePlayer(String url) {
        if (player == null) {
            player = new SimpleExoPlayer.Builder(context).build();
            playerView.setPlayer(player);
            player.setPlayWhenReady(startAutoPlay);
            player.seekTo(startWindow, startPosition);
            player.addListener(new PlayerEventListener());
            if (listener != null) {
                player.addListener(listener);
            }
        }

        // Every URL is fed through the RTMP data source, whatever its scheme.
        RtmpDataSourceFactory rtmpDataSourceFactory = new RtmpDataSourceFactory();
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(rtmpDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(url));
        player.setMediaSource(mediaSource);
        player.prepare();
        this.url = url;
    }

    public void setContext(MainActivity activity){
        context = activity;
    }

    /**
     * Maps renderer errors caused by decoder setup to a message. A null mimeType picks query
     * failure, missing secure decoder or missing decoder; otherwise the message is instantiation
     * failure. Any other error yields an empty string, always with code 0.
     */
    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {

            String errorString = "";
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    if (decoderInitializationException.mimeType == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = "Unable to query device decoders";
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = "This device does not provide a secure decoder for";
                        } else {
                            errorString = "This device does not provide a decoder for";
                        }
                    } else {
                        errorString = "Unable to instantiate decoder";
                    }
                }
            }
            return Pair.create(0, errorString);
        }
    }

    private class PlayerEventListener implements Player.EventListener {

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onTracksChanged(
                TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            // Do nothing.
        }

        /**
         * Every state except buffering counts as healthy: it clears blnUnusual and hides the
         * progress bar and image overlays, posting through runOnUiThread because Setprogressbar
         * touches views.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            System.out.println("#####################playbackState:"+playbackState+"|playerNum:"+playerNum);
            if (playbackState == Player.STATE_ENDED) {
                // Stream ended: mark as unusual and restart playback from the saved position
                blnUnusual = true;
                if (player != null) {
                    System.out.println("#####################playerView.onResume()");
                    player.seekTo(position);
                    player.setPlayWhenReady(true);
                }
            } else if (playbackState != Player.STATE_BUFFERING) {
                blnUnusual = false;
                System.out.println("#####################playbackState != Player.STATE_BUFFERING|playerNum:"+playerNum);
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.playerViewMain.Setprogressbar(View.GONE);
                        }
                    });
                }
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            // Do nothing.
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            // Do nothing.
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Do nothing.
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            // Do nothing.
        }

        @Override
        public void onSeekProcessed() {
            // Do nothing.
        }
    }

    /**
     * Saves position, window and play-when-ready before release so the next initializePlayer is
     * seeded from them; setting player to null is what lets onStart build a fresh one.
     */
    public void releasePlayer() {
        if (player != null) {
            startPosition = player.getCurrentPosition();
            startWindow = player.getCurrentWindowIndex();
            startAutoPlay = player.getPlayWhenReady();
            player.release();
            player = null;
        }
    }

    /**
     * Resets the state that the next built player is seeded with: autoplay on, with window and
     * position set to the library's unset markers.
     */
    public void clearStartPosition() {
        startAutoPlay = true;
        startWindow = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    }

    /**
     * Example: positions 0 then 0 report not live, and 0 then 1500 report live. A flagged call
     * reports not live but clears the flag, so the following call judges by position alone. With
     * no player the position counts as 0.
     */
    public boolean GetImageLive(){
        long temptime;
        if (player != null)
            temptime = player.getCurrentPosition();
        else
            temptime = 0;

        // Live only if the position advanced since the last check and nothing unusual happened
        boolean live = !blnUnusual && temptime != OldStream;
        if(blnUnusual) blnUnusual=false;
        OldStream = temptime;
        return live;
    }

    @Override
    public void onVisibilityChange(int visibility) {
    }

    public int getPlayerNum() {
        return playerNum;
    }

    public String getUrl() {
        return url;
    }

    public void setEventListener(Player.EventListener listener) {
        this.listener = listener;
    }
}

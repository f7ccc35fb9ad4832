/*
 * A video slide view that inflates a player layout and switches its pause image, progress spinner,
 * overlay and PlayerView between loading, playing, paused and stopped looks. Assigning exoPlayer
 * registers a listener that maps playback states onto those looks, so the attached player drives
 * the view. start loads url into the player only when it differs from the player's current url.
 * hide and show work alongside those state changes: while the view is hidden, the visibility
 * requested for the PlayerView is stored in oldPlayerStatus and applied by show.
 */
package com.belmevex.vn.activities.slidervideo

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.belmevex.vn.R
import com.belmevex.vn.activities.playerView.Image_ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView

class MyVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet?= null):ConstraintLayout(context, attrs) {
    /**
     * True between hide and show; both return early when already in that state, so repeated calls
     * do not overwrite oldPlayerStatus.
     */
    var isHide = false
    /**
     * The visibility the PlayerView gets back on show; it is null until hide runs, and in that
     * case show falls back to VISIBLE.
     */
    var oldPlayerStatus:Int? = null
    private var overlayView: View? = null
    private var pauseImg: ImageView? = null
    private var progressCircular:ProgressBar? = null
    private var playerRootView: ConstraintLayout? = null
    var playerview: PlayerView? = null
        private set

    var exoPlayer:Image_ExoPlayer? = null
        set(value) {
            field = value
            // Each assigned player gets a listener that calls this view's state methods; assigning
            // null registers nothing.
            value?.let { it.setEventListener(this) }
        }
    /**
     * Number of the attached player, or null when none is attached
     * */
    val playerNum:Int? get() = exoPlayer?.playerNum
    var url:String? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.video_player_view, this, true)
        progressCircular = findViewById(R.id.progress_circular)
        playerview = findViewById(R.id.playerview)
        pauseImg = findViewById(R.id.slidervideo_playerview_pause)
        overlayView = findViewById(R.id.overlay_player_view)
        playerRootView = findViewById(R.id.playerRootView)
    }

    /**
     * Hide my player
     * */
    fun hide() {
        if(isHide) return
        isHide = true
        playerRootView?.visibility = View.INVISIBLE
        // Saved so that show restores the PlayerView's last requested state, for example INVISIBLE
        // while loading, rather than forcing it visible.
        oldPlayerStatus = playerview?.visibility
        playerview?.visibility = View.INVISIBLE
    }

    /**
     * Show my player
     * */
    fun show(){
        if(!isHide) return
        isHide = false
        playerRootView?.visibility = View.VISIBLE
        playerview?.visibility = oldPlayerStatus ?: View.VISIBLE
    }

    /**
     * Change visibility of objects
     * */
    fun changeVisibility(view:View?, visibility:Int?) {
        if(view == null) return
        // While hidden, a PlayerView change is only recorded, so the state methods cannot undo
        // hide. For example, calling playing() while hidden sets oldPlayerStatus to VISIBLE, and
        // show applies it later. A null visibility keeps the stored value.
        if(view == playerview && isHide) oldPlayerStatus = visibility ?: oldPlayerStatus
        else if(visibility != null) view.visibility = visibility
    }

    /**
     * Change state of player to loading
     * */
    fun loading() {
        println("MyVideoPlayer ~ Player ${playerNum} is loading")
        changeVisibility(pauseImg, View.INVISIBLE)
        changeVisibility(progressCircular, View.VISIBLE)
        changeVisibility(overlayView, View.VISIBLE)
        // The PlayerView stays invisible until the player reports STATE_READY, which calls
        // playing.
        changeVisibility(playerview, View.INVISIBLE)
    }

    /**
     * Change state of player to playing
     * */
    fun playing() {
        println("MyVideoPlayer ~ Player ${playerNum} is playing")
        changeVisibility(pauseImg, View.INVISIBLE)
        changeVisibility(progressCircular, View.INVISIBLE)
        changeVisibility(overlayView, View.INVISIBLE)
        changeVisibility(playerview, View.VISIBLE)
    }

    /**
     * Change state of player to pause
     * */
    fun pause() {
        println("MyVideoPlayer ~ Player ${playerNum} is pausing")
        changeVisibility(pauseImg, View.VISIBLE)
        changeVisibility(progressCircular, View.INVISIBLE)
        changeVisibility(overlayView, View.VISIBLE)
        changeVisibility(playerview, View.INVISIBLE)
    }

    /**
     * Change state of player to stop
     * */
    fun stop() {
        println("MyVideoPlayer ~ Player ${playerNum} is stop")
        changeVisibility(pauseImg, View.VISIBLE)
        changeVisibility(progressCircular, View.INVISIBLE)
        changeVisibility(overlayView, View.VISIBLE)
        changeVisibility(playerview, View.INVISIBLE)
        // onStart receives an empty string before onStop; start compares url with exoPlayer.url to
        // decide whether to load again.
        exoPlayer?.onStart("")
        exoPlayer?.onStop()
    }

    /**
     * Change state of player and load Media if it's different old one
     * */
    fun start() {
        // Skips loading when url is null or equals the player's url, so calling start twice with
        // the same url loads once. With no player attached, exoPlayer?.url is null, so a non-null
        // url still shows the loading look.
        if(url != null && url != exoPlayer?.url) {
            loading()
            exoPlayer?.onStart(url)
        }
    }

    /**
     * The inner setEventListener call takes a Player.EventListener rather than a MyVideoPlayer, so
     * it does not recurse into this function.
     */
    fun Image_ExoPlayer.setEventListener(myVideoPlayer: MyVideoPlayer) {
        val player = this
        player.setEventListener(object:Player.EventListener{
            override fun onLoadingChanged(isLoading: Boolean) {
                println("Player.EventListener ${player.playerNum} onLoadingChanged: $isLoading")
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // IDLE and ENDED both show the pause look, and READY shows playing.
                // STATE_BUFFERING matches no branch, so the look set by loading or by the previous
                // state stays.
                when(playbackState) {
                    Player.STATE_IDLE -> myVideoPlayer.pause()
                    Player.STATE_READY -> myVideoPlayer.playing()
                    Player.STATE_ENDED -> myVideoPlayer.pause()
                }
                println("Player.EventListener ${player.playerNum} onPlayerStateChanged: $playbackState")
            }

            override fun onPositionDiscontinuity(reason: Int) {
            }

            override fun onRepeatModeChanged(repeatMode: Int) {
            }

            override fun onSeekProcessed() {
            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
            }

        })
    }
}

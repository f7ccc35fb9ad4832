/*
 * Shows up to four video players, a map container, two lines of car status text and a seekbar that
 * acts as a shared playback clock. The init block inflates the layout, attaches an Image_ExoPlayer
 * to each player that has a player view, and wires click handlers for map and player fullscreen.
 * The play button starts a one-second Timer that advances the seekbar to 100, then stops every
 * player and notifies the listener. Real-time channel JSON is turned into Channel objects, and
 * each player is pointed at its channel's first available stream URL. Fullscreen modes save the
 * original layout params once and restore them later.
 */
package com.belmevex.vn.activities.slidervideo

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.belmevex.vn.MainActivity
import com.belmevex.vn.R
import com.belmevex.vn.activities.HeaderPanel
import com.belmevex.vn.activities.IHeaderPanelBackClickListener
import com.belmevex.vn.activities.playerView.Image_ExoPlayer
import com.belmevex.vn.data.LanguageManager
import com.google.gson.Gson
import java.lang.reflect.Type
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONObject

class SliderVideoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs), IHeaderPanelBackClickListener, SliderVideoViewPlayerControlListener {
    /**
     * Receives the close event from the header back button and the event for the clock reaching
     * its maximum.
     */
    private var listener: SliderVideoViewListener? = null
    private var headerPanel: HeaderPanel? = null
    private var playerControl: SeekBar? = null
    private var playerBtn: ImageView? = null
    private var carStatusLine1: TextView? = null
    private var carStatusLine2: TextView? = null
    private var mapView: ConstraintLayout? = null
    private var toggleFullscreen: ImageView? = null
    private var player1: MyVideoPlayer? = null
    private var player2: MyVideoPlayer? = null
    private var player3: MyVideoPlayer? = null
    private var player4: MyVideoPlayer? = null

    private var sliderMaxTime: TextView? = null
    private var playersView: ViewGroup? = null
    val players = arrayListOf<MyVideoPlayer>()
    /**
     * Pairs each player number with that player's layout params from before any fullscreen, filled
     * on the first fullscreen request and read back by setupPlayerViewNormal.
     */
    var playerLayoutParam = arrayListOf<Pair<Int?, ViewGroup.LayoutParams?>>()
    /**
     * Map layout params from before the first fullscreen, kept so normal mode can restore them.
     */
    private var mapViewLayoutParams: ViewGroup.LayoutParams? = null
    /**
     * Non-null only while the clock is running; onPlayerControlPause cancels it and clears it.
     */
    private var timer: Timer? = null
    private var isPlayerControlPlaying = false
    private var isMapViewFullscreen = false
    private var isPlayerFullscreen = false

    init {
        var view = LayoutInflater.from(context).inflate(R.layout.slider_video_layout, this, true)
        headerPanel = findViewById(R.id.header_panel)
        playerControl = view.findViewById(R.id.slidervideo_seekbar)
        playerBtn = view.findViewById(R.id.slidervideo_playbtn)
        carStatusLine1 = view.findViewById(R.id.carstatus_line1)
        carStatusLine2 = view.findViewById(R.id.carstatus_line2)
        mapView = findViewById(R.id.slidervideo_mapview)
        toggleFullscreen = findViewById(R.id.toggle_fullscreen)
        player1 = view.findViewById(R.id.slidervideo_playerview_1)
        player2 = view.findViewById(R.id.slidervideo_playerview_2)
        player3 = view.findViewById(R.id.slidervideo_playerview_3)
        player4 = view.findViewById(R.id.slidervideo_playerview_4)

        sliderMaxTime = view.findViewById(R.id.slidervideo_maxtimer)
        playersView = view.findViewById(R.id.slidervideo_players)

        toggleFullscreen?.setOnClickListener { v: View? ->
            setMapViewFullscreen(
                !isMapViewFullscreen
            )
        }
        playerBtn?.setOnClickListener { v: View? -> setPlayerControlPlaying(!isPlayerControlPlaying) }
        headerPanel?.title = LanguageManager.get("SliderVideos")
        headerPanel?.setOnEventListener(this)

        player1?.let { mPlayer ->
            mPlayer.playerview?.let {
                // A player goes into players only if its playerview exists, so players may hold
                // fewer than four entries. The cast requires this view to be hosted by
                // MainActivity; any other context throws ClassCastException.
                mPlayer.exoPlayer = Image_ExoPlayer(context, context as MainActivity, it, 1)
                players.add(mPlayer)
            }
        }
        player2?.let { mPlayer ->
            mPlayer.playerview?.let {
                mPlayer.exoPlayer = Image_ExoPlayer(context, context as MainActivity, it, 2)
                players.add(mPlayer)
            }
        }
        player3?.let { mPlayer ->
            mPlayer.playerview?.let {
                mPlayer.exoPlayer = Image_ExoPlayer(context, context as MainActivity, it, 3)
                players.add(mPlayer)
            }
        }
        player4?.let { mPlayer ->
            mPlayer.playerview?.let {
                mPlayer.exoPlayer = Image_ExoPlayer(context, context as MainActivity, it, 4)
                players.add(mPlayer)
            }
        }

        // Tapping any player while one is fullscreen restores the whole grid; otherwise the tapped
        // player is made fullscreen.
        players.forEach { mPlayer ->
            mPlayer.setOnClickListener {
                if (isPlayerFullscreen) {
                    setupPlayerViewNormal()
                } else {
                    setupPlayerViewFullscreen(mPlayer.playerNum)
                }
            }
        }
    }

    private fun setMapViewFullscreen(fullscreen: Boolean) {
        // Returning on an unchanged state keeps the icon and layout in step and avoids saving
        // fullscreen params as the normal ones.
        if (fullscreen == isMapViewFullscreen) return
        isMapViewFullscreen = fullscreen
        if (isMapViewFullscreen) {
            setMapViewFullscreen()
            toggleFullscreen?.setImageResource(R.drawable.normal_screen_filled_50px)
        } else { //isNormalScreen
            setMapViewNormalscreen()
            toggleFullscreen?.setImageResource(R.drawable.full_screen_filled_50px)
        }
    }

    fun setOnEventListener(listener: SliderVideoViewListener) {
        this.listener = listener
    }

    private fun setPlayerControlPlaying(playing: Boolean) {
        // Icon changes are posted to the UI thread, while the flag is set at once so a repeated
        // call returns here.
        if (isPlayerControlPlaying == playing) return
        isPlayerControlPlaying = playing
        (context as Activity).runOnUiThread {
            if (playing) {
                playerBtn?.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.pause_button_50
                    )
                )
                onPlayerControlPlay()
            } else {
                playerBtn?.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.circled_play_50
                    )
                )
                onPlayerControlPause()
            }
        }
    }

    private fun setupPlayerViewFullscreen(playerNum: Int?) {
        // A player without a number cannot be made fullscreen and is ignored.
        playerNum ?: return
        this.isPlayerFullscreen = true
        // Params are captured only once, before any player's params are replaced, so a later
        // restore always returns to the original grid.
        if (playerLayoutParam.isEmpty()) {
            players.forEach { player ->
                playerLayoutParam.add(Pair(player.playerNum, player.layoutParams))
            }
        }
        players.filter { it.playerNum != playerNum }.forEach { player ->
            println("Hide ${player.playerNum}")
            player.hide()
        }
        // The number comes from a click on a player in players, so a match exists; first would
        // throw if none did.
        val player = players.first { it.playerNum == playerNum }
        // Zero width and height with all four edges tied to the parent make the view stretch
        // across the whole parent.
        val params = LayoutParams(0, 0).apply {
            startToStart = LayoutParams.PARENT_ID
            topToTop = LayoutParams.PARENT_ID
            endToEnd = LayoutParams.PARENT_ID
            bottomToBottom = LayoutParams.PARENT_ID
        }
        player.layoutParams = params
        println("Show ${player.playerNum}")
        player.show()
    }

    private fun setupPlayerViewNormal() {
        this.isPlayerFullscreen = false
        players.forEach { player ->
            player.layoutParams = playerLayoutParam.firstOrNull { item -> item.first == player.playerNum }?.second
            player.show()
        }
    }

    private fun setMapViewNormalscreen() {
        // Restore the saved layout params for normal screen
        if( mapViewLayoutParams  != null)
            mapView?.layoutParams = mapViewLayoutParams
    }

    private fun setMapViewFullscreen() {
        // Saved only when nothing is stored yet, so repeated toggling keeps the first normal-mode
        // params.
        mapViewLayoutParams ?: run {
            // Save the layout params for normal screen
            mapViewLayoutParams = mapView?.layoutParams
        }
        mapView?.let {
            // Update the layout params for full screen
            val params = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            ).apply {
                startToStart = LayoutParams.PARENT_ID
                topToTop = LayoutParams.PARENT_ID
                endToEnd = LayoutParams.PARENT_ID
                bottomToBottom = LayoutParams.PARENT_ID
                matchConstraintPercentHeight = 1f
            }
            it.layoutParams = params
        }
    }

    /**
     * getString throws JSONException if any of the four keys is missing. A null object shows "No
     * data" and hides only the first line; the second stays visible.
     */
    fun updateCarStatus(data: JSONObject?) {
        data?.let {
            val address = it.getString("Address")
            val speed = it.getString("CarSpeed")
            val returnTime = it.getString("ReturnTime")
            val statusTxt = it.getString("CarStatus")
            carStatusLine1?.text = "$address $speed"
            carStatusLine2?.text = "$returnTime $statusTxt"
            carStatusLine1?.visibility = VISIBLE
        } ?: run {
            carStatusLine1?.text = "No data"
            carStatusLine2?.text = "No data"
            carStatusLine1?.visibility = GONE
        }
    }

    fun setMapView(webview: WebView?) {
        webview ?: return
        (webview.parent as ConstraintLayout).removeView(webview)
        mapView?.addView(webview)
    }

    override fun onBackClickListener() {
        listener?.onSliderVideoViewClose()
    }

    override fun onPlayerControlPlay() {
        if (timer == null) {
            timer = Timer()
            // The first tick runs at once and later ticks every 1000 ms, so progress counts
            // seconds. Starting from 0, progress reaches 100 on the 101st tick; the tick after
            // that resets it to 0 and stops the players. The timer keeps running after the reset.
            timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    playerControl?.let { pc ->
                        var milliseconds = pc.progress
                        if (milliseconds >= 100) {
                            pc.progress = 0
                            // Stop all
                            (context as Activity).runOnUiThread {
                                players.forEach {
                                    it.stop()
                                }
                            }
                            // This callback runs on the timer thread, not the UI thread.
                            listener?.onPlayerControlMaxTimeReached()
                        } else {
                            playerControl?.let {
                                milliseconds += 1
                                it.progress = milliseconds
                            }
                        }
                    }
                }
            }, 0, 1000)
        }
    }

    override fun onPlayerControlPause() {
        // A cancelled Timer cannot schedule again, so the reference is cleared and the next play
        // creates a new one.
        timer?.cancel()
        timer = null
    }

    /**
     * Goes through the same guard as the play button, so calling it while playing does nothing.
     */
    fun startPlayerControl() {
        setPlayerControlPlaying(true)
    }

    fun updateSliderVideoRealTime(arrData: JSONArray) {
        try {
            // Deserialize the JSON string into a list of Channel objects
            val listType: Type = ChannelListTypeToken().type
            // Gson maps JSON keys to Channel properties by name, so the keys must match those
            // property names exactly.
            val channels: List<Channel> = Gson().fromJson(arrData.toString(), listType)

            // Channel i-1 feeds the player whose number is i. If there are fewer channels than
            // players, the index throws after the earlier players have already been updated.
            for (i in 1 .. players.size) {
                val data = channels[i - 1]
                // Protocol priority is RTSP, then RTMP, then DASH, then HLS. For example, a
                // channel with only mpeg_dash and HLS set plays its DASH URL; a channel with none
                // set is skipped.
                val source = data.rtsp_uri ?: data.rtmp_uri ?: data.mpeg_dash ?: data.HLS
                source?.let { s ->
                    // Players already on this url are left as they are
                    players.firstOrNull { it.playerNum == i && it.url != s }?.let { player ->
                        (context as Activity).runOnUiThread {
                            player.url = s
                            player.start()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Parse, type and index errors are printed and dropped, so the players keep their
            // current streams.
            e.printStackTrace()
        }
    }

    /**
     * Clears every child of the map container, including a web view added by setMapView.
     */
    fun removeViewMapView() {
        mapView?.removeAllViews()
    }

    /**
     * All properties are nullable because any stream type may be absent from a channel's JSON.
     */
    data class Channel(
        val rtsp_uri: String?,
        val rtmp_uri: String?,
        val mpeg_dash: String?,
        val HLS: String?
    )

    companion object {
        /**
         * JvmField exposes this as a plain static field to Java callers, with no getter or setter.
         */
        @JvmField
        var isFirstTime = true
    }
}

/*
 * Callbacks telling a listener that player control started or paused playback.
 */
package com.belmevex.vn.activities.slidervideo

interface SliderVideoViewPlayerControlListener {
    fun onPlayerControlPlay()
    fun onPlayerControlPause()
}

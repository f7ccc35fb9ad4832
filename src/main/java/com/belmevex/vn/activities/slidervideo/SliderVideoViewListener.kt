/*
 * Callbacks for a slider video view closing or hitting its maximum play time.
 */
package com.belmevex.vn.activities.slidervideo

interface SliderVideoViewListener {
    fun onSliderVideoViewClose()
    fun onPlayerControlMaxTimeReached()
}

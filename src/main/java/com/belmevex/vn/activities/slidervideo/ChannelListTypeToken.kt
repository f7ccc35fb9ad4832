/*
 * Gson type token describing a MutableList of SliderVideoView.Channel for deserialization.
 */
package com.belmevex.vn.activities.slidervideo

import com.google.gson.reflect.TypeToken

class ChannelListTypeToken internal constructor() : TypeToken<MutableList<SliderVideoView.Channel>>()

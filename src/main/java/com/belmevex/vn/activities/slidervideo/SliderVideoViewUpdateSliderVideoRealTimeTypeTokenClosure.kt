package com.belmevex.vn.activities.slidervideo

import com.google.gson.reflect.TypeToken

class SliderVideoViewUpdateSliderVideoRealTimeTypeTokenClosure internal constructor() : TypeToken<MutableList<SliderVideoView.Channel>>()

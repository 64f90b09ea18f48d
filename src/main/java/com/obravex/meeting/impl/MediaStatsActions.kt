package com.obravex.meeting.impl

import com.alibaba.fastjson.JSONObject

/**
 * Hands the media stats to the caller on the main thread.
 */
internal class MediaStatsSuccessAction(private val cb: MediaStatsCallback, private val stats: JSONObject) : () -> Unit {
    override fun invoke() {
        cb.callback.onMediaStatus(stats)
    }
}

/**
 * Tells the caller on the main thread that no stats could be read.
 */
internal class MediaStatsFailureAction(private val cb: MediaStatsCallback) : () -> Unit {
    override fun invoke() {
        cb.callback.onMediaStatus(null)
    }
}

package com.obravex.meeting.api.render

/**
 * Where a client's video is drawn (see AMSDKTextureRenderView).
 */
interface AMSDKVideoCanvas {
    val isReleased: Boolean
}

package com.obravex.meeting.api.render

/**
 * Renderer events; they may arrive off the main thread.
 */
interface AMSDKRendererEvents {

    fun onFirstFrameRendered()

    fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
}

package com.obravex.meeting.api.render

import com.obravex.mediasdk.render.AMRTCEglBase

/**
 * The rendering context shared by the render views and the media engine of one meeting.
 */
class AMSDKEglBase {
    val rtcEglBase = AMRTCEglBase()
}

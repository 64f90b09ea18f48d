package com.obravex.meeting.api.render

import android.content.Context
import com.obravex.mediasdk.render.AMRTCRenderView

/**
 * The view a client's video is drawn in: add it to a client with AMSDKMeetingClient.addRenderView.
 * Unless setAutoRelease(false) is called, it is released when it leaves the window.
 */
class AMSDKTextureRenderView(context: Context) : AMRTCRenderView(context), AMSDKVideoCanvas {

    private var eglBase: AMSDKEglBase? = null
    private var rendererEvents: AMSDKRendererEvents? = null
    private var autoRelease = true
    private var released = false

    override val isReleased: Boolean
        get() = released

    /**
     * Scaling when the video and the view have the same orientation.
     */
    var scalingType = AMSDKScalingType.SCALE_ASPECT_BALANCED
        @JvmName("updateScalingType") set

    /**
     * Scaling when the video and the view have different orientations.
     */
    private var mismatchScalingType = AMSDKScalingType.SCALE_ASPECT_BALANCED

    @JvmOverloads
    fun init(eglBase: AMSDKEglBase, events: AMSDKRendererEvents? = null) {
        this.eglBase = eglBase
        this.rendererEvents = events
        released = false
    }

    fun setMirror(mirror: Boolean) {
        scaleX = if (mirror) -1f else 1f
    }

    fun setScalingType(type: AMSDKScalingType) {
        setScalingType(type, type)
    }

    fun setScalingType(matchOrientation: AMSDKScalingType, mismatchOrientation: AMSDKScalingType) {
        scalingType = matchOrientation
        mismatchScalingType = mismatchOrientation
    }

    fun setAutoRelease(autoRelease: Boolean) {
        this.autoRelease = autoRelease
    }

    fun release() {
        released = true
        rendererEvents = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (autoRelease) {
            release()
        }
    }
}

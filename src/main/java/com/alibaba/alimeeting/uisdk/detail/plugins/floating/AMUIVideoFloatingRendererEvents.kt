/*
 * Reacts to render events for the floating card's video view. On the first frame it marks the
 * layout and posts a task to the main thread that makes the layout's current render view visible;
 * resolution changes are ignored.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.floating

import android.view.View
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.AMUISchedulerUtils
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.render.AMSDKEglBase
import com.obravex.meeting.api.render.AMSDKRendererEvents

internal class AMUIVideoFloatingRendererEvents(
    private val layout: AMUIVideoFloatingLayout,
    private val eglBase: AMSDKEglBase,
    private val client: AMSDKMeetingClient
) : AMSDKRendererEvents {
    override fun onFirstFrameRendered() {
        AMUISDKLogger.d(this, AMUIVideoFloatingLayout.TAG, "floating video first frame rendered")
        layout.firstFrameRendered = true
        // The view change runs through the main scheduler, not on this callback's thread.
        AMUISchedulerUtils.scheduleMain(FirstFrameRunnable(this))
    }

    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
    }

    class FirstFrameRunnable(private val events: AMUIVideoFloatingRendererEvents) : Runnable {
        override fun run() {
            // Reads curRenderView when the task runs, so after release the null check makes the
            // task do nothing.
            events.layout.curRenderView?.visibility = View.VISIBLE
        }

    }
}

/*
 * Renderer callback that uses AMUISchedulerUtils.scheduleMain to switch the detail activity to a
 * landscape or portrait layout when the video resolution changes, then records the chosen mode in
 * mFullScreenMode.
 */
package com.alibaba.alimeeting.uisdk.detail

import com.alibaba.alimeeting.uisdk.utils.AMUISchedulerUtils
import com.obravex.meeting.api.render.AMSDKRendererEvents

class FrameRenderEvents(val activity: AMUIMeetingDetailActivity) : AMSDKRendererEvents {

    override fun onFirstFrameRendered() {
        // do nothing
    }

    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        AMUISchedulerUtils.scheduleMain(Runnable {
            // Equal width and height counts as portrait, and rotation is ignored: 1280x720 gives
            // landscape, while 720x1280 or 720x720 gives portrait.
            val displayMode = if (videoWidth > videoHeight) {
                activity.setLandscapeLayout()
                "landscape"
            } else {
                activity.setPortraitLayout()
                "portrait"
            }
            activity.mFullScreenMode = displayMode
        })
    }
}

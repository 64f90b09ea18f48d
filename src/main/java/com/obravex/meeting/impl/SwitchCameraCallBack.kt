/*
 * Wraps a camera-switch callback: on completion it clears the manager's switching flag, schedules
 * a reset action on the main thread, then forwards the result to the optional inner callback.
 */
package com.obravex.meeting.impl

import com.obravex.mediasdk.rtc.AMRTCMediaFactory
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils

internal class SwitchCameraCallBack(
    val manager: AMSDKMeetingManagerImpl,
    val callBack: AMRTCMediaFactory.SwitchDeviceCallBack?
) : AMRTCMediaFactory.SwitchDeviceCallBack {
    override fun onDeviceSwitchCompleted(success: Boolean, code: Int, message: String?) {
        manager.isSwitchingCamera.set(false)
        AMSDKSchedulerUtils.scheduleMain(SwitchCameraResetAction(this))
        callBack?.onDeviceSwitchCompleted(success, code, message)
    }

}

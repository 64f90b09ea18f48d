package com.obravex.meeting.impl

import com.obravex.meeting.api.device.AMSDKDeviceManager
import com.obravex.meeting.impl.device.AMSDKDeviceManagerImpl

/**
 * On the main thread after a camera switch: the device callbacks learn the camera now in use.
 */
internal class SwitchCameraResetAction(private val cb: SwitchCameraCallBack) : () -> Unit {
    override fun invoke() {
        (AMSDKDeviceManager.getManager(cb.manager.meetingConfigs.appContext) as? AMSDKDeviceManagerImpl)?.onCameraSwitched()
    }
}

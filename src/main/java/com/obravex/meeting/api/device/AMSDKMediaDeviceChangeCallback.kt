/*
 * Listener for device additions and removals, the selected audio output, and camera switches.
 */
package com.obravex.meeting.api.device

/**
 * 设备变化回调
 */
interface AMSDKMediaDeviceChangeCallback {

    fun onAudioOutputDeviceChanged(device: AMSDKMediaDevice)

    fun onMediaDeviceChange(isAdd: Boolean, device: AMSDKMediaDevice)

    fun onVideoInputDeviceChanged(device: AMSDKMediaDevice)
}

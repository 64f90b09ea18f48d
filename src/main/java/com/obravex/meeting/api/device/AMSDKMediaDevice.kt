package com.obravex.meeting.api.device

/**
 * A media device: an audio input or output or a camera.
 */
open class AMSDKMediaDevice(
    val deviceId: String,
    val deviceName: String,
    val deviceType: AMSDKMediaDeviceType,
    val transportType: AMSDKMediaDeviceTransportType
)

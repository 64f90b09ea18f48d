/*
 * Groups fixed string tags that name what triggered an operation, such as a user action, a camera
 * switch or a status sync, so callers share one spelling of each tag.
 */
package com.obravex.meeting.impl.loggor

object AMSDKOperationSource {
    const val USER_OPERATION: String = "user"
    const val ENABLE_CAMERA: String = "enableCamera"
    const val REQUEST_AUDIO_MUTE_AUTO_MUTE: String = "userAudioRequest"
    const val CHECK_STATUS_WS_CONNECT: String = "syncStatusWsConnected"
    const val SYNC_VIDEO_STATUS: String = "syncVideoStatus"
    const val CAMERA_STATUS_ERROR: String = "cameraStatusError"
    const val SCREEN_STATUS_CHANGE: String = "screenStatusChange"
    const val PUBLISHER_ONLINE_SYNC_STATUS: String = "publisherOnlineSyncStatus"
}

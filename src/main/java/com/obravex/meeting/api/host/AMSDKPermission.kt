package com.obravex.meeting.api.host

/**
 * The permissions the host controls.
 */
enum class AMSDKPermission {
    UnMuteAudio,
    UnMuteVideo,
    ShareScreen,
    Chat
}

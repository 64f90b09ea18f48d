package com.obravex.meeting.api.member

/**
 * Which status of a client changed.
 */
enum class AMSDKStatusEvent {
    STATUS_ONLINE,
    STATUS_VIDEO,
    STATUS_AUDIO,
    STATUS_MAIN_SPEAKER,
    STATUS_NETWORK_QUALITY,
    STATUS_TALKING,
    STATUS_RINGING,
    STATUS_STREAM_READY
}

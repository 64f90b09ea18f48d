package com.obravex.meeting.api.member

/**
 * The kind of client in the meeting.
 */
enum class AMSDKClientType {
    TYPE_USER,
    TYPE_MEETING_ROOM,
    TYPE_SCREEN_SHARE,
    TYPE_MCU
}

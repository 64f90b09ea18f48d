package com.obravex.meeting.api.member

/**
 * How the client list changed.
 */
enum class AMSDKClientListEvent {
    EVENT_INIT,
    EVENT_ADD,
    EVENT_REMOVE
}

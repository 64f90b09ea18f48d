package com.obravex.meeting.api.member

/**
 * The phone a client is called on.
 */
enum class AMSDKCallType {
    CELL_PHONE,
    EXTENSION_PHONE
}

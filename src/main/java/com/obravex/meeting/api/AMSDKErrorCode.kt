package com.obravex.meeting.api

/**
 * The error codes reported by the sdk; the name is used as the string error code.
 */
enum class AMSDKErrorCode {
    SUCCEED,
    INVALID_INVOCATION,
    ILLEGAL_PARAMETERS,
    UNEXPECTED_STATUS,
    PERMISSION_NOT_GRANTED,
    INITIALIZE_FAILED,
    JOIN_MEETING_TIMEOUT,
    MEDIA_SERVER_CONNECT_FAILED,
    MEDIA_NEGOTIATION_FAILED,
    MEDIA_ROOM_FULL,
    MEDIA_ROOM_LOCKED,
    MEDIA_ROOM_NOT_EXIST
}

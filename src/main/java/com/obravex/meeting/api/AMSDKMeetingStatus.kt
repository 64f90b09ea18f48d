package com.obravex.meeting.api

/**
 * The status of the meeting.
 */
enum class AMSDKMeetingStatus {
    STATUS_IDLE,
    STATUS_JOINING,
    STATUS_JOINED,
    STATUS_REJOINING,
    STATUS_FINISHED,
    STATUS_ERROR
}

/*
 * Each value is a bare constant; its name and ordinal are all it carries.
 */
package com.obravex.meeting.api

/**
 * Why the meeting is over.
 */
enum class AMSDKFinishCode {
    HANGUP_BY_SELF,
    HANGUP_BY_SERVER,
    ICE_CONNECT_FAILED,
    MEETING_CANCELLED,
    NORMAL_QUIT,
    SIGNALING_CONNECT_FAILED,
    REMOVED_FROM_MEETING,
    SIGNALING_ERROR
}

/*
 * Enumerates why a meeting ended, from the user's own hangup to signalling, ICE and server-side
 * endings.
 */
package com.alibaba.alimeeting.uisdk

/**
 * 会议结束原因，见 AMUIMeetingCallBack.onMeetingFinished
 */
enum class AMUIFinishCode {
    HANGUP_BY_SELF, HANGUP_BY_SERVER, ICE_CONNECT_FAILED, MEETING_CANCELED, NORMAL_QUIT, SIGNALING_CONNECT_FAILED,
    REMOVED_FROM_MEETING, SIGNALING_ERROR
}

package com.obravex.meeting.impl.initialize

/**
 * A join through the meeting server's WebSocket channel.
 */
interface IAMSDKWSMeetingConfig : IAMSDKBaseMeetingConfig {
    val userId: String
    val userName: String?
    val memberUuid: String
    val meetingToken: String
    val meetingDomain: String
    val clientAppId: String
}

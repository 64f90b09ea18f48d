package com.obravex.meeting.impl.initialize

/**
 * Meeting Member Ws Config Info
 */
class AMSDKMemberMeetingConfig(
    /**
     * Returns the shared config object itself, so changes to its var fields, such as
     * defaultCameraOpen, are seen by every holder.
     */
    override val commonConfig: AMSDKCommonMeetingConfig,
    override val userId: String,
    /**
     * This is the only nullable getter here, so callers must handle a missing user name.
     */
    override val userName: String?,
    override val memberUuid: String,
    override val meetingToken: String,
    override val meetingDomain: String,
    override val clientAppId: String
) : IAMSDKWSMeetingConfig

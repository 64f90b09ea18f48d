package com.obravex.meeting.impl.initialize

/**
 * Meeting Member Ws Config Info
 */
class AMSDKMemberMeetingConfig(
    private val commonConfig: AMSDKCommonMeetingConfig,
    private val userId: String,
    private val userName: String?,
    private val memberUuid: String,
    private val meetingToken: String,
    private val meetingDomain: String,
    private val clientAppId: String
) : IAMSDKWSMeetingConfig {
    /**
     * Returns the shared config object itself, so changes to its var fields, such as
     * defaultCameraOpen, are seen by every holder.
     */
    override fun getCommonConfig(): AMSDKCommonMeetingConfig {
        return commonConfig
    }

    override fun getUserId(): String {
        return userId
    }

    /**
     * This is the only nullable getter here, so callers must handle a missing user name.
     */
    override fun getUserName(): String? {
        return userName
    }

    override fun getMemberUuid(): String {
        return memberUuid
    }

    override fun getMeetingToken(): String {
        return meetingToken
    }

    override fun getMeetingDomain(): String {
        return meetingDomain
    }

    override fun getClientAppId(): String {
        return clientAppId
    }

}

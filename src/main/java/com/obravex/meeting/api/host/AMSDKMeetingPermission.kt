package com.obravex.meeting.api.host

/**
 * 会议权限实体
 */
class AMSDKMeetingPermission(
    /**
     * 禁止解麦克风
     */
    val unMuteAudio: Boolean = false,

    /**
     * 禁止解摄像头
     */
    val unMuteVideo: Boolean = false,

    /**
     * 禁止共享
     */
    val share: Boolean = false,

    /**
     * 禁止聊天
     */
    val chat: Boolean = false
)

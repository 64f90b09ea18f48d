package com.obravex.meeting.api.host

/**
 * 会议成员 host 权限实体
 */
class AMSDKClientPermission(
    /**
     * 解麦克风
     */
    val unMuteAudio: Boolean = false,

    /**
     * 解摄像头
     */
    val unMuteVideo: Boolean = false,

    /**
     * 共享
     */
    val share: Boolean = false
)

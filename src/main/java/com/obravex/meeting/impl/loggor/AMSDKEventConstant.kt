/*
 * Holds the fixed string names for the conference log module and for the events logged under it:
 * joining, in-meeting actions, leaving, network, device, host, media and mute states.
 */
package com.obravex.meeting.impl.loggor

/**
 * Each entry is a const val, so its string is inlined into callers at compile time, and a changed
 * value only reaches code that is recompiled.
 */
object AMSDKEventConstant {
    // 日志模块 - 会议
    const val MODULE_MEETING = "conference"

    // 加入会议事件
    const val INIT_ERROR = "initError"
    const val INIT_WARN = "initWarn"
    const val API_ERROR = "apiError"
    const val ENTER_ROOM = "enterRoom"

    // 会中事件
    const val CALL_IN_MEETING: String = "callInConference"  // 呼叫进入会议
    const val HANG_UP_IN_MEETING: String = "hangupInConference"  // 挂断会议
    const val ACTION_SEND_MESSAGE: String = "sendMessage"  // 发送消息

    // 结束会议
    const val HANG_UP: String = "hangup"
    /**
     * "hangup" and "hangupInConference" are distinct strings, so ending the meeting and hanging up
     * in the meeting are recorded as separate events.
     */
    const val EVENT_LEAVE_ROOM: String = "leaveRoom"

    // 呼叫链路事件
    const val NETWORK_CALL: String = "networkCall"  // 网络呼叫

    // 网络状态事件
    const val WEAK_STATUS: String = "weakNet"  // 弱网状态
    const val CHANNEL_STATUS_CHANGE: String = "statusChannelStatus"  // 通道状态

    // 设备/外设状态
    const val LOCAL_CAMERA_DisConnect: String = "LocalCameraDisconnect"
    /**
     * The values are case-sensitive strings, and some start with an upper-case letter, as here and
     * on the WSS lines, so use them as spelled.
     */
    const val DEVICE_MSG_WARN: String = "DeviceMsgWarn"
    const val OPEN_CAMERA_WARN: String = "OpenLocalCameraWarn"

    // 其他事件
    const val EVENT_SIGNAL_ERROR: String = "signalError"
    const val EVENT_MEETING_CALLBACK: String = "receiveMeetingCallback"  // 会议回调
    const val EVENT_MEETING_CONTROL: String = "receiveMeetingControl"  // 会议控制
    const val EVENT_MEETING_STATUS: String = "receiveMemberStatus"  // 会议成员状态
    const val EVENT_WSS_CLOSED: String = "ConferenceWssClosed"  // WSS连接关闭
    const val EVENT_WSS_RECONNECT_WARN: String = "WSReconnectWarn"  // WSS重连警告

    // 投屏/会议阶段事件
    const val PROJECTOR_LOADED: String = "projectLoaded"
    const val MEETING_STAGE: String = "meetingStage"

    // 视频同步
    const val SYNC_VIDEO_STATUS: String = "syncVideoStatus"

    const val MEDIA_STATUS: String = "mediaStatus"

    // 主持人
    const val HOST_WARN: String = "hostWarn"

    // 本地操作邀请
    const val ASK_MUTE: String = "askMute"
    const val ASK_UNMUTE: String = "askUnmute"

    // 静音状态
    const val MUTE_AUDIO: String = "mute"  // 麦克风静音
    /**
     * The bare "mute" and "unmute" are for the microphone, while the video and speaker values add
     * a word to tell them apart.
     */
    const val UNMUTE_AUDIO: String = "unmute"  // 麦克风取消静音
    const val MUTE_VIDEO: String = "muteVideo"  // 视频静音
    const val UNMUTE_VIDEO: String = "unmuteVideo"  // 视频取消静音
    const val MUTE_SPEAKER: String = "speakerMute"  // 扬声器静音
    const val UNMUTE_SPEAKER: String = "speakerUnmute"  // 扬声器取消静音

    // 音频自动调节
    const val ENABLE_AUTO_AUDIO_ADJUST: String = "enableAutoAudioAdjust"
    const val DISABLE_AUTO_AUDIO_ADJUST: String = "disableAutoAudioAdjust"
}

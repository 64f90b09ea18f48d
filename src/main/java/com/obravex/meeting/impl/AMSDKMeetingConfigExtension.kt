/*
 * Groups the string keys for extra meeting-configuration entries, such as connection mode, channel
 * type, bitrate, audio focus and forced video size, plus one default client type value, in a
 * single object that implements AMSDKProguardKeep.
 */
package com.obravex.meeting.impl

import com.obravex.meeting.impl.utils.AMSDKProguardKeep

object AMSDKMeetingConfigExtension : AMSDKProguardKeep {
    const val KEY_CONNECTION_MODE = "connectionMode"
    const val KEY_CHANNEL_TYPE = "channelType"
    const val KEY_DATA_CHANNEL = "dataChannelEnabled"

    const val KEY_NETWORK_CLIENT = "networkClient"
    const val KEY_EXTRA_EVENT_PARAMS = "extraEventParams"
    const val KEY_IS_MCU = "isMcu"
    const val KEY_USE_PRE = "usePre"

    const val KEY_MEMBER_TYPE = "memberType"

    /**
     * A value rather than a key: the other constants name entries, while this one is a client type
     * string.
     */
    const val DEFAULT_CLIENT_TYPE = "Android_mediaSDK"


    // 透传参数
    const val KEY_BIZ_PARAMS = "bizParams"

    // 视频编码codec 码率
    const val KEY_VIDEO_BITRATE = "videoBitrate"

    // 是否自动调节音频焦点
    const val KEY_AUTO_ADJUST_AUDIO_FOCUS = "autoAdjustAudioFocus"

    // 日程id
    const val KEY_APPOINTMENT_ID = "appointmentId"

    // 强制视频宽高
    const val KEY_FORCE_VIDEO_WIDTH = "force_video_width"
    const val KEY_FORCE_VIDEO_HEIGHT = "force_video_height"
}

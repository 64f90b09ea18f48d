/*
 * Enumerates member state changes: presence, camera and microphone mute, main speaker, network and
 * talking.
 */
package com.alibaba.alimeeting.uisdk

/**
 * 成员状态变化事件，见 AMUIMeetingCallBack.onClientStatusChanged
 */
enum class AMUIClientStatusEvent {
    ONLINE, OFFLINE, VIDEO_UNMUTE, VIDEO_MUTE, AUDIO_UNMUTE, AUDIO_MUTE, MAIN_SPEAKER, NETWORK_STATUS, START_TALKING, STOP_TALKING
}

package com.obravex.meeting.impl.member

import com.obravex.meeting.api.AMSDKNetworkQuality
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.impl.status.AMSDKCallState

/**
 * A change of one member's device. deviceMsgType: 0 online, 1 offline, 2 audio mute, 3 video mute,
 * 4 talking, 5 stream ready (video), 6 ignored, 7 network quality. updateOtherState lets an online
 * message for a known device overwrite its state.
 */
class AMSDKDeviceMsg(
    val deviceMsgType: Int,
    val deviceType: Int,
    val hasVideo: Boolean = false,
    val uuid: String? = null,
    val mute: Boolean = false,
    val vmute: Boolean = false,
    video: Boolean = false,
    val networkQuality: AMSDKNetworkQuality = AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY,
    networkStatus: AMSDKNetworkStatus = AMSDKNetworkStatus.NORMAL,
    val phoneNum: String? = null,
    private val talking: Boolean = false,
    private val callState: AMSDKCallState? = null,
    val updateOtherState: Boolean = false
) {
    val streamReady = video
    val netStatus = networkStatus

    fun isTalking() = talking

    /**
     * The member is still being called on this device, so its going offline ends no call.
     */
    fun isOnline() = callState != null

    override fun toString(): String {
        return "DeviceMsg{type:$deviceMsgType device:$deviceType uuid:$uuid video:$hasVideo mute:$mute vmute:$vmute " +
                "ready:$streamReady net:$networkQuality/$netStatus phone:$phoneNum talking:$talking call:${callState?.status}}"
    }
}

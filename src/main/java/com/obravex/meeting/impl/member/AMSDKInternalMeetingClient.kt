/*
 * Adds to the public meeting client the state that the member manager applies as messages arrive:
 * a replaceable user profile, an attached media stream, and the creator, ringing and main-speaker
 * flags. It also carries internal video and mute calls that take an operation label.
 */
package com.obravex.meeting.impl.member

import com.obravex.mediasdk.stream.AMRTCMediaStream
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * A meeting client as the SDK sees it: its user, its stream and the state changes the member manager
 * applies to it.
 */
interface AMSDKInternalMeetingClient : AMSDKMeetingClient {
    val user: AMSDKUser?

    fun getMediaStream(): AMRTCMediaStream?

    fun setMediaStream(stream: AMRTCMediaStream?)

    fun updateUser(user: AMSDKUser)

    fun updateReceiveRemoteStream(receiveRemoteStream: Boolean)

    fun updateNetworkStatus(status: AMSDKNetworkStatus)

    fun setIsCreator(isCreator: Boolean)

    fun setIsRing(isRing: Boolean)

    fun getRoomType(): String

    fun setScreenShare(isScreenShare: Boolean)

    fun setMainSpeaker(isMainSpeaker: Boolean)

    fun enableVideoInternal(enable: Boolean, operation: String, callBack: AMSDKActionCallBack?)

    fun muteAudioInternal(isMute: Boolean, operation: String, callBack: AMSDKActionCallBack?)

    fun muteVideoInternal(isMute: Boolean, operation: String, callBack: AMSDKActionCallBack?)

    /**
     * The member manager calls this for each device that comes with a user message and for each
     * device message, checking isOnline before and after the latter.
     */
    fun updateDeviceState(deviceMsg: AMSDKDeviceMsg)

    fun kickFromConference()
}

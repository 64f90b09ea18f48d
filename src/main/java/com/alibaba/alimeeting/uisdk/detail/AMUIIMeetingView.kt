/*
 * Contract through which the meeting presenter's delegate callback passes SDK events to the
 * screen. Every implementation must handle the events that have no default body; the others have
 * empty defaults and can be overridden when needed.
 */
package com.alibaba.alimeeting.uisdk.detail

import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent

internal interface AMUIIMeetingView {
    fun onMeetingJoined()

    fun onMeetingFinish(code: AMSDKFinishCode, reason: String?)

    /**
     * onlineCount and offlineCount are the sizes of the delegate's uuid lists after the change,
     * and they count only user and meeting-room clients.
     */
    fun onClientListChange(
        list: List<AMSDKMeetingClient>,
        event: AMSDKClientListEvent,
        onlineCount: Int,
        offlineCount: Int
    )

    fun onClientStatusChange(
        client: AMSDKMeetingClient,
        event: AMSDKStatusEvent,
        onlineCount: Int,
        offlineCount: Int
    )

    fun onError(code: AMSDKErrorCode, reason: String?)

    fun onChannelMessage(msg: String) {}

    fun onMeetingStatusChange(status: AMSDKMeetingStatus) {
    }

    fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean)

    fun onChatMessage(msg: AMSDKChatMessage, client: AMSDKMeetingClient?) {
    }

    /**
     * 讲者音频静音请求
     */
    fun onReceiveAudioMuteRequest(requester: AMSDKMeetingClient, mute: Boolean) {
    }

    /**
     * 啸叫检测状态变化
     */
    fun onWhistlingNoiseStatusChange() {
    }

    fun finishView()
}

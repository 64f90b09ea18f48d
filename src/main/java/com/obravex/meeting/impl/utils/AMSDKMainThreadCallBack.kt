/*
 * Wraps a meeting callback so every event, from whatever thread, is delivered on the main looper
 * through AMSDKSchedulerUtils.scheduleMain. Each override only calls post, which reads delegate
 * once and queues the call on that instance. While delegate is null, events are dropped.
 */
package com.obravex.meeting.impl.utils

import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMeetingCallBack
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent

/**
 * Forwards every callback to the delegate on the main thread, in the order they were made. Each
 * post keeps the delegate it had when posted, so a final onError or onMeetingFinish still arrives
 * after stopMeetingCallBack.
 */
class AMSDKMainThreadCallBack : AMSDKMeetingCallBack() {
    /**
     * Volatile, so a callback raised on a worker thread sees a delegate set or cleared on another
     * thread.
     */
    @Volatile
    var delegate: AMSDKMeetingCallBack? = null

    /**
     * Affects only events raised after this call. Posts already queued still reach the old
     * delegate.
     */
    fun stopMeetingCallBack() {
        delegate = null
    }

    private fun post(action: AMSDKMeetingCallBack.() -> Unit) {
        // Read once into target, so clearing delegate between post and run cannot lose an event
        // that was already accepted.
        val target = delegate ?: return
        AMSDKSchedulerUtils.scheduleMain { target.action() }
    }

    override fun onMeetingJoined() = post { onMeetingJoined() }

    override fun onMeetingFinish(code: AMSDKFinishCode, reason: String?) = post { onMeetingFinish(code, reason) }

    override fun onError(code: AMSDKErrorCode, reason: String?) = post { onError(code, reason) }

    override fun onChannelMessage(msg: String) = post { onChannelMessage(msg) }

    override fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean) =
        post { onStreamStatusChange(client, streamActive) }

    override fun onMeetingStatusChange(status: AMSDKMeetingStatus) = post { onMeetingStatusChange(status) }

    override fun onWhistlingNoiseStatusChange() = post { onWhistlingNoiseStatusChange() }

    override fun onChatMessage(msg: AMSDKChatMessage, client: AMSDKMeetingClient?) = post { onChatMessage(msg, client) }

    override fun onReceiveAudioMute(requester: AMSDKMeetingClient, mute: Boolean) =
        post { onReceiveAudioMute(requester, mute) }

    override fun onReceiveMeetingCommand(command: String?) = post { onReceiveMeetingCommand(command) }

    override fun onClientListChange(clients: List<AMSDKMeetingClient>, event: AMSDKClientListEvent) =
        post { onClientListChange(clients, event) }

    override fun onClientStatusChange(client: AMSDKMeetingClient, statusEvent: AMSDKStatusEvent) =
        post { onClientStatusChange(client, statusEvent) }
}

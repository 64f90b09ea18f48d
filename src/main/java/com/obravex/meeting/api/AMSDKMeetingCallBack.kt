package com.obravex.meeting.api

import com.obravex.meeting.api.member.AMSDKClientStatusChangeListener
import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * The meeting callback.
 */
abstract class AMSDKMeetingCallBack : AMSDKClientStatusChangeListener {

    /**
     * Meeting already start and joined in.
     */
    abstract fun onMeetingJoined()

    /**
     * Meeting end, notify why is over.
     */
    abstract fun onMeetingFinish(code: AMSDKFinishCode, reason: String?)

    /**
     * Sdk error.
     */
    abstract fun onError(code: AMSDKErrorCode, reason: String?)

    /**
     * Channel message notify.
     */
    open fun onChannelMessage(msg: String) {
    }

    /**
     * Notify the stream status of the client changed.
     */
    open fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean) {
    }

    /**
     * Notify the meeting status changed.
     */
    open fun onMeetingStatusChange(status: AMSDKMeetingStatus) {
    }

    /**
     * Notify the status of whistling noise changed.
     */
    open fun onWhistlingNoiseStatusChange() {
    }


    /**
     * chat message callback.
     */
    open fun onChatMessage(msg: AMSDKChatMessage, client: AMSDKMeetingClient?) {

    }

    /**
     * Optional hook with an empty default body, so subclasses override it only when they need it;
     * it receives the requesting client and the mute flag.
     */
    open fun onReceiveAudioMute(requester: AMSDKMeetingClient, mute: Boolean) {

    }

    /**
     * Optional hook with an empty default body; the command may be null, so overrides must handle
     * that case.
     */
    open fun onReceiveMeetingCommand(command: String?) {

    }
}

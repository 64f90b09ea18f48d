/*
 * Bridge over an internal message channel for one appointment, with msgChannel, appointmentId and
 * msgObserver held by the base class. When the channel reports a connection, the bridge logs it,
 * records a monitor step and requests the member list under the status topic. Only after that does
 * it tell the observer, if one is set, that the bridge is connected.
 */
package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.utils.json

class AMSDKInternalClientMessageBridgeImpl(msgChannel: AMSDKInternalMessageChannel, appointmentId: Long, msgObserver: AMSDKClientMessageObserver?) : AMSDKBaseClientMessageBridge(msgChannel, appointmentId, msgObserver) {
    override fun logTag(): String {
        return "AMSDKInternalWSMessage"
    }

    override fun onConnected() {
        AMSDKLogger.debug(logTag(), "transport on connected--")
        startStatusEvent()
        msgObserver?.onBridgeConnected()
    }

    /**
     * Builds a "memberlist" message with eventId 10001 and this bridge's appointmentId. It passes
     * a null callback, so no reply handling happens in this method.
     */
    fun startStatusEvent() {
        AMSDKLogger.debug(logTag(), "start send status event")
        AMSDKMonitor.recordProcess("meeting.memberList")
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                AMSDKChannelMsgBody.MSG_TOPIC_STATUS,
                "memberlist",
                json {
                    to("eventId", 10001)
                    to("appointmentId", appointmentId)
                },
            ),
            null,
        )
    }
}

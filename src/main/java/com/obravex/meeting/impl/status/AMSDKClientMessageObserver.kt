/*
 * Receiver for client-level events such as chat, custom commands, mute requests, user and device
 * updates, quitting, removal and host notifications. onBridgeConnected, onReconnecting and
 * onHostMessage have empty defaults, so implementers may skip them. The internal bridge calls
 * onBridgeConnected only after it has sent its member-list request.
 */
package com.obravex.meeting.impl.status

import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.impl.member.AMSDKDeviceMsg
import com.obravex.meeting.impl.member.AMSDKUserMsg

interface AMSDKClientMessageObserver {
    fun onChatMessage(msg: AMSDKChatMessage)

    fun onCustomCommand(messageId: String, body: String?)

    fun onMuteRequest(msg: AMSDKMuteRequest)

    fun onDisconnect(errorMsg: String)

    fun onBridgeConnected() {}

    fun onReconnecting() {}

    fun onUserMsg(type: Int, message: List<AMSDKUserMsg>)

    fun onDeviceMsg(
        message: AMSDKDeviceMsg,
        isInit: Boolean,
    )

    fun onQuit()

    /**
     * Another member (operatorUuid) hung this one up.
     */
    fun onRemoved(operatorUuid: String?)

    /**
     * A host notification (an AMSDKHostEvent string) with its data.
     */
    fun onHostMessage(type: String, data: JSONObject) {}
}

/*
 * Stands between an AMSDKInternalMessageChannel and an AMSDKClientMessageObserver. Channel
 * lifecycle calls are passed on as they are. Each received message has its data parsed as JSON and
 * is routed by sender and type to one observer call. The observer can be replaced or cleared at
 * any time, and with none set, incoming messages are dropped before parsing. An exception while
 * handling one message is logged and does not reach the channel.
 */
package com.obravex.meeting.impl.status

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.impl.AMSDKMemberType
import com.obravex.meeting.impl.host.AMSDKHostEvent
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.member.AMSDKDeviceMsg
import com.obravex.meeting.impl.member.AMSDKUserMsg

/**
 * Turns what the server pushes on the status channel into AMSDKClientMessageObserver calls:
 * memberlist (user message 0 and each member's devices as initial state), userchange (user
 * messages 1-3), devicechange (device messages), chat, muteadvice, appointmentend, hangup and custom
 * commands. It observes its channel from construction on.
 */
abstract class AMSDKBaseClientMessageBridge(
    val msgChannel: AMSDKInternalMessageChannel,
    var appointmentId: Long,
    var msgObserver: AMSDKClientMessageObserver?
) : AMSDKClientMessageBridge, AMSDKChannelObserver {

    init {
        msgChannel.addChannelObserver(this)
    }

    abstract fun logTag(): String

    override fun connect() {
        // Adding the bridge again means a bridge disconnected earlier receives messages after it
        // reconnects.
        msgChannel.addChannelObserver(this)
        msgChannel.connect()
    }

    /**
     * The bridge stops observing first, so the disconnect it asks for is not reported back to it.
     */
    override fun disconnect() {
        msgChannel.removeChannelObserver(this)
        msgChannel.disconnect()
    }

    override fun invokeFunction(function: String) {
        // The raw string is sent without a reply callback.
        msgChannel.sendMessage(function)
    }

    override fun isConnected(): Boolean {
        return msgChannel.isConnected()
    }

    override fun msgChannel(): AMSDKInternalMessageChannel {
        return msgChannel
    }

    override fun updateMessageObserver(observer: AMSDKClientMessageObserver?) {
        msgObserver = observer
    }

    override fun onConnected() {
        msgObserver?.onBridgeConnected()
    }

    override fun onDisconnect(errorMsg: String) {
        msgObserver?.onDisconnect(errorMsg)
    }

    override fun onReconnecting() {
        msgObserver?.onReconnecting()
    }

    override fun onReceived(type: String, message: AMSDKWSMessageResponse, from: String) {
        // Without an observer, the message is neither parsed nor logged.
        val observer = msgObserver ?: return
        try {
            // Missing data becomes an empty object, so absent keys read as null, 0 or false in
            // each branch.
            val data = message.data?.let { JSON.parseObject(it) } ?: JSONObject()
            when {
                // The sender is checked before the type, so a custom command is never routed by
                // its type.
                from == AMSDKChannelMsgBody.MSG_CUSTOM_COMMAND -> {
                    AMSDKMonitor.event("conference", "receiveMeetingCallback", mapOf("type" to type))
                    // The message id comes from the data, then from the envelope, then falls back
                    // to an empty string.
                    observer.onCustomCommand(data.getString("messageId") ?: message.messageId ?: "", data.getString("body"))
                }
                type == "memberlist" -> {
                    AMSDKMonitor.event("conference", "receiveMemberStatus", mapOf("type" to type))
                    // Entries that are not JSON objects are dropped.
                    val members = data.getJSONArray("members")?.filterIsInstance<JSONObject>() ?: emptyList()
                    // Devices are read per member in the same order, so devices[i] belongs to
                    // members[i]. Each one gets deviceMsgType 0 and its member's memberUUID.
                    val devices = members.map { member ->
                        member.getJSONArray("devices")?.filterIsInstance<JSONObject>()
                            ?.map { toDeviceMsg(it, 0, member.getString("memberUUID")) } ?: emptyList()
                    }
                    // The list goes first so each member exists; then every device is sent again
                    // on its own with true. For example, a member with two devices gives one user
                    // message and two device messages.
                    observer.onUserMsg(0, members.mapIndexed { i, member -> toUserMsg(member, devices[i]) })
                    devices.flatten().forEach { observer.onDeviceMsg(it, true) }
                }
                type == "userchange" -> {
                    AMSDKMonitor.event("conference", "receiveMemberStatus", mapOf("type" to type))
                    val members = data.getJSONArray("members")?.filterIsInstance<JSONObject>() ?: emptyList()
                    // The type comes from the data, and a missing one reads as 0, the full-list
                    // type.
                    observer.onUserMsg(data.getIntValue("type"), members.map { toUserMsg(it) })
                }
                type == "devicechange" -> {
                    AMSDKMonitor.event("conference", "receiveMemberStatus", mapOf("type" to type))
                    // Type, uuid and device fields all come from the same top-level object, and
                    // the second argument is false here but true for the member list.
                    observer.onDeviceMsg(toDeviceMsg(data, data.getIntValue("deviceMsgType"), data.getString("uuid")), false)
                }
                type == "chat" -> observer.onChatMessage(data.toJavaObject(AMSDKChatMessage::class.java))
                type == "muteadvice" -> {
                    AMSDKMonitor.event("conference", "receiveMeetingControl", mapOf("type" to type))
                    observer.onMuteRequest(data.toJavaObject(AMSDKMuteRequest::class.java))
                }
                type == "appointmentend" -> {
                    AMSDKMonitor.event("conference", "receiveMeetingControl", mapOf("type" to type))
                    observer.onQuit()
                }
                type == "hangup" -> {
                    AMSDKMonitor.event("conference", "receiveMeetingControl", mapOf("type" to type))
                    observer.onRemoved(data.getString("operatorMemberUUID"))
                }
                // Checked only after the fixed types above.
                type in AMSDKHostEvent.NOTIFICATIONS -> {
                    AMSDKMonitor.event("conference", "receiveMeetingControl", mapOf("type" to type))
                    observer.onHostMessage(type, data)
                }
                else -> AMSDKLogger.debug(logTag(), "unhandled message $from/$type")
            }
        } catch (e: Exception) {
            // The raw data is logged with the error, and the message is then dropped.
            AMSDKLogger.error(logTag(), "handle message $from/$type failed: ${message.data}", e)
        }
    }

    /**
     * memberType follows AMSDKMemberType.innerCode; roomType 0 is a normal room, any other an MCU.
     */
    private fun toUserMsg(member: JSONObject, devices: List<AMSDKDeviceMsg> = emptyList()): AMSDKUserMsg {
        // originalJsonStr keeps the whole member object, so AMSDKUser.getAttribute can read keys
        // that AMSDKUserState has no field for.
        val state = member.toJavaObject(AMSDKUserState::class.java)
        state.originalJsonStr = member.toJSONString()
        // An unknown memberType falls back to MEMBER_INNER; for example, roomType 2 gives "mcu".
        return AMSDKUserMsg(
            state.memberUUID,
            AMSDKMemberType.values().firstOrNull { it.innerCode == state.memberType } ?: AMSDKMemberType.MEMBER_INNER,
            if (state.roomType == 0) "normal" else "mcu",
            state,
            devices
        )
    }

    private fun toDeviceMsg(device: JSONObject, deviceMsgType: Int, uuid: String?): AMSDKDeviceMsg {
        // Always built with updateOtherState true; a missing callState stays null, which makes
        // isOnline false.
        return AMSDKDeviceMsg(
            deviceMsgType,
            device.getIntValue("deviceType"),
            device.getBooleanValue("hasVideo"),
            uuid,
            mute = device.getBooleanValue("mute"),
            vmute = device.getBooleanValue("vmute"),
            video = device.getBooleanValue("streamReady"),
            phoneNum = device.getString("phoneNum"),
            talking = device.getBooleanValue("talking"),
            callState = device.getJSONObject("callState")?.toJavaObject(AMSDKCallState::class.java),
            updateOtherState = true
        )
    }
}

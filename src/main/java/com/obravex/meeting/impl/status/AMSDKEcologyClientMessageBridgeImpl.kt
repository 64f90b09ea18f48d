/*
 * Speaks the meeting protocol over the status channel for the WebSocket join. startStatusEvent
 * asks for the member list, which the inherited parsing then handles. Each control, meeting or
 * chat action goes out as a topic and type message whose AMSDKMessageCallBack is mapped back to
 * the caller's callback. appointmentId goes into the member-list and audio-mute requests and can
 * be replaced through updateMeetingInfo. userToken is sent only when registering again after a
 * reconnect.
 */
package com.obravex.meeting.impl.status

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.impl.actions.AMSDKMeetingActionHandler
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient
import com.obravex.meeting.impl.utils.json

/**
 * The WebSocket join path's bridge, which is also its action handler: every action is a request on
 * the status channel, answered through its callback.
 */
class AMSDKEcologyClientMessageBridgeImpl(
    msgChannel: AMSDKInternalMessageChannel,
    appointmentId: Long,
    msgObserver: AMSDKClientMessageObserver?,
    private val userToken: String?
) : AMSDKBaseClientMessageBridge(msgChannel, appointmentId, msgObserver), AMSDKMeetingActionHandler {

    override fun logTag(): String {
        return "AMSDKEcologyWSMessage"
    }

    /**
     * Set by the first member-list request and never cleared; volatile so that onConnected on
     * another thread sees the write.
     */
    @Volatile
    private var statusStarted = false

    /**
     * A reconnect after the member list was asked for registers again with the user token and asks
     * for the list again, so the member is back in the meeting.
     */
    override fun onConnected() {
        if (statusStarted) {
            // This runs before the observer hears of the connection, so a connect before
            // startStatusEvent sends neither message.
            msgChannel.sendMessage(AMSDKChannelMsgBody(AMSDKChannelMsgBody.MSG_TOPIC_WS, "register", json { to("token", userToken) }), null)
            startStatusEvent()
        }
        super.onConnected()
    }

    /**
     * Asks for the member list, which the server pushes back as "memberlist".
     */
    fun startStatusEvent() {
        statusStarted = true
        AMSDKLogger.debug(logTag(), "start send status event")
        AMSDKMonitor.recordProcess("meeting.memberList")
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(AMSDKChannelMsgBody.MSG_TOPIC_STATUS, "memberlist", json {
                to("eventId", 10001)
                to("appointmentId", appointmentId)
            }), null
        )
    }

    /**
     * Adapts two lambdas to the channel's AMSDKMessageCallBack; every call here that wants a reply
     * goes through it.
     */
    private fun request(topic: String, type: String, content: JSONObject, onSuccess: (String?) -> Unit, onFailed: (String, String) -> Unit) {
        msgChannel.sendMessage(AMSDKChannelMsgBody(topic, type, content), object : AMSDKMessageCallBack {
            override fun onSuccess(responseBody: String?) = onSuccess(responseBody)

            override fun onFailed(errCode: String, errMsg: String) = onFailed(errCode, errMsg)
        })
    }

    /**
     * The reply body is ignored and the control topic is the default; a null callBack still sends
     * the request.
     */
    private fun action(type: String, content: JSONObject, callBack: AMSDKActionCallBack?, topic: String = AMSDKChannelMsgBody.MSG_TOPIC_CONTROL) {
        request(topic, type, content, { callBack?.onSuccess() }, { code, msg -> callBack?.onFailed(code, msg) })
    }

    override fun call(client: AMSDKInternalMeetingClient, type: AMSDKCallType, callBack: AMSDKActionCallBack?) {
        // Any type other than EXTENSION_PHONE dials the cellphone; for example, EXTENSION_PHONE
        // sends extensionPhone with type "extension".
        val extension = type == AMSDKCallType.EXTENSION_PHONE
        action("call", json {
            to("memberUUID", client.uuid)
            to("memberId", client.user?.userId)
            to("callNumber", if (extension) client.user?.extensionPhone else client.user?.cellPhone)
            to("type", if (extension) "extension" else "cellphone")
        }, callBack)
    }

    override fun hangUp(client: AMSDKInternalMeetingClient, callBack: AMSDKActionCallBack?) {
        action("hangup", json {
            to("memberUUID", client.uuid)
            to("memberId", client.user?.userId)
        }, callBack)
    }

    override fun hangUpAll(ownerUserId: String, callBack: AMSDKActionCallBack?) {
        action("hangupall", json { to("ownerId", ownerUserId) }, callBack)
    }

    override fun getMeetingInfo(meetingId: String, memberUuid: String, params: Map<String, String?>?, callBack: AMSDKResultCallBack<String>) {
        val content = json {
            to("meetingUUID", meetingId)
            to("memberUUID", memberUuid)
        }
        // Params are merged after the ids, so a param named meetingUUID or memberUUID overrides
        // them.
        params?.let { content.putAll(it) }
        request(AMSDKChannelMsgBody.MSG_TOPIC_MEETING, "getMeetingInfo", content, { callBack.onResult(it) }, { code, msg -> callBack.onError(code, msg) })
    }

    override fun sendMeetingMessage(memberUuid: String, msg: AMSDKChatMessage, callBack: AMSDKActionCallBack?) {
        action("chat", json {
            to("memberUUID", memberUuid)
            // The chat message goes as a nested JSON object on the meeting topic, not the control
            // topic.
            to("message", JSON.toJSON(msg))
        }, callBack, AMSDKChannelMsgBody.MSG_TOPIC_MEETING)
    }

    override fun getDeviceMediaConfig(userId: String, callBack: AMSDKResultCallBack<Map<String, String>>?) {
        // The user id is not sent, and without a callback nothing is requested.
        callBack?.let { getClientConfigs(it) }
    }

    /**
     * The reply is a flat JSON object; every value is handed on as a string.
     */
    override fun getClientConfigs(callBack: AMSDKResultCallBack<Map<String, String>>) {
        request(AMSDKChannelMsgBody.MSG_TOPIC_MEETING, "getClientConfig", JSONObject(), { body ->
            val configs = try {
                // Null values become empty strings; for example, {"a":1,"b":null} gives a="1" and
                // b="".
                JSON.parseObject(body)?.mapValues { it.value?.toString() ?: "" }
            } catch (e: Exception) {
                null
            }
            // A null body passes null to onResult, while a non-null body that yields no object
            // reports error -1.
            if (body != null && configs == null) callBack.onError("-1", "client config is no JSON object: $body") else callBack.onResult(configs)
        }, { code, msg -> callBack.onError(code, msg) })
    }

    override fun updateMeetingInfo(appointmentId: Long) {
        // Only later requests use the new id; nothing is sent again.
        this.appointmentId = appointmentId
    }

    override fun getIceServerList(realParams: Map<String, String>?, resultCallBack: AMSDKResultCallBack<String>) {
        // The params are sent as the content as they are; null params send an empty object.
        request(AMSDKChannelMsgBody.MSG_TOPIC_MEETING, "getIceServerList", JSONObject(realParams ?: emptyMap<String, Any>()),
            { resultCallBack.onResult(it) }, { code, msg -> resultCallBack.onError(code, msg) })
    }

    /**
     * Only the audio mute carries appointmentId, while mute advice and video mute send just the
     * member and the flag.
     */
    override fun muteAudio(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack?) {
        action("mute", json {
            to("memberUUID", uuid)
            to("appointmentId", appointmentId)
            to("mute", isMute)
        }, callBack)
    }

    override fun muteAudioAdvice(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack?) {
        action("muteadvice", json {
            // The member goes under targetMemberUUID here, where the mute actions use memberUUID.
            to("targetMemberUUID", uuid)
            to("mute", isMute)
        }, callBack)
    }

    override fun muteVideo(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack?) {
        action("vmute", json {
            to("memberUUID", uuid)
            to("vmute", isMute)
        }, callBack)
    }
}

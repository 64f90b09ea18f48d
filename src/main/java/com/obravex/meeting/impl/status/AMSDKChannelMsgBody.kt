/*
 * Immutable body handed to the message channel's sendMessage. It carries a topic, an optional type
 * and JSON content, and an optional request id and response flag.
 */
package com.obravex.meeting.impl.status

import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.impl.utils.AMSDKProguardKeep

/**
 * 消息通道的消息体
 */
class AMSDKChannelMsgBody(
    // 消息的topic
    val topic: String,
    // 消息type
    val msgType: String?,
    // 要发送的消息内容
    val content: JSONObject?,
    val requestId: String? = null,
    val isResponse: Boolean = false,
) : AMSDKProguardKeep {
    /**
     * Topic strings for the topic field. The status bridge sends its member-list request under
     * MSG_TOPIC_STATUS.
     */
    companion object {
        const val MSG_TOPIC_WS = "wsmessage"
        const val MSG_TOPIC_MEDIA = "media"
        const val MSG_TOPIC_MEETING = "meeting"
        const val MSG_TOPIC_STATUS = "meeting_status"
        const val MSG_TOPIC_CONTROL = "meeting_control"
        const val MSG_CUSTOM_COMMAND = "custom_command"
    }
}

/*
 * Transport contract covering connect and disconnect, heartbeat, reconnect and observer
 * registration. It can send either a structured body with an optional callback or a raw string.
 */
package com.obravex.meeting.impl.status

interface AMSDKInternalMessageChannel {
    fun connect()

    fun disconnect(notifyDisConnect: Boolean = true)

    fun addChannelObserver(msgObserver: AMSDKChannelObserver?)

    fun removeChannelObserver(msgObserver: AMSDKChannelObserver?)

    fun isConnected(): Boolean

    fun startHeartBeat()

    fun startReconnect()

    fun sendMessage(body: AMSDKChannelMsgBody, callBack: AMSDKMessageCallBack?)

    fun sendMessage(content: String)
}

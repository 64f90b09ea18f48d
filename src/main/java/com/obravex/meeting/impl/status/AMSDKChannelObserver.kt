/*
 * Callback contract for message-channel events, where onReconnecting alone has an empty default.
 */
package com.obravex.meeting.impl.status

interface AMSDKChannelObserver {
    // 消息通道连接成功
    fun onConnected()

    // 消息通道掉线
    fun onDisconnect(errorMsg: String)

    // 通道重连中
    fun onReconnecting() {}

    // 收到消息通道的消息
    fun onReceived(type: String, message: AMSDKWSMessageResponse, from: String)
}

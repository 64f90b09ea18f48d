/*
 * Client-side bridge contract that connects, reports state, exposes its channel and swaps its
 * observer.
 */
package com.obravex.meeting.impl.status

interface AMSDKClientMessageBridge {
    fun connect()

    fun disconnect()

    fun invokeFunction(function: String)

    fun isConnected(): Boolean

    fun msgChannel(): AMSDKInternalMessageChannel

    fun updateMessageObserver(observer: AMSDKClientMessageObserver?)
}

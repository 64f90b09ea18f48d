/*
 * Values compared against the SDK message type to route chat messages.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

object AMUIChatType {
    const val TEXT = "plainText"
    const val INTERACT = "interact"
    const val PERMISSION_ASK = "ask"
}

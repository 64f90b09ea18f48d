/*
 * A process-wide store of the current meeting's chat messages, capped at 200 with the oldest
 * dropped first. onChatMessage skips interact and ask types, flags text from non-publishers as
 * new, and forwards each stored message to the one registered listener.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.text.TextUtils

object AMUIChatMsgManager {

    private const val TAG = "ChatMsgManager"
    private val chatMsgList = arrayListOf<AMUIChatMessageWrapper>()
    private var chatMsgListener : IAMUIMessageAddedListener? = null
    private var curMeetingUuid: String? = null

    var hasNewMessage = false
        private set

    fun clearNewMessageFlag() {
        hasNewMessage = false
    }

    fun onMeetingJoined(meetingUuid: String?) {
        // A different id, including null against non-null, clears the history; rejoining the same
        // meeting keeps it.
        if (!TextUtils.equals(curMeetingUuid, meetingUuid)) {
            chatMsgList.clear()
        }else if (chatMsgList.size > 200) {
            chatMsgList.clear()
        }
        curMeetingUuid = meetingUuid
    }

    fun onChatMessage(msg: AMUIChatMessageWrapper) {
        if (msg.msg.type != AMUIChatType.INTERACT && msg.msg.type != AMUIChatType.PERMISSION_ASK) {
            if (msg.msg.type == AMUIChatType.TEXT && !msg.isPublisher) {
                hasNewMessage = true
            }
            chatMsgList.add(msg)
            if (chatMsgList.size > 200) {
                chatMsgList.removeAt(0)
            }
            chatMsgListener?.onMessageAdded(msg)
        }
    }

    fun getChatMessages(): List<AMUIChatMessageWrapper> {
        // Returns the live backing list, so later additions show through it.
        return chatMsgList
    }

    fun setMessageListener(listener: IAMUIMessageAddedListener?) {
        chatMsgListener = listener
    }

}

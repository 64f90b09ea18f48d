/*
 * Binds a chat row for a message flagged as from the publisher. Interaction messages show a 16dp
 * emoji tile, and other types show a text bubble. Rows are recycled, so each branch of bindData
 * sets the backgrounds, text and size again.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.utils.dpToPx

/**
 * When optimizeMsgTitle is true, consecutive publisher messages share one time header.
 */
internal class AMUIPublisherChatViewHolder(itemView: View, private val optimizeMsgTitle: Boolean)
                                                    : AMUIChatViewHolder(itemView) {

    override fun bindData(curMsg: AMUIChatMessageWrapper, preMsg: AMUIChatMessageWrapper?) {
        val chatTime = itemView.findViewById<TextView>(R.id.chatTime)
        // The time is hidden only when this message and the one before it are both from the
        // publisher; a null preMsg, as for the first row, keeps it visible.
        if (optimizeMsgTitle && curMsg.isPublisher &&
                preMsg != null && preMsg.isPublisher) {
            chatTime.visibility = View.GONE
        } else {
            chatTime.visibility = View.VISIBLE
        }
        chatTime.text = AMUIChatUtils.formatTime(curMsg.msg.timestamp)

        if (curMsg.msg.type == AMUIChatType.INTERACT) {
            // Clearing the bubble background and the text leaves only the emoji drawable; an
            // unmapped identifier falls back to 0, which clears the background too.
            itemView.findViewById<RelativeLayout>(R.id.chatLayout).setBackgroundResource(0)
            val emojiRes = AMUIChatUtils.mapperEmojiRes(curMsg.msg.identifier)
            itemView.findViewById<TextView>(R.id.chatContent)
                    .setBackgroundResource(emojiRes ?: 0)
            itemView.findViewById<TextView>(R.id.chatContent).text = ""
            itemView.findViewById<TextView>(R.id.chatContent).layoutParams.height = dpToPx(itemView.context, 16)
            itemView.findViewById<TextView>(R.id.chatContent).layoutParams.width = dpToPx(itemView.context, 16)
        } else {
            itemView.findViewById<RelativeLayout>(R.id.chatLayout).setBackgroundResource(R.drawable.bg_meeting_chat_message_publish)
            val spannable = handleInputText(curMsg.msg.text)
            itemView.findViewById<TextView>(R.id.chatContent).text = spannable
            itemView.findViewById<TextView>(R.id.chatContent).setBackgroundResource(0)
            // WRAP_CONTENT undoes the 16dp size that a recycled emoji row may have left behind.
            itemView.findViewById<TextView>(R.id.chatContent).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            itemView.findViewById<TextView>(R.id.chatContent).layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
}

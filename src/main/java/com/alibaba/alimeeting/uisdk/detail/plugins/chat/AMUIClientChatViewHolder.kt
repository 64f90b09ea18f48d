/*
 * Binds one row from another participant. It first shows or hides the sender and time header, then
 * fills the content view with either an emoji background or styled text.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.utils.dpToPx

class AMUIClientChatViewHolder(itemView: View, private val optimizeMsgTitle: Boolean) : AMUIChatViewHolder(itemView) {

    override fun bindData(curMsg: AMUIChatMessageWrapper, preMsg: AMUIChatMessageWrapper?) {
        val chatTime = itemView.findViewById<TextView>(R.id.chatTime)
        // Three messages in a row from one member show the name and time only on the first.
        if (optimizeMsgTitle && isSameUser(curMsg, preMsg)) {
            itemView.findViewById<TextView>(R.id.chatUser).visibility = View.GONE
            chatTime.visibility = View.GONE
        }else {
            itemView.findViewById<TextView>(R.id.chatUser).visibility = View.VISIBLE
            chatTime.visibility = View.VISIBLE
        }
        // Values are set even while hidden, so a recycled view is correct whenever the header
        // becomes visible again.
        itemView.findViewById<TextView>(R.id.chatUser).text = curMsg.userName
        chatTime.text = AMUIChatUtils.formatTime(curMsg.msg.timestamp)
        // Interact rows show the emoji as a dpToPx(16) square background with no text; an unknown
        // code gives resource 0, which clears the background.
        if (curMsg.msg.type == AMUIChatType.INTERACT) {
            itemView.findViewById<TextView>(R.id.chatContent)
                    .setBackgroundResource(AMUIChatUtils.mapperEmojiRes(curMsg.msg.identifier) ?: 0)
            itemView.findViewById<TextView>(R.id.chatContent).text = ""
            itemView.findViewById<TextView>(R.id.chatContent).layoutParams.height = itemView.context.dpToPx(16)
            itemView.findViewById<TextView>(R.id.chatContent).layoutParams.width = itemView.context.dpToPx(16)
        }else {
            // Holders are reused, so every field the interact branch changes is reset here, or an
            // emoji row's fixed size and background would carry over.
            itemView.findViewById<TextView>(R.id.chatContent).setBackgroundResource(0)
            itemView.findViewById<TextView>(R.id.chatContent).text = handleInputText(curMsg.msg.text)
            itemView.findViewById<TextView>(R.id.chatContent).layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            itemView.findViewById<TextView>(R.id.chatContent).layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
        }
    }
}

/*
 * A RecyclerView adapter that keeps its own copy of chat messages and picks a publisher or client
 * row layout from each wrapper's isPublisher flag. setData replaces the list and appendData adds
 * one message at the end. Each bind passes in the previous message, so holders can compare
 * senders.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.alimeeting.uisdk.R

class AMUIChatViewAdapter(private val inflater: LayoutInflater)
    : RecyclerView.Adapter<AMUIChatViewHolder>() {

    companion object {
        private const val MSG_TYPE_PUBLISHER = 11
        private const val MSG_TYPE_CLIENT = 12
    }

    /**
     * Always true here; it lets consecutive rows from one sender hide the repeated name and time.
     */
    private val optimizeMsgTitle = true


    private val chatData = arrayListOf<AMUIChatMessageWrapper>()

    /**
     * 新增信息数据
     */
    fun appendData(message: AMUIChatMessageWrapper) : AMUIChatViewAdapter {
        // Only the new last row is announced, and the adapter is returned so calls can be chained.
        chatData.add(message)
        notifyItemInserted(chatData.size - 1)
        return this
    }

    fun setData(messages: List<AMUIChatMessageWrapper>) {
        // Copying means later changes to the caller's list, such as the manager's live list, stay
        // unseen until setData runs again.
        chatData.clear()
        chatData.addAll(messages)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AMUIChatViewHolder {
        return if (viewType == MSG_TYPE_PUBLISHER) {
            AMUIPublisherChatViewHolder(inflater.inflate(R.layout.layout_meeting_chat_message_publisher, parent, false), optimizeMsgTitle)
        }else {
            AMUIClientChatViewHolder(inflater.inflate(R.layout.layout_meeting_chat_message_client, parent, false), optimizeMsgTitle)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if(chatData[position].isPublisher) {
            MSG_TYPE_PUBLISHER
        } else {
            MSG_TYPE_CLIENT
        }
    }

    override fun getItemCount(): Int {
        return chatData.size
    }

    override fun onBindViewHolder(holder: AMUIChatViewHolder, position: Int) {
        // Position 0 has no predecessor, so its header is always shown.
        val preMsg = if (position > 0) chatData[position - 1] else null
        val curMsg = chatData[position]
        holder.bindData(curMsg, preMsg)
    }

}

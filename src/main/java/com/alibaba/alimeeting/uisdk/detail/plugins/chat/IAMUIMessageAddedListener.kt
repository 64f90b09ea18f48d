package com.alibaba.alimeeting.uisdk.detail.plugins.chat

interface IAMUIMessageAddedListener {
    /**
     * Called on the adding thread for each message stored by AMUIChatMsgManager.
     */
    fun onMessageAdded(msgWrapper: AMUIChatMessageWrapper)
}

package com.alibaba.alimeeting.uisdk.detail.plugins.emoji

interface IAMUIEmojiSelectListener {
    /**
     * @param emoji one of the AMUIChatEmoji codes
     */
    fun onEmojiSelected(emoji: Int)
}

/*
 * Receives keyboard changes; visible is true when the keyboard shows.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

interface AMUIKeyBoardStatusObserver {
    fun onKeyboardStatusChanged(visible: Boolean)
}

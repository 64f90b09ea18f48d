/*
 * Gets the member manager's online client count after each recount.
 */
package com.obravex.meeting.impl.member

interface OnlineUserChangeListener {
    fun onOnlineUserChanged(size: Int)
}

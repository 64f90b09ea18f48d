/*
 * Integer codes for the five reactions that the emoji picker reports to its listener.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.emoji

object AMUIChatEmoji {
    const val APPLAUD: Int = 0
    const val RAISE: Int = 1
    const val LIKE: Int = 2
    const val OK: Int = 3
    const val VOTE: Int = 4
}

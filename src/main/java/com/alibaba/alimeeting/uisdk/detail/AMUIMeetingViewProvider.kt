/*
 * Internal accessor for the meeting view; callers must handle a null result.
 */
package com.alibaba.alimeeting.uisdk.detail

internal interface AMUIMeetingViewProvider {
    fun getMeetingView(): AMUIIMeetingView?
}

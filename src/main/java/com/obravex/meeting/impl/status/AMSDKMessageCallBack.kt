package com.obravex.meeting.impl.status

/**
 * The reply to one channel request: its data, or the server's response code and message.
 */
interface AMSDKMessageCallBack {
    fun onSuccess(responseBody: String?)

    fun onFailed(errCode: String, errMsg: String)
}

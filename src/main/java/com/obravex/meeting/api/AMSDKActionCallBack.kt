package com.obravex.meeting.api

/**
 * The interface of common notify listener.
 */
interface AMSDKActionCallBack {

    /**
     * Action success notify.
     */
    fun onSuccess()

    /**
     * Action fail info notify.
     */
    fun onFailed(errCode: String, errorMsg: String?)
}

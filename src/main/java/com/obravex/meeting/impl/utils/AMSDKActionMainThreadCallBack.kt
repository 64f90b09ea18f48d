/*
 * Wraps an action callback so its onSuccess and onFailed reach the delegate on the main thread:
 * inline when already there, else posted via scheduleMain.
 */
package com.obravex.meeting.impl.utils

import com.obravex.meeting.api.AMSDKActionCallBack

/**
 * @description: 保证 onSuccess/onFailed 在主线程回调
 *
 * */
class AMSDKActionMainThreadCallBack
constructor(val delegate: AMSDKActionCallBack?) :
    AMSDKActionCallBack {
    override fun onSuccess() {
        // Running inline on the main thread avoids an extra post; a null delegate silently drops
        // the result.
        if (AMSDKSchedulerUtils.isInMainThread()) {
            delegate?.onSuccess()
        } else {
            AMSDKSchedulerUtils.scheduleMain({
                delegate?.onSuccess()
            })
        }
    }

    override fun onFailed(errCode: String, errorMsg: String?) {
        if (AMSDKSchedulerUtils.isInMainThread()) {
            delegate?.onFailed(errCode, errorMsg)
        } else {
            AMSDKSchedulerUtils.scheduleMain({
                delegate?.onFailed(errCode, errorMsg)
            })
        }
    }
}

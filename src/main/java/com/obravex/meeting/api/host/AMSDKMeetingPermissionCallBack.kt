/*
 * Receives the meeting-wide permission set, or an error code and message.
 */
package com.obravex.meeting.api.host

/**
 * 获取会议权限回调
 */
interface AMSDKMeetingPermissionCallBack {
    fun onSuccess(permission: AMSDKMeetingPermission)

    fun onFailed(code: String, errMsg: String?)
}

/*
 * Receives the result of fetching one member's host permissions.
 */
package com.obravex.meeting.api.host

/**
 * 获取会议成员 host 权限回调
 */
interface AMSDKClientPermissionCallBack {

    fun onSuccess(permission: AMSDKClientPermission)

    fun onFailed(code: String, errMsg: String?)

}

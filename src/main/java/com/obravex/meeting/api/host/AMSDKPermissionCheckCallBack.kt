/*
 * Reports whether one permission is granted; failures also echo the checked permission.
 */
package com.obravex.meeting.api.host

/**
 * 回调
 */
interface AMSDKPermissionCheckCallBack {

    fun onSuccess(permission: AMSDKPermission, granted: Boolean)

    fun onFailed(permission: AMSDKPermission, code: String, errMsg: String?)
}

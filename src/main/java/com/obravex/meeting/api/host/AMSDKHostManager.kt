package com.obravex.meeting.api.host

import com.obravex.meeting.api.AMSDKActionCallBack

/**
 * Only hasHostJoined answers directly; every other result comes through a callback. For both
 * setters, granted = false forbids and true lifts the ban. The older setClientPermission changes
 * one AMSDKPermission. The newer one sends an AMSDKClientPermission holding all three flags, where
 * true means allowed. In AMSDKMeetingPermission, by contrast, each flag means forbidden. Only
 * setClientPermission and requestPermission accept a null callBack.
 */
interface AMSDKHostManager {
    /**
     * 设置主持人回调
     *
     * @param callBack callback
     */
    fun setHostCallBack(callBack: AMSDKHostCallBack)

    /**
     * 设置会中权限
     *
     * @param permission 可取值：FORBID_UNMUTE_AUDIO、FORBID_UNMUTE_VIDEO、CHAT_ONLY_SPECIFIED、CHAT_ONLY_HOST、FORBID_UNMUTE_SHARE
     * @param granted    是否授权（false表示禁止，true表示取消禁止）
     * @param callBack   AMSDKActionCallBack
     */
    fun setMeetingPermission(
        permission: AMSDKPermission,
        granted: Boolean,
        callBack: AMSDKActionCallBack
    )


    /**
     * 设置成员权限(旧版)
     *
     * @param clientUuid 会议成员 UUID
     * @param permission 可取值：UNMUTE、UNMUTE_VIDEO、SHARE
     * @param granted    是否授权（false表示禁止，true表示取消禁止）
     * @param callBack   AMSDKActionCallBack
     */
    fun setClientPermission(
        clientUuid: String,
        permission: AMSDKPermission,
        granted: Boolean,
        callBack: AMSDKActionCallBack?
    )

    /**
     * 设置成员权限
     *
     * @param clientUuid 会议成员 UUID
     * @param permission 新会议成员权限
     * @param callBack   AMSDKActionCallBack
     */
    fun setClientPermission(
        clientUuid: String,
        permission: AMSDKClientPermission,
        callBack: AMSDKActionCallBack?
    )
    /**
     * 申请权限
     *
     * @param permission 权限
     * @param callBack   AMSDKActionCallBack
     */
    fun requestPermission(permission: AMSDKPermission, callBack: AMSDKActionCallBack?)

    /**
     * 锁定会议
     *
     * @param callBack AMSDKActionCallBack
     */
    fun lockMeeting(callBack: AMSDKActionCallBack)

    /**
     * 取消锁定会议
     *
     * @param callBack AMSDKActionCallBack
     */
    fun unlockMeeting(callBack: AMSDKActionCallBack)

    /**
     * 检查权限
     *
     * @param permission 权限
     * @param callBack   AMSDKPermissionCheckCallBack
     */
    fun checkClientPermission(permission: AMSDKPermission, callBack: AMSDKPermissionCheckCallBack)

    /**
     * 会中权限
     *
     * @param callBack AMSDKMeetingPermissionCallBack
     */
    fun getMeetingPermission(callBack: AMSDKMeetingPermissionCallBack)

    /**
     * 获取会议成员权限
     *
     * @param clientUuid 会议成员 uuid
     * @param callBack    AMSDKClientPermissionCallBack
     */
    fun getClientPermission(clientUuid: String, callBack: AMSDKClientPermissionCallBack)

    /**
     * 是否有主持人加入
     *
     * @return true or false
     */
    fun hasHostJoined(): Boolean

    /**
     * 邀请主持人
     * @param memberUuid member uuid
     * @param callBack AMSDKActionCallBack
     */
    fun makeCoHost(memberUuid: String, callBack: AMSDKActionCallBack)

    /**
     * 移除主持人
     * @param clientUuid client uuid
     * @param callBack AMSDKActionCallBack
     */
    fun removeCoHost(clientUuid: String, callBack: AMSDKActionCallBack)
}

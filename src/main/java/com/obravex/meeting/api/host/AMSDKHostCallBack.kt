package com.obravex.meeting.api.host

import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * Host and permission events, registered through AMSDKHostManager.setHostCallBack. The lock flag
 * is true when the meeting is locked. The granted flag in onClientPermissionChanged says whether
 * that permission is now held.
 */
interface AMSDKHostCallBack {
    /**
     * 主持人加入
     *
     * @param client 主持
     */
    fun onHostJoined(client: AMSDKMeetingClient)

    /**
     * 主持人变更通知
     *
     * @param client 新主持人
     */
    fun onHostChanged(client: AMSDKMeetingClient)

    /**
     * 会中加锁、解锁
     *
     * @param lockStatus true is locked meeting
     */
    fun onMeetingLockStatusChanged(lockStatus: Boolean)

    /**
     * 会中权限变更, 静音、解除静音、禁止屏幕共享等权限变更后通知
     */
    fun onMeetingPermissionChanged(permission: AMSDKMeetingPermission)

    /**
     * 会中权限请求，禁言状态下，有人请求发言后通知
     *
     * @param client    申请人
     * @param permission 请求权限
     * @param timeStamp 请求时间戳
     */
    fun onPermissionRequested(
        client: AMSDKMeetingClient,
        permission: AMSDKPermission,
        timeStamp: Long
    )

    /**
     * 自己权限变化通知
     */
    fun onClientPermissionChanged(
        client: AMSDKMeetingClient,
        permission: AMSDKPermission,
        granted: Boolean
    )
}

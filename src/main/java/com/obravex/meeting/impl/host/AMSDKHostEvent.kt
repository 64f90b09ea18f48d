package com.obravex.meeting.impl.host

/**
 * AMSDKHostEvent is a utility class that contains constants representing various event actions
 * and notifications related to host management and meeting permissions in the AMSDK.
 */
object AMSDKHostEvent {

    // Actions related to permission checks
    const val ACTION_CHECK_PERMISSION = "permissioncheck"  // 权限检查
    /**
     * These values are the request strings REQUEST_SET_MEETING_HOST and
     * REQUEST_CANCEL_MEETING_HOST with "confirm" appended, so a prefix test on a request value
     * would also match these.
     */
    const val ASK_SET_HOST_PERMISSION = "appointmentmastersetconfirm"  // 设置主持人权限确认
    const val ASK_CANCEL_HOST_PERMISSION = "appointmentmasterrecycleconfirm"  // 取消主持人权限确认

    // Actions related to meeting status and permissions
    const val ACTION_LOCK_MEETING_STATUS = "appointmentlockupdate"  // 锁定会议状态更新
    const val ACTION_UPDATE_MEMBER_PERMISSION = "memberprivilegeupdate"  // 会中成员权限更新
    const val ACTION_UPDATE_MEETING_PERMISSION = "appointmentprivilegeupdate"  // 会议权限更新

    // 请求事件
    const val REQUEST_SET_MEETING_HOST = "appointmentmasterset"  // 设置会议主持人
    const val REQUEST_CANCEL_MEETING_HOST = "appointmentmasterrecycle"  // 取消会议主持人
    const val REQUEST_APPLY_PERMISSION = "permissionapply"  // 申请权限
    /**
     * The value is appointmentmasterset plus "notify", so only an exact string comparison tells it
     * apart from the request.
     */
    const val NOTIFY_HOST_ADDED = "appointmentmastersetnotify"
    const val REQUEST_APPLY_AS_HOST = "permissionapplymasternotify"  // 申请作为主持人

    // 通知事件
    const val NOTIFY_MEMBER_PERMISSION_CHANGE = "memberprivilegenotify"  // 通知成员权限更改
    /**
     * Names and values cross here: this NOTIFY_ constant holds the "broadcast" string, and
     * BROADCAST_HOST_ONLINE holds the "notify" one.
     */
    const val NOTIFY_HOST_ONLINE_STATUS_CHANGE = "masteronlinebroadcast"  // 通知主持人在线状态更改
    const val NOTIFY_MEETING_PERMISSION_CHANGE = "appointmentprivilegenotify"  // 通知会议权限更改
    const val NOTIFY_MEETING_LOCK_STATUS = "appointmentlocknotify"  // 通知会议锁定状态
    const val NOTIFY_HOST_RECYCLED = "appointmentmasterrecyclenotify"  // 通知主持人被回收
    const val BROADCAST_HOST_ONLINE = "masteronlinenotify"  // 广播主持人在线信息
    const val BROADCAST_HOST_MEETING_PERMISSION = "appointmentprivilegebroadcast"  // 广播会议主持人权限信息

    /**
     * What the server pushes; membership in a set of whole strings is an exact comparison.
     */
    val NOTIFICATIONS = setOf(
        ASK_SET_HOST_PERMISSION, ASK_CANCEL_HOST_PERMISSION, NOTIFY_HOST_ADDED, REQUEST_APPLY_AS_HOST,
        NOTIFY_MEMBER_PERMISSION_CHANGE, NOTIFY_HOST_ONLINE_STATUS_CHANGE, NOTIFY_MEETING_PERMISSION_CHANGE,
        NOTIFY_MEETING_LOCK_STATUS, NOTIFY_HOST_RECYCLED, BROADCAST_HOST_ONLINE, BROADCAST_HOST_MEETING_PERMISSION
    )
}

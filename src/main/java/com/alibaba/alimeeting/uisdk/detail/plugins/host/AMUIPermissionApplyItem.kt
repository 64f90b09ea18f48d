package com.alibaba.alimeeting.uisdk.detail.plugins.host

import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * A single permission apply received from [client].
 *
 * @param client permission apply initiator
 */
class AMUIPermissionApplyItem(
    val client: AMSDKMeetingClient,
    val permission: AMSDKPermission,
    val arriveTime: Long
)

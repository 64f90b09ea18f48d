/*
 * Collects the distinct permissions one client has asked for, in the order they were first asked,
 * along with the newest arrival time among those requests, which starts at 0.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.host

import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.member.AMSDKMeetingClient
import kotlin.math.max

class AMUIPermissionApplySet(val client: AMSDKMeetingClient) {

    var latestArriveTime = 0L

    private val permissionSets = ArrayList<AMSDKPermission>()

    fun getPermissionList(): List<AMSDKPermission> = permissionSets

    fun addItem(arriveTime: Long, permission: AMSDKPermission) {
        // Keeps the latest arrival. Applies at 100 then 80 leave 100.
        latestArriveTime = max(arriveTime, latestArriveTime)
        // A repeated permission, matched by equals, is not added twice.
        if (!permissionSets.contains(permission)) {
            permissionSets.add(permission)
        }
    }

    fun remove(permission: AMSDKPermission) {
        permissionSets.remove(permission)
    }

    fun isEmpty(): Boolean {
        return permissionSets.isEmpty()
    }
}

package com.alibaba.alimeeting.uisdk.detail.plugins.host

/**
 * Newest application first; equal times are ordered by client uuid so the order is stable.
 */
class AMUIPermissionComparator : Comparator<AMUIPermissionApplySet> {
    override fun compare(o1: AMUIPermissionApplySet, o2: AMUIPermissionApplySet): Int =
        compareValues(o2.latestArriveTime, o1.latestArriveTime).takeIf { it != 0 } ?: compareValues(o1.client.uuid, o2.client.uuid)
}

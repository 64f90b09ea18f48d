/*
 * Callback receiving the online and offline member totals as one pair of counts.
 */
package com.alibaba.alimeeting.uisdk.detail

interface AMUIMeetingMemberCountsChangeListener {

    fun onMemberCountsChanged(onlineCounts: Int, offlineCounts: Int)
}

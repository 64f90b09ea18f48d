/*
 * Callback that receives the client whose host status changed.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 *描述: host状态改变
 */
interface IAMUIHostStatusObserver {
    fun onHostStatusChanged(client: AMSDKMeetingClient)
}

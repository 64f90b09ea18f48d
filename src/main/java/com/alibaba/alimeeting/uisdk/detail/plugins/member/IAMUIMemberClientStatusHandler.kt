/*
 * Callback contract for member updates: one method takes a single client's status event, and the
 * other takes a list event with the clients it concerns.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent

interface IAMUIMemberClientStatusHandler {
    fun onClientStatusChanged(event: AMSDKStatusEvent, client: AMSDKMeetingClient)
    fun onClientListChanged(event: AMSDKClientListEvent, clients: List<AMSDKMeetingClient>)
}

/*
 * Payload for the host-status channel, carrying the affected meeting client.
 */
package com.alibaba.alimeeting.uisdk.event

import com.obravex.meeting.api.member.AMSDKMeetingClient

class AMUIHostStatusChangedEvent(val client: AMSDKMeetingClient)

/*
 * Payload for the meeting-finish channel, holding the meeting's UUID string.
 */
package com.alibaba.alimeeting.uisdk.event

class AMUIMeetingFinishEvent(val meetingUuid: String)

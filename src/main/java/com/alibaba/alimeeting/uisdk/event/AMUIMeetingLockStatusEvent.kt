/*
 * Payload for the lock-status channel, where true means the meeting is locked.
 */
package com.alibaba.alimeeting.uisdk.event

class AMUIMeetingLockStatusEvent(val meetingLocked: Boolean)

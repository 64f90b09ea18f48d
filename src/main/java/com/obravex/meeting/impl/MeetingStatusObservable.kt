/*
 * Delegated property for the meeting status: every assignment, even one that keeps the same value,
 * logs the old and new value and forwards the new status to the manager's meeting callback.
 */
package com.obravex.meeting.impl

import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.impl.loggor.AMSDKLogger
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class MeetingStatusObservable(initialValue: AMSDKMeetingStatus, private val manager: AMSDKMeetingManagerImpl) :
    ObservableProperty<AMSDKMeetingStatus>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: AMSDKMeetingStatus, newValue: AMSDKMeetingStatus) {
        AMSDKLogger.debug("AMSDKMeetingManager", "meeting status changed $oldValue -> $newValue")
        manager.meetingCallback.onMeetingStatusChange(newValue)
    }

}

/*
 * Receives the meeting initializer's result and copies it into the manager before notifying. On
 * success it stores the configs, action handler, host and lock flags, host info and client
 * configs, updates the monitor's meeting info, and then schedules the success action on the main
 * thread. The failure path records an event and calls the caller's callback directly.
 */
package com.obravex.meeting.impl

import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.impl.initialize.AMSDKMeetingInitializer
import com.obravex.meeting.impl.initialize.IAMSDKBaseMeetingConfig
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils

class MeetingInitCallBack(
    val manager: AMSDKMeetingManagerImpl,
    val callBack: AMSDKActionCallBack
) : AMSDKMeetingInitializer.InitializeCallBack {
    override fun onSuccess(initConfig: IAMSDKBaseMeetingConfig, result: AMSDKMeetingInitializer.InitializeResult) {
        // If the manager already counts as joined, the result is discarded and no success action
        // is scheduled.
        if (manager.isMeetingJoined()) {
            return
        }

        // Logged before the assignments below, so the host and lock flags shown are the previous
        // values.
        AMSDKLogger.debug("AMSDKMeetingManager", "init meeting success, hostEnabled:${manager.meetingHostEnabled} meetingLocked:${manager.meetingLocked} configs:${result.meetingConfigs}")
        manager.meetingConfigs = result.meetingConfigs
        // Must follow the line above, because appContext is set on the newly assigned config
        // object.
        manager.meetingConfigs.appContext = initConfig.commonConfig.context
        manager.meetingActionHandler = result.meetingActionHandler
        manager.meetingHostEnabled = result.masterEnableFlag
        manager.meetingLocked = result.appointmentLockFlag
        manager.hostManager.initHostInfo(result.appointmentPermission, result.hostMemberInfoList)
        // Cleared first so entries from an earlier initialization do not remain; a null map from
        // the result leaves it empty.
        manager.clientConfigs.clear()
        result.clientConfigs?.apply {
            manager.clientConfigs.putAll(this)
        }

        // Reads the configs just assigned, so it has to come after the copy above.
        AMSDKMonitor.updateMeetingInfo(
            manager.meetingConfigs.roomId.toString(),
            manager.meetingConfigs.commonConfig.meetingUuid,
            manager.meetingConfigs.selfUuid,
            manager.meetingConfigs.isMcu
        )

        AMSDKSchedulerUtils.scheduleMain(MeetingInitSuccessAction(this, result))
    }

    override fun onFailed(errCode: String, msg: String) {
        AMSDKMonitor.event("conference", "initError", mapOf("causeCode" to errCode, "msg" to msg))
        // Invoked on the calling thread, unlike success, which goes through the scheduler.
        callBack.onFailed(errCode, msg)
    }
}

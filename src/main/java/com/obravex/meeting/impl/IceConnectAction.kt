/*
 * Records an ICE-connect step, then connects the manager's media connection if one exists.
 */
package com.obravex.meeting.impl

import com.obravex.meeting.impl.loggor.AMSDKMonitor

internal class IceConnectAction(private val manager: AMSDKMeetingManagerImpl) : () -> Unit {
    override fun invoke() {
        AMSDKMonitor.recordProcess("meeting.iceConnect")
        manager.mediaConnection?.connect()
    }
}

package com.obravex.meeting.impl

import com.obravex.meeting.impl.initialize.AMSDKMeetingInitializer

/**
 * Builds the media connection from the init result on the main thread.
 */
internal class MeetingInitSuccessAction(
    private val cb: MeetingInitCallBack,
    private val result: AMSDKMeetingInitializer.InitializeResult
) : () -> Unit {
    override fun invoke() {
        cb.manager.initMediaConnection(result, cb.callBack)
    }
}

/*
 * Builds the member list and sends per-client audio, hangup and call commands through the meeting
 * SDK. A meeting manager is read from AMUIManagerHolder.curManager at construction, and read again
 * on later use while it is still null. fetchMeetingData sorts that manager's clients into users
 * and rooms for the attached view. The other methods act directly on a client the caller passes
 * in, each with a null callback.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.mvp.AMUIRxPresenter
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient

class AMUIMeetingMemberListPresenter() : AMUIRxPresenter<IAMUIMemberListView>() {

    private var meetingManager: AMSDKMeetingManager? = null

    /**
     * Retries AMUIManagerHolder.curManager on each call until a non-null manager is cached, so a
     * presenter made while curManager was null can still pick one up later.
     */
    private fun getMeetingManager(): AMSDKMeetingManager? {
        if (meetingManager == null) {
            meetingManager = AMUIManagerHolder.curManager
        }
        return meetingManager
    }

    init {
        meetingManager = AMUIManagerHolder.curManager
    }

    fun fetchMeetingData() {
        getMeetingManager()?.also { manager ->
            val clients = manager.allClients
            val users = mutableListOf<AMSDKMeetingClient>()
            val rooms = mutableListOf<AMSDKMeetingClient>()
            // Keeps the manager's order within each list; clients of any other type go into
            // neither list and are not passed to the view.
            clients.forEach {
                when (it.clientType) {
                    AMSDKClientType.TYPE_MEETING_ROOM -> rooms.add(it)
                    AMSDKClientType.TYPE_USER -> users.add(it)
                    else -> {}
                }
            }
            getView()?.onMeetingClientsReady(users, rooms)
        }
    }

    /**
     * The flag alone picks the action for a remote client. True only sends requestAudioMute(false)
     * and shows the request-sent toast, and false mutes it at once. The publisher is
     * unmuted when muted and muted when not, as in muteSelf.
     */
    fun muteHim(client: AMSDKMeetingClient, isNowMute: Boolean) {
        if (client.isPublisher) {
            client.muteAudio(!isNowMute, null)
        } else {
            if (isNowMute) {
                client.requestAudioMute(false, null)
                showMeetingToast(R.string.meeting_unmute_request_sended)
            } else {
                client.muteAudio(true, null)
            }
        }
    }

    fun muteSelf(client: AMSDKMeetingClient, isNowMute: Boolean) {
        // Passes the negated flag, so isNowMute true gives muteAudio(false) and false gives
        // muteAudio(true).
        client.muteAudio(!isNowMute, null)
    }

    fun hangupClient(client: AMSDKMeetingClient) {
        client.hangup(null)
    }

    fun callClient(client: AMSDKMeetingClient, callType: AMSDKCallType) {
        client.call(callType,null)
    }

}

package com.alibaba.alimeeting.uisdk.detail.plugins.member

import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * Callbacks for member menu entries. Each method receives the client the action targets, and the
 * implementer performs the meeting operation for that client.
 */
interface IAMUIMemberMenuClickListener {
    /**
     * stop calling a client.
     */
    fun stopCalling(client: AMSDKMeetingClient)

    /**
     * call a client.
     */
    fun callClient(client: AMSDKMeetingClient, callType: AMSDKCallType)

    /**
     *  mute or unMute client's audio.
     * @param isNowAudioOn is client audio on.
     */
    fun muteClient(client: AMSDKMeetingClient, isNowAudioOn: Boolean)

    /**
     * hungUp client.
     */
    fun hangUpClient(client: AMSDKMeetingClient)

    /**
     *  start set client Permission.
     */
    fun startSetClientPermission(client: AMSDKMeetingClient)

    /**
     *  if client is a host,you can change other client a master if you want.
     */
    fun changeClientMasterPermission(client: AMSDKMeetingClient)
}

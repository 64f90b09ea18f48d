/*
 * Declares the meeting operations an implementation must provide: calling and hanging up members,
 * fetching meeting, client, media and ICE data, sending chat messages and muting audio or video.
 * Results come back through callbacks.
 */
package com.obravex.meeting.impl.actions

import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient

interface AMSDKMeetingActionHandler {

    fun call(client: AMSDKInternalMeetingClient, type: AMSDKCallType, callBack: AMSDKActionCallBack?)

    fun hangUp(client: AMSDKInternalMeetingClient, callBack: AMSDKActionCallBack?)

    /**
     * Unlike hangUp, this takes an owner user ID rather than a client object.
     */
    fun hangUpAll(ownerUserId: String, callBack: AMSDKActionCallBack?)

    /**
     * The callback is required here, unlike in call and hangUp, while params and each of its
     * values may be null.
     */
    fun getMeetingInfo(meetingId: String, memberUuid: String, params: Map<String, String?>?, callBack: AMSDKResultCallBack<String>)

    fun sendMeetingMessage(memberUuid: String, msg: AMSDKChatMessage, callBack: AMSDKActionCallBack?)

    fun getDeviceMediaConfig(userId: String, callBack: AMSDKResultCallBack<Map<String, String>>?)

    fun getClientConfigs(callBack: AMSDKResultCallBack<Map<String, String>>)

    /**
     * This is the only method with no callback, so callers get no result or error back.
     */
    fun updateMeetingInfo(appointmentId: Long)

    fun getIceServerList(realParams: Map<String, String>?, resultCallBack: AMSDKResultCallBack<String>)

    /**
     * The callback defaults to null, as in the other two mute methods; implementations inherit
     * this default and Kotlin forbids redeclaring it in an override.
     */
    fun muteAudio(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack? = null)

    fun muteAudioAdvice(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack? = null)

    fun muteVideo(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack? = null)

}

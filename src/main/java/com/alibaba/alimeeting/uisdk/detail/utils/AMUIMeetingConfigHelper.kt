/*
 * Answers questions about meeting configuration and the local user's role, read from
 * AMUIManagerHolder's current manager and join config. It also gives one-to-one translations of
 * SDK finish, error and status codes into the UI layer's enums. Every lookup falls back to a fixed
 * default when no manager or config exists, so callers get an answer even outside a meeting. Only
 * the ring time keeps state of its own in this object.
 */
package com.alibaba.alimeeting.uisdk.detail.utils

import com.alibaba.alimeeting.uisdk.AMUIClientStatusEvent
import com.alibaba.alimeeting.uisdk.AMUIErrorCode
import com.alibaba.alimeeting.uisdk.AMUIFinishCode
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent

internal object AMUIMeetingConfigHelper {
    /**
     * 0 marks the value as unset; getMobileRingTime replaces it with 20 on first read.
     */
    @Volatile
    private var mMobileRingTime = 0

    /**
     * The stored value is multiplied by 1000 on every read, so the default 20 is returned as
     * 20000.
     */
    @JvmStatic
    fun getMobileRingTime(): Int {
        if (mMobileRingTime == 0) {
            mMobileRingTime = 20
        }
        return mMobileRingTime * 1000
    }

    /**
     * Returns false in every case, whatever the meeting state.
     */
    @JvmStatic
    fun canCallMember(): Boolean {
        return false
    }

    /**
     * false when there is no current manager.
     */
    @JvmStatic
    fun isHostEnabled(): Boolean {
        return AMUIManagerHolder.curManager?.isHostEnabled ?: false
    }

    // With host mode on only hosts qualify; otherwise the creator does (or anyone when there is no meeting).
    @JvmStatic
    fun hasHostPermission(): Boolean {
        // Traces: host mode on with publisher isHost false gives false. Host mode on but no
        // publisher client also gives false, because run yields false, not null, so isCreator is
        // never reached. Host mode off makes takeIf null, so isCreator decides.
        return (AMUIManagerHolder.curManager?.isHostEnabled?.takeIf { it }
            ?.run { AMUIManagerHolder.curManager?.publisherClient?.isHost ?: false }) ?: AMUIManagerHolder.curManager?.publisherClient?.isCreator ?: true
    }

    /**
     * true as soon as any client other than the local publisher is a host; an empty list gives
     * false.
     */
    @JvmStatic
    fun hasOtherHost(onlineClients: List<AMSDKMeetingClient>): Boolean {
        for (client in onlineClients) {
            if (client.isHost && !client.isPublisher) {
                return true
            }
        }
        return false
    }

    /**
     * Both join-config flags default to false when no join config is set.
     */
    @JvmStatic
    fun onlyHostCanMuteAudio() = AMUIManagerHolder.curJoinConfig?.onlyHostCanMuteAudio ?: false

    @JvmStatic
    fun onlyHostCanHangUpClient() = AMUIManagerHolder.curJoinConfig?.onlyHostCanHangUpClient
        ?: false

    @JvmStatic
    internal fun mapFinishCode(code: AMSDKFinishCode): AMUIFinishCode = when (code) {
        AMSDKFinishCode.HANGUP_BY_SELF -> AMUIFinishCode.HANGUP_BY_SELF
        AMSDKFinishCode.HANGUP_BY_SERVER -> AMUIFinishCode.HANGUP_BY_SERVER
        AMSDKFinishCode.ICE_CONNECT_FAILED -> AMUIFinishCode.ICE_CONNECT_FAILED
        AMSDKFinishCode.MEETING_CANCELLED -> AMUIFinishCode.MEETING_CANCELED
        AMSDKFinishCode.NORMAL_QUIT -> AMUIFinishCode.NORMAL_QUIT
        AMSDKFinishCode.SIGNALING_CONNECT_FAILED -> AMUIFinishCode.SIGNALING_CONNECT_FAILED
        AMSDKFinishCode.REMOVED_FROM_MEETING -> AMUIFinishCode.REMOVED_FROM_MEETING
        AMSDKFinishCode.SIGNALING_ERROR -> AMUIFinishCode.SIGNALING_ERROR
    }

    @JvmStatic
    internal fun mapErrorCode(code: AMSDKErrorCode): AMUIErrorCode? = when (code) {
        AMSDKErrorCode.SUCCEED -> null
        AMSDKErrorCode.INVALID_INVOCATION -> AMUIErrorCode.INVALID_INVOCATION
        AMSDKErrorCode.ILLEGAL_PARAMETERS -> AMUIErrorCode.INVALID_INVOCATION
        AMSDKErrorCode.UNEXPECTED_STATUS -> AMUIErrorCode.UNEXPECTED_STATUS
        AMSDKErrorCode.PERMISSION_NOT_GRANTED -> AMUIErrorCode.PERMISSION_NOT_GRANTED
        AMSDKErrorCode.INITIALIZE_FAILED -> AMUIErrorCode.INITIALIZE_FAILED
        AMSDKErrorCode.JOIN_MEETING_TIMEOUT -> AMUIErrorCode.JOIN_MEETING_TIMEOUT
        AMSDKErrorCode.MEDIA_SERVER_CONNECT_FAILED -> AMUIErrorCode.MEDIA_SERVER_CONNECT_FAILED
        AMSDKErrorCode.MEDIA_NEGOTIATION_FAILED -> AMUIErrorCode.MEDIA_NEGOTIATION_FAILED
        AMSDKErrorCode.MEDIA_ROOM_FULL -> AMUIErrorCode.MEDIA_ROOM_FULL
        AMSDKErrorCode.MEDIA_ROOM_LOCKED -> AMUIErrorCode.MEDIA_ROOM_LOCKED
        AMSDKErrorCode.MEDIA_ROOM_NOT_EXIST -> AMUIErrorCode.MEDIA_ROOM_NOT_EXIST
    }

    @JvmStatic
    internal fun mapStatusCode(client: AMSDKMeetingClient, code: AMSDKStatusEvent): AMUIClientStatusEvent? {
        return when (code) {
            AMSDKStatusEvent.STATUS_ONLINE -> if (client.isOnline) AMUIClientStatusEvent.ONLINE else AMUIClientStatusEvent.OFFLINE
            AMSDKStatusEvent.STATUS_VIDEO -> if (client.isStreamReady) AMUIClientStatusEvent.VIDEO_UNMUTE else AMUIClientStatusEvent.VIDEO_MUTE
            AMSDKStatusEvent.STATUS_AUDIO -> if (client.isAudioOn) AMUIClientStatusEvent.AUDIO_UNMUTE else AMUIClientStatusEvent.AUDIO_MUTE
            AMSDKStatusEvent.STATUS_MAIN_SPEAKER -> AMUIClientStatusEvent.MAIN_SPEAKER
            AMSDKStatusEvent.STATUS_NETWORK_QUALITY -> AMUIClientStatusEvent.NETWORK_STATUS
            AMSDKStatusEvent.STATUS_TALKING -> if (client.isTalking) AMUIClientStatusEvent.START_TALKING else AMUIClientStatusEvent.STOP_TALKING
            else -> null
        }
    }
}

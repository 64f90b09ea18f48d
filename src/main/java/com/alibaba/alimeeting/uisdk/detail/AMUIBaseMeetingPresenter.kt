/*
 * Runs one meeting session for a presenter. startMeeting creates the SDK meeting manager, joins
 * with a delegate callback and registers a device-change callback; the other methods then act on
 * that manager and on the device manager. The delegate callback passes SDK events to whatever view
 * the presenter supplies at that moment and to the meeting callback of the current join config. It
 * also tracks by uuid which user and meeting-room clients are online or offline, and pushes those
 * counts back into the presenter through onMemberCountsChanged. Methods that read meetingManager
 * do nothing or return defaults until startMeeting has run.
 */
package com.alibaba.alimeeting.uisdk.detail

import android.content.Context

import com.alibaba.alimeeting.uisdk.core.mvp.AMUIRxPresenter
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingConfigHelper
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMeetingCallBack
import com.obravex.meeting.api.AMSDKMeetingConfig
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.device.AMSDKDeviceManager
import com.obravex.meeting.api.device.AMSDKMediaDevice
import com.obravex.meeting.api.device.AMSDKMediaDeviceChangeCallback
import com.obravex.meeting.api.device.AMSDKMediaDeviceTransportType
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.api.render.AMSDKEglBase

/**
 * Acts as both the view provider and the member-count listener of its own delegate callback, so
 * counts reported there land in the two count fields below.
 */
internal abstract class AMUIBaseMeetingPresenter<View> : AMUIRxPresenter<View>(),
    AMUIMeetingMemberCountsChangeListener, AMUIMeetingViewProvider {

    /**
     * Created lazily by getEglBase and reused by later calls; it can also be set from outside.
     */
    var mEglBase: AMSDKEglBase? = null

    /**
     * Set only by startMeeting: null before it, and replaced by a fresh manager on each further
     * call.
     */
    var meetingManager: AMSDKMeetingManager? = null
        private set

    /**
     * Mirrors the size of the delegate's offline uuid list and is updated only through
     * onMemberCountsChanged.
     */
    private var offlineClientCounts = 0
    private var onlineClientCounts = 0

    /**
     * 创建会议管理器并加入会议
     */
    fun startMeeting(
        context: Context,
        builder: AMSDKMeetingConfig.Builder
    ): AMSDKMeetingManager {
        // Order matters: the manager must exist before joining, and the join uses a callback built
        // from this presenter. Each call also adds another device-change callback to the device
        // manager, and none is removed here.
        meetingManager = AMSDKMeetingManager.create()
        meetingManager?.joinMeeting(builder.build(), getMeetingCallBack())
        AMSDKDeviceManager.getManager(context)
            .addMediaDeviceChangeCallBack(getMediaDeviceChangeCallBack())
        return meetingManager!!
    }

    open fun getMeetingCallBack(): AMSDKMeetingCallBack {
        return AMUIDelegateMeetingCallBack(this@AMUIBaseMeetingPresenter, this@AMUIBaseMeetingPresenter)
    }

    open fun getMediaDeviceChangeCallBack(): AMSDKMediaDeviceChangeCallback {
        return AMUIDeviceChangeCallBack()
    }

    open fun enableCamera(context: Context, enable: Boolean) {
        meetingManager?.publisherClient?.enableVideo(enable, null)
    }

    open fun enableSpeaker(context: Context, open: Boolean) {
        AMSDKDeviceManager.getManager(context).enableSpeaker(open)
    }

    open fun muteAudio(mute: Boolean) {
        meetingManager?.publisherClient?.muteAudio(mute, null)
    }

    open fun enableCamera(enable: Boolean) {
        meetingManager?.publisherClient?.enableVideo(enable, null)
    }

    open fun switchCamera(context: Context) {
        AMSDKDeviceManager.getManager(context).switchCamera()
    }

    fun getEglBase(): AMSDKEglBase {
        if (mEglBase == null) {
            try {
                mEglBase = AMSDKEglBase()
            } catch (exc: Exception) {
                exc.printStackTrace()
            }

        }
        return mEglBase!!
    }

    /**
     * Total of the online and offline user and meeting-room clients seen so far; for example, 3
     * online and 1 offline gives 4. Screen-share and other client types never enter either count.
     */
    fun getAllMemberCount(): Int {
        return onlineClientCounts + offlineClientCounts
    }

    fun getOnlineMemberCount(): Int {
        return onlineClientCounts
    }

    fun getPublisherClient(): AMSDKMeetingClient? {
        return meetingManager?.publisherClient
    }

    fun isSpeakerOn(context: Context): Boolean {
        return AMSDKDeviceManager.getManager(context).isSpeakerEnabled
    }

    /**
     * With no publisher client, for example before startMeeting, this reports true, so the
     * microphone counts as on by default.
     */
    fun isMicrophoneOn(): Boolean {
        val publisherClient = meetingManager?.publisherClient
        return if (publisherClient != null) {
            publisherClient.isAudioOn
        } else {
            true
        }
    }

    /**
     * A rejoining meeting still counts as joined; any other status, or no manager at all, gives
     * false.
     */
    fun isMeetingJoined(): Boolean {
        val status = meetingManager?.status
        return status != null && (status == AMSDKMeetingStatus.STATUS_REJOINING || status == AMSDKMeetingStatus.STATUS_JOINED)
    }

    fun isMcu(): Boolean {
        return meetingManager?.isMCU ?: false
    }

    /**
     * The delegate callback calls this after every membership update and before it notifies the
     * view, so getAllMemberCount and getOnlineMemberCount are current when the view handles the
     * event.
     */
    override fun onMemberCountsChanged(onlineCounts: Int, offlineCounts: Int) {
        this.onlineClientCounts = onlineCounts
        this.offlineClientCounts = offlineCounts
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Looks up the view from viewProvider at the moment of each event, so the view misses events
     * that arrive while there is none. The join config's meeting callback still gets the events
     * that are forwarded to it.
     */
    private class AMUIDelegateMeetingCallBack(
        var viewProvider: AMUIMeetingViewProvider,
        var listener: AMUIMeetingMemberCountsChangeListener?
    ) : AMSDKMeetingCallBack() {
        /**
         * Uuids of counted clients. A uuid is in at most one of the two lists, because
         * checkClientStatus adds it to one list and removes it from the other.
         */
        private var onlineClientUuIds = ArrayList<String>()
        private var offlineClientUuIds = ArrayList<String>()
        val TAG = "DelegateMeetingCallBack"
        override fun onMeetingJoined() {
            // The view is notified first, then the external meeting callback of the current join
            // config, if there is one.
            getView()?.onMeetingJoined()
            AMUIManagerHolder.curJoinConfig?.meetingCallBack?.onMeetingJoined()
        }

        override fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean) {
            getView()?.onStreamStatusChange(client, streamActive)
        }

        override fun onMeetingFinish(code: AMSDKFinishCode, reason: String?) {
            // The external callback is guarded, so an exception from it is printed and the view
            // still receives onMeetingFinish.
            try {
                AMUIManagerHolder.curJoinConfig?.meetingCallBack?.onMeetingFinished(
                    AMUIMeetingConfigHelper.mapFinishCode(code),
                    reason
                )
            } catch (exc: Exception) {
                exc.printStackTrace()
            }
            getView()?.onMeetingFinish(code, reason)
        }

        override fun onChannelMessage(msg: String) {
            getView()?.onChannelMessage(msg)
        }

        override fun onChatMessage(msg: AMSDKChatMessage, client: AMSDKMeetingClient?) {
            getView()?.onChatMessage(msg, client)
        }

        override fun onReceiveAudioMute(requester: AMSDKMeetingClient, mute: Boolean) {
            getView()?.onReceiveAudioMuteRequest(requester, mute)
        }

        fun getOnlineCounts(): Int {
            return this.onlineClientUuIds.size
        }

        fun getOfflineCounts(): Int {
            return this.offlineClientUuIds.size
        }

        override fun onError(code: AMSDKErrorCode, reason: String?) {
            // Only SDK codes that mapErrorCode translates reach the external onJoinMeetingError;
            // the view always gets the raw code.
            val errorCode = AMUIMeetingConfigHelper.mapErrorCode(code)
            if (errorCode != null) {
                AMUIManagerHolder.curJoinConfig?.meetingCallBack
                    ?.onJoinMeetingError(errorCode, reason)
            }
            getView()?.onError(code, reason)
        }

        /**
         * Every client in the list updates the uuid lists, whatever the event type. For example, a
         * uuid that was online and is now reported offline moves between the lists, changing the
         * counts from (1, 0) to (0, 1).
         */
        override fun onClientListChange(list: List<AMSDKMeetingClient>, event: AMSDKClientListEvent) {
            for (client in list) {
                checkClientStatus(client)
            }
            // The listener is updated before the view, so the presenter's counts match the numbers
            // handed to the view.
            listener?.onMemberCountsChanged(
                this.onlineClientUuIds.size,
                this.offlineClientUuIds.size
            )
            getView()?.onClientListChange(
                list,
                event,
                this.onlineClientUuIds.size,
                this.offlineClientUuIds.size
            )
        }

        private fun isValidateUser(client: AMSDKMeetingClient): Boolean {
            return client.clientType == AMSDKClientType.TYPE_MEETING_ROOM || client.clientType == AMSDKClientType.TYPE_USER
        }

        /**
         * Placement follows client.isOnline, not the event that delivered the client, and the
         * contains checks keep duplicates out.
         */
        private fun checkClientStatus(client: AMSDKMeetingClient) {
            if (!isValidateUser(client)) return
            val uuid = client.uuid
            if (client.isOnline) {
                if (!this@AMUIDelegateMeetingCallBack.onlineClientUuIds.contains(uuid)) {
                    this@AMUIDelegateMeetingCallBack.onlineClientUuIds.add(uuid)
                }

                if (this@AMUIDelegateMeetingCallBack.offlineClientUuIds.contains(uuid)) {
                    this@AMUIDelegateMeetingCallBack.offlineClientUuIds.remove(uuid)
                }
            } else {
                if (!this@AMUIDelegateMeetingCallBack.offlineClientUuIds.contains(uuid)) {
                    this@AMUIDelegateMeetingCallBack.offlineClientUuIds.add(uuid)
                }
                if (this@AMUIDelegateMeetingCallBack.onlineClientUuIds.contains(uuid)) {
                    this@AMUIDelegateMeetingCallBack.onlineClientUuIds.remove(uuid)
                }
            }
        }

        override fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent) {
            // Only online events update the lists. Every other event passes the current counts
            // unchanged to the view and still goes to the external callback.
            if (event == AMSDKStatusEvent.STATUS_ONLINE) {
                // 混流的屏幕共享客户端不作处理
                if (client.clientType == AMSDKClientType.TYPE_SCREEN_SHARE && client.uuid.contains(
                        "mixing"
                    )
                ) {
                    // This early return also skips the view notification and the external callback
                    // for that client.
                    return
                }
                checkClientStatus(client)
                listener?.onMemberCountsChanged(
                    this.onlineClientUuIds.size,
                    this.offlineClientUuIds.size
                )
            }
            getView()?.onClientStatusChange(
                client,
                event,
                this.onlineClientUuIds.size,
                this.offlineClientUuIds.size
            )
            val callBack = AMUIManagerHolder.curJoinConfig?.meetingCallBack
            // 事件数据转换
            if (callBack != null) {
                // Events that mapStatusCode turns into null are not passed on.
                val statusEvent = AMUIMeetingConfigHelper.mapStatusCode(client, event)
                if (statusEvent != null) {
                    callBack.onClientStatusChanged(client, statusEvent)
                }
            }
        }

        override fun onWhistlingNoiseStatusChange() {
            getView()?.onWhistlingNoiseStatusChange()
        }

        override fun onMeetingStatusChange(status: AMSDKMeetingStatus) {
            getView()?.onMeetingStatusChange(status)
        }

        private fun getView(): AMUIIMeetingView? {
            return viewProvider.getMeetingView()
        }
    }

    class AMUIDeviceChangeCallBack : AMSDKMediaDeviceChangeCallback {
        override fun onAudioOutputDeviceChanged(device: AMSDKMediaDevice) {
        }

        override fun onMediaDeviceChange(isAdd: Boolean, device: AMSDKMediaDevice) {
        }

        override fun onVideoInputDeviceChanged(device: AMSDKMediaDevice) {
        }
    }

    /**
     * Base for callbacks that only care about the audio output route. It reduces each SDK output
     * device to an AMUIAudioDeviceType, remembers it, and reports it through onAudioOutputChanged.
     */
    abstract class MediaDeviceChangeCallbackTemplate(private val appContext: Context?) :
        AMSDKMediaDeviceChangeCallback {

        /**
         * Null until the first onAudioOutputDeviceChanged call, and that null is what marks
         * firstTime.
         */
        private var currentAudioDevice: AMUIAudioDeviceType? = null

        /**
         * 得到当前通道
         */
        fun getCurAudioDevice(): AMUIAudioDeviceType? {
            return this.currentAudioDevice
        }

        abstract fun onAudioOutputChanged(
            audioDeviceType: AMUIAudioDeviceType,
            firstTime: Boolean
        )

        override fun onMediaDeviceChange(isAdd: Boolean, device: AMSDKMediaDevice) {
        }

        override fun onVideoInputDeviceChanged(device: AMSDKMediaDevice) {
        }

        override fun onAudioOutputDeviceChanged(device: AMSDKMediaDevice) {
            val firstTime = currentAudioDevice == null
            // Checks run in priority order: Bluetooth transport, then USB transport (reported as
            // WIRED_HEADSET), then an enabled speaker on the device manager, otherwise EARPIECE.
            // For example, a Bluetooth device gives BLUETOOTH even when the speaker is enabled.
            when {
                device.transportType
                        == AMSDKMediaDeviceTransportType.TRANSPORT_TYPE_BLUETOOTH -> currentAudioDevice =
                    AMUIAudioDeviceType.BLUETOOTH
                device.transportType == AMSDKMediaDeviceTransportType.TRANSPORT_TYPE_USB -> currentAudioDevice =
                    AMUIAudioDeviceType.WIRED_HEADSET
                AMSDKDeviceManager.getManager(appContext).isSpeakerEnabled -> currentAudioDevice =
                    AMUIAudioDeviceType.SPEAKER_PHONE
                else -> currentAudioDevice = AMUIAudioDeviceType.EARPIECE
            }

            // firstTime is true only for the first change this instance sees. Later changes report
            // false and are still delivered, including a repeat of the same type.
            if (currentAudioDevice != null) {
                onAudioOutputChanged(currentAudioDevice!!, firstTime)
            }
        }
    }
}

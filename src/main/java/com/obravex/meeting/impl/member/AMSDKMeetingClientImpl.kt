/*
 * Models one meeting participant, which is a user, an MCU mixed feed or a screen share, and
 * derives its visible state from either the user's device list or an attached media stream. The
 * state covers online, audio, video, stream readiness, network status and device type. Server
 * device messages enter through updateDeviceState, which dispatches by message type to private
 * helpers that add, remove or update AMSDKMeetingDevice entries and maintain joinTime and the
 * ringing flag. User actions such as mute, video, call and hangup go to the manager found by
 * managerHashCode, with callbacks wrapped so they report on the main thread. One attached canvas
 * is remembered so that a later setMediaStream replays video onto it.
 */
package com.obravex.meeting.impl.member

import android.text.TextUtils
import com.obravex.mediasdk.render.AMRTCRenderView
import com.obravex.mediasdk.stream.AMRTCMediaStream
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKNetworkQuality
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.render.AMSDKVideoCanvas
import com.obravex.meeting.impl.AMSDKMemberType
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.utils.AMSDKActionMainThreadCallBack
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils

internal class AMSDKMeetingClientImpl : AMSDKInternalMeetingClient {

    companion object {
        private const val TAG = "AMSDKMeetingClient"
        // 同步同步视频状态的最小间隔
        private const val SYNC_VIDEO_STATUS_MIN_INTERVAL = 5000L
    }

    /**
     * Key passed to AMSDKInstanceHolder.getManager; every manager-backed query and action looks
     * the manager up again, and the manager-backed action calls are skipped when the lookup
     * returns null.
     */
    private val managerHashCode: Int
    /**
     * Filled from user.uuid by the user constructor and from streamId by the stream constructor;
     * the uuid getter substitutes a non-null default while it is null.
     */
    private var clientUuid: String? = null

    /**
     * 获取用户对象, 如果clientType 是 SCREENSHARE、MCU 类型，是没有AMSDKUser 对象
     */
    override var user: AMSDKUser? = null

    private var mMediaStream: AMRTCMediaStream? = null
    private var videoCanvas: AMSDKVideoCanvas? = null
    /**
     * Local video intent set by enableVideoInternal; isVideoOn requires it together with
     * receiveRemoteStream, so disabling hides video even when devices report unmuted.
     */
    private var videoOn = true
    override var isCreator = false
    private var mainSpeaker = false
    private var isRing = false
    /**
     * 这个client 是否在分享（屏幕共享、MCU对象 为true）
     */
    private var isScreenShare = false

    /**
     * True from addRenderView with a non-null canvas until the stored canvas is removed;
     * setMediaStream uses it to replay the stored canvas on a newly set stream.
     */
    private var isVideoCanvasAttached = false

    /**
     * 个人加入时间
     */
    override var joinTime: Long = 0

    /**
     * 是否是本人
     */
    override val isPublisher: Boolean

    private val isMcuFeed: Boolean

    /**
     * When false, both isVideoOn and isVideoStreamEnabled report false, whatever the devices or
     * stream say.
     */
    private var receiveRemoteStream = true

    /**
     * Raw status from updateNetworkStatus or network-quality messages; networkStatus exposes it
     * only while isOnline and reports DISCONNECT otherwise.
     */
    private var netStatus: AMSDKNetworkStatus = AMSDKNetworkStatus.NORMAL
    override var networkQuality: AMSDKNetworkQuality = AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY

    /**
     * 扩展数据字段
     */
    override var extraData: Any? = null

    /**
     * Millisecond time of the last server sync in vmute handling; starting at 0 lets the first
     * mismatch sync immediately.
     */
    private var lastSyncVideoStatusTime = 0L

    /**
     * Shared by the public constructors, which assign clientUuid afterwards from the user or the
     * stream.
     */
    private constructor(
        managerHashCode: Int, user: AMSDKUser?, isPublisher: Boolean = false,
        isMcuFeed: Boolean = false, isScreenShare: Boolean = false
    ) {
        this.managerHashCode = managerHashCode
        this.user = user
        this.isPublisher = isPublisher
        this.isMcuFeed = isMcuFeed
        this.isScreenShare = isScreenShare
    }

    /**
     * User-backed client: isSelf becomes isPublisher and both feed flags stay false, so clientType
     * resolves to TYPE_USER or TYPE_MEETING_ROOM.
     */
    constructor(managerHashCode: Int, user: AMSDKUser?, isSelf: Boolean) :
            this(managerHashCode, user, isSelf, false, false) {
        clientUuid = user?.uuid
    }

    constructor(
        managerHashCode: Int, mediaStream: AMRTCMediaStream?, isSelf: Boolean = false,
        isMcuFeed: Boolean, isScreenShare: Boolean
    ) : this(managerHashCode, null as? AMSDKUser, isSelf, isMcuFeed, isScreenShare) {
        // Runs before clientUuid is set and before any canvas is attached, so it only stores the
        // stream, and its log line shows the uuid fallback.
        setMediaStream(mediaStream)
        this.clientUuid = mediaStream?.streamId
    }

    override val uuid get() = clientUuid ?: ""

    override val userId get() = user?.userId

    override fun updateUser(user: AMSDKUser) {
        this.user = user
    }

    override fun getMediaStream(): AMRTCMediaStream? {
        return mMediaStream
    }

    override fun setMediaStream(stream: AMRTCMediaStream?) {
        AMSDKLogger.debug(
            TAG,
            "user(${uuid} ${name}, ${hashCode()}) setMediaStream null(${stream == null}) lastStream null(${mMediaStream == null})"
        )
        // Replacing the stream keeps the stored canvas; if one is attached, addRenderView plays it
        // on the new stream.
        mMediaStream = stream
        if (isVideoCanvasAttached) {
            addRenderView(videoCanvas)
        }
    }

    override fun updateReceiveRemoteStream(receiveRemoteStream: Boolean) {
        this.receiveRemoteStream = receiveRemoteStream
    }

    override fun updateNetworkStatus(status: AMSDKNetworkStatus) {
        this.netStatus = status
    }

    override val clientType: AMSDKClientType get() {
        // MCU is checked before share, so a client built with both flags reports TYPE_MCU; with
        // neither flag, a null user or any non-meeting-room member type gives TYPE_USER.
        return when {
            isMcuFeed -> {
                // MCU 混屏
                AMSDKClientType.TYPE_MCU
            }
            isScreenShare -> {
                AMSDKClientType.TYPE_SCREEN_SHARE
            }
            else -> {
                val userModel = user
                if (userModel?.memberType == AMSDKMemberType.MEMBER_MEETING_ROOM) {
                    AMSDKClientType.TYPE_MEETING_ROOM
                } else {
                    AMSDKClientType.TYPE_USER
                }
            }
        }

    }

    override fun setIsCreator(isCreator: Boolean) {
        this.isCreator = isCreator
    }

    override val isMaster: Boolean get() {
        return isCreator
    }

    override val isHost: Boolean get() {
        val manager = AMSDKInstanceHolder.getManager(managerHashCode)

        // True only when a manager exists, host mode is enabled, and the host manager lists this
        // uuid.
        return manager?.isHostEnabled == true && manager.hostManager.isHostClient(uuid)
    }

    override val isRinging: Boolean get() {
        return isRing
    }

    override fun setIsRing(isRing: Boolean) {
        this.isRing = isRing
    }

    override val isOnline: Boolean get() {
        // Stream-backed clients are online while a stream is set; user clients need at least one
        // device, so a null user or null device list reads as offline.
        return if (isMcuFeed || isScreenShare) {
            mMediaStream != null
        } else {
            (user?.deviceList?.size ?: 0) > 0
        }
    }

    override val isVideoOn: Boolean get() {
        // 视频软静音，不改变视频/共享流的接收模式
        val videoEnabled = videoOn && receiveRemoteStream
        // Either the local disable or the soft-muted receive mode short-circuits before any device
        // or manager check.
        if (!videoEnabled) {
            return false
        }

        // 屏幕共享/ MCU 混屏 另行处理
        return if (isScreenShare || isMcuFeed) {
            mMediaStream != null
        } else {
            val manager = AMSDKInstanceHolder.getManager(managerHashCode)
            // Example: devices [vmute=true, vmute=false] with video supported gives true, because
            // one device is unmuted; an empty list gives false, while a null user or list passes
            // the `!= false` test and leaves the result to manager support.
            manager?.isSupportVideo() == true && videoEnabled && user?.deviceList?.any { !it.vmute } != false
        }
    }

    override val isTalking: Boolean get() {
        // A null user makes isAudioOn true, but the `== true` test still makes isTalking false.
        return isAudioOn && user?.deviceList?.any { it.isTalking } == true
    }

    /**
     * 视频是否开启，比较特殊的是：
     *  1、开会人员 isVm 使用同步逻辑；
     *  2、观众（非开会人员） isVm 以服务端为准
     */
    private fun isVideoUnmuted(): Boolean {
        // Publishers use the locally derived isVideoOn, while others use the server vmute flags; a
        // null user or list counts as unmuted, but an empty list counts as muted.
        return if (isPublisher) {
            isVideoOn
        } else {
            user?.deviceList?.any { !it.vmute } != false
        }
    }

    override val isAudioOn: Boolean get() {
        // A null user or list falls back to true, an empty list gives false, and otherwise one
        // unmuted device is enough.
        return user?.deviceList?.any { !it.mute } ?: true
    }

    override val isVideoStreamEnabled: Boolean get() {
        // Unlike isVideoOn, this ignores videoOn and manager video support, and a null user or
        // list yields false.
        return if (!receiveRemoteStream) {
            // 视频软静音，不改变视频/共享流的接收模式
            false
        } else if (isScreenShare || isMcuFeed) {
            mMediaStream != null
        } else {
            user?.deviceList?.any { !it.vmute } == true
        }
    }


    override val isStreamReady: Boolean get() {
        // The publisher joins the stream-based path, so its own readiness is the local stream;
        // remote users rely on device streamReady flags set by stream-status messages or seeded in
        // addMeetingDevice.
        return if (isScreenShare || isMcuFeed || isPublisher) {
            AMSDKLogger.debug(
                TAG,
                "check ${name} isStream ready by mediaStream: null(${mMediaStream == null})"
            )
            mMediaStream != null
        } else {
            AMSDKLogger.debug(
                TAG,
                "check ${name} isStream ready by deviceList:${user?.deviceList?.size ?: 0}"
            )
            // 比单纯的vmute 多了 isStreamReady 判断
            user?.deviceList?.any { it.streamReady } == true
        }
    }


    override fun getRoomType(): String {
        return user?.roomType ?: "normal"
    }

    override val networkStatus: AMSDKNetworkStatus get() {
        // A client that goes offline reports DISCONNECT without netStatus being changed, so the
        // previous status returns once it is online again.
        return if (isOnline) netStatus else AMSDKNetworkStatus.DISCONNECT
    }

    private fun getMeetingDeviceType(): String {
        // 3 为未知类型
        var deviceType = 3
        // Folds the list so that type 2 sticks once seen and any other type is overwritten by the
        // next device. Example: [1, 2, 0] gives 1, then 2, then stays 2 ("MCU"); [0, 1] gives 1
        // ("FREESWITCH"); an empty list keeps 3 ("UNKNOWN").
        user?.deviceList?.forEach {
            deviceType = if (deviceType == 3) {
                it.deviceType
            } else if (it.deviceType == 2) {
                // MCU 优先级最高
                it.deviceType
            } else {
                if (deviceType == 2) {
                    // 优先保留MCU 类型
                    deviceType
                } else {
                    it.deviceType
                }
            }
        }
        AMSDKLogger.debug(TAG, "getMeetingDeviceType ${name} ----${deviceType}")
        return when (deviceType) {
            0 -> "SATURN"
            1 -> "FREESWITCH"
            2 -> "MCU"
            else -> "UNKNOWN"
        }
    }


    override fun setScreenShare(isScreenShare: Boolean) {
        this.isScreenShare = isScreenShare
    }

    override val isMainSpeaker: Boolean get() {
        return mainSpeaker
    }

    override fun setMainSpeaker(isMainSpeaker: Boolean) {
        this.mainSpeaker = isMainSpeaker
    }

    override fun enableVideo(enable: Boolean, callBack: AMSDKActionCallBack?) {
        enableVideoInternal(enable, "user", callBack)
    }

    override fun enableVideoInternal(
        enable: Boolean,
        operation: String,
        callBack: AMSDKActionCallBack?
    ) {
        AMSDKLogger.debug(TAG, "action enableVideo ${userId}  $enable")
        // videoOn changes locally before the manager is told, so isVideoOn reflects the request at
        // once.
        videoOn = enable
        val manager = AMSDKInstanceHolder.getManager(managerHashCode)
        manager?.enableVideo(uuid, operation, enable)
        // 如果是当前登录用户
        if (isPublisher) {
            // For the publisher the camera mute call owns the callback, which reports the
            // manager's outcome.
            muteVideoInternal(!enable, operation, callBack)
        } else {
            // For other clients success is posted on the main thread right away, without waiting
            // on the manager.
            AMSDKSchedulerUtils.scheduleMain { callBack?.onSuccess() }
        }
    }

    override fun muteAudio(isMute: Boolean, callBack: AMSDKActionCallBack?) {
        muteAudioInternal(isMute, "user", callBack)
    }

    override fun muteAudioInternal(
        isMute: Boolean,
        operation: String,
        callBack: AMSDKActionCallBack?
    ) {
        AMSDKLogger.debug(TAG, "action muteAudio ${userId}  $isMute")
        val manager = AMSDKInstanceHolder.getManager(managerHashCode)
        // Passes this client so the manager acts on it; local device mute flags change later
        // through device messages, not here.
        manager?.muteAudio(this, isMute, operation, getMainThreadActionCallBack(callBack))
    }

    override fun requestAudioMute(isMute: Boolean, callBack: AMSDKActionCallBack?) {
        AMSDKLogger.debug(TAG, "action requestAudioMute ${userId}  $isMute")
        // 本人直接静音
        if (isPublisher) {
            // The publisher mutes itself directly, tagged "userAudioRequest", instead of sending a
            // request through the manager.
            muteAudioInternal(
                isMute,
                "userAudioRequest",
                callBack
            )
            return
        }
        val manager = AMSDKInstanceHolder.getManager(managerHashCode)
        manager?.requestAudioMute(this, isMute, getMainThreadActionCallBack(callBack))
    }

    override fun muteVideo(isMute: Boolean, callBack: AMSDKActionCallBack?) {
        muteVideoInternal(isMute, "user", callBack)
    }

    override fun muteVideoInternal(
        isMute: Boolean,
        operation: String,
        callBack: AMSDKActionCallBack?
    ) {
        AMSDKLogger.debug(TAG, "action muteVideo ${userId}  $isMute")
        val manager = AMSDKInstanceHolder.getManager(managerHashCode)
        manager?.muteVideo(this, isMute, operation, getMainThreadActionCallBack(callBack))
    }

    override fun call(type: AMSDKCallType, callBack: AMSDKActionCallBack?) {
        AMSDKLogger.debug(TAG, "action call ${userId} ")
        val manager = AMSDKInstanceHolder.getManager(managerHashCode)
        manager?.call(this, type, getMainThreadActionCallBack(callBack))
    }

    override fun hangup(callBack: AMSDKActionCallBack?) {
        val manager = AMSDKInstanceHolder.getManager(managerHashCode)
        manager?.hangUp(this, getMainThreadActionCallBack(callBack))
    }

    /**
     * 主线程回调
     */
    private fun getMainThreadActionCallBack(callBack: AMSDKActionCallBack?): AMSDKActionCallBack? {
        // A null callback stays null so the manager receives none; a non-null one is wrapped in
        // AMSDKActionMainThreadCallBack.
        return if (callBack != null) {
            AMSDKActionMainThreadCallBack(callBack)
        } else {
            callBack
        }
    }

    override fun addRenderView(videoCanvas: AMSDKVideoCanvas?) {
        AMSDKLogger.debug(
            TAG,
            "addRenderView ${name} canvas:${videoCanvas != null}  released:${videoCanvas?.isReleased} mediaStream:${mMediaStream != null}"
        )
        // A null canvas changes nothing, including any canvas already attached.
        if (videoCanvas == null) {
            return
        }
        isVideoCanvasAttached = true
        // Stored even when no stream exists yet, so a later setMediaStream can start playback on
        // it.
        this.videoCanvas = videoCanvas
        // The cast requires every canvas passed here to be an AMRTCRenderView.
        mMediaStream?.playWithView(videoCanvas as AMRTCRenderView)
    }

    private fun removeRenderView() {
        AMSDKLogger.debug(TAG, "AMRTCMediaStream removeRenderView")
        // Does nothing when no canvas is stored; otherwise stops playback on the current stream
        // and clears the attachment.
        videoCanvas?.let {
            mMediaStream?.stopPlayWithView(it as AMRTCRenderView)
            videoCanvas = null;
            isVideoCanvasAttached = false
        }
    }

    override fun removeRenderView(videoCanvas: AMSDKVideoCanvas?) {
        // Only the stored canvas clears attachment state. Any other non-null canvas just stops
        // playing on the current stream, and a null argument is ignored unless no canvas is
        // stored, in which case it is a no-op.
        if (videoCanvas == this.videoCanvas) {
            removeRenderView()
        } else if (videoCanvas != null) {
            mMediaStream?.stopPlayWithView(videoCanvas as AMRTCRenderView)
        }
    }

    override fun removeAllRenderView() {
        // Stops every view on the stream but leaves videoCanvas and the attached flag set, so a
        // later setMediaStream replays the stored canvas.
        mMediaStream?.stopAllPlayView()
    }

    override fun getAttribute(key: String): String? {
        // Known keys map to client or user fields, "roomType" defaults to "normal", and
        // "memberType" defaults to MEMBER_INNER's code.
        return when (key) {
            "jobDesc" -> user?.jobDesc
            "avatarUrl" -> user?.avatarUrl
            "deptName" -> user?.deptName
            "deptNameSplit" -> user?.deptNameSplit
            "roomType" -> user?.roomType ?: "normal"
            "memberType" -> (user?.memberType
                ?: AMSDKMemberType.MEMBER_INNER).innerCode.toString()
            "deviceType" -> getMeetingDeviceType()
            "isVideoMute" -> isVideoUnmuted().toString()
            "streamUuid" -> mMediaStream?.streamId
            "userId" -> user?.userId
            "cellPhone" -> user?.cellPhone
            "roomId" -> user?.roomId
            "extensionPhone" -> user?.extensionPhone
            "screenCode" -> user?.screenCode
            else -> null
        }.let {
            // A null or empty result, including an unknown key, falls back to the user's own
            // attribute lookup.
            if (TextUtils.isEmpty(it)) {
                user?.getAttribute(key)
            } else {
                it
            }
        }
    }

    override fun updateDeviceState(deviceMsg: AMSDKDeviceMsg) {
        AMSDKLogger.debug(TAG, "update device state $deviceMsg")
        // Message types not listed here, such as 6, are only logged and change no device state.
        when (deviceMsg.deviceMsgType) {
            0 -> addMeetingDevice(deviceMsg)
            1 -> removeMeetingDevice(deviceMsg)
            2 -> updateMeetingDeviceMuteStatus(deviceMsg)
            3 -> updateMeetingDeviceVmuteStatus(deviceMsg)
            4 -> updateMeetingDeviceTalkingStatus(
                deviceMsg
            )
            5 -> updateMeetingDeviceStreamStatus(
                deviceMsg
            )
            7 -> updateDeviceNetworkQuality(
                deviceMsg
            )
        }
        AMSDKLogger.debug(TAG, "update device state end and user state ${this.toString()}")
        // Ringing is cleared after any removal message, even when removeMeetingDevice kept the
        // device.
        if (deviceMsg.deviceMsgType == 1) {
            isRing = false
        }
    }

    override fun kickFromConference() {
        isRing = false
        // Empties the device list, so a user client becomes offline and networkStatus reports
        // DISCONNECT; joinTime is not reset here.
        user?.deviceList?.clear()
    }

    override val name: String? get() {
        // MCU feeds are named by stream id, while share clients still use user?.name, which is
        // null for clients built from a stream.
        return if (isMcuFeed) {
            mMediaStream?.streamId
        } else {
            user?.name
        }
    }

    private fun updateDeviceNetworkQuality(deviceMsg: AMSDKDeviceMsg) {
        // Both values come from the same message, so quality and status are replaced together.
        this.networkQuality = deviceMsg.networkQuality
        this.netStatus = deviceMsg.netStatus
    }

    private fun updateMeetingDeviceStreamStatus(deviceMsg: AMSDKDeviceMsg) {
        AMSDKLogger.debug(
            TAG,
            "update stream ready ${name}  deviceList:${user?.deviceList} use msg $deviceMsg"
        )
        // For the publisher with device type 3, a matching device is ensured first;
        // addMeetingDevice returns null for MCU feeds, which then skips the update.
        if (isPublisher && deviceMsg.deviceType == 3) {
            addMeetingDevice(deviceMsg)?.also { device -> device.streamReady = deviceMsg.streamReady }
        } else {
            if (user?.deviceList?.isNotEmpty() == true) {
                // Otherwise only the first listed device is updated, whatever device type the
                // message names.
                user?.deviceList?.get(0)?.streamReady = deviceMsg.streamReady
            } else {
                AMSDKLogger.error(
                    TAG,
                    "update meeting device stream status failed , can't find device $deviceMsg, exist devices:${user?.deviceList}"
                )
            }
        }
    }

    private fun updateMeetingDeviceVmuteStatus(deviceMsg: AMSDKDeviceMsg) {
        val device = user?.getDeviceByType(deviceMsg.deviceType, deviceMsg.phoneNum)
        val manager = AMSDKInstanceHolder.getManager(managerHashCode)
        // The reconciliation below runs only for the publisher after joining; before that, server
        // values are applied directly like for any other client.
        if (isPublisher && manager?.isMeetingJoined() == true) {
            if (device != null) {
                // 本地状态
                val isVideoOpen = manager.isCameraOpen()
                // 其他设备视频
                val otherDeviceVmute: Boolean? = user?.deviceList?.filter { it.deviceType != deviceMsg.deviceType }?.any { it.vmute }
                AMSDKLogger.debug(TAG, "publisher update vmute, local: ${isVideoOpen}, otherDevice:${otherDeviceVmute} remote:${deviceMsg.vmute}")
                // The server agrees with the local camera, so only the matched device takes the
                // new value.
                if (isVideoOpen == !deviceMsg.vmute) {
                    device.vmute = deviceMsg.vmute
                } else if (otherDeviceVmute == !isVideoOpen) {
                    // 其他设备的 vmute 与本地摄像头状态一致
                    device.vmute = deviceMsg.vmute
                } else {
                    // Mismatch, for example camera closed, server vmute=false and no other device
                    // muted: every device takes the server value now, and a throttled sync pushes
                    // the camera state back.
                    val now = System.currentTimeMillis()
                    user?.deviceList?.forEach {
                        it.vmute = deviceMsg.vmute
                    }

                    if (now - lastSyncVideoStatusTime > SYNC_VIDEO_STATUS_MIN_INTERVAL) {
                        lastSyncVideoStatusTime = now
                        AMSDKMonitor.event(
                            "conference",
                            "syncVideoStatus",
                            mapOf("level" to "info", "reason" to "vmute status not match, server:${deviceMsg.vmute} local:${isVideoOpen}")
                        )
                        // isMute = !isVideoOpen re-asserts the local camera state to the server;
                        // no callback is passed.
                        muteVideoInternal(
                            !isVideoOpen,
                            "syncVideoStatus",
                            null
                        )
                    }
                }
            } else {
                AMSDKLogger.error(
                    TAG,
                    "publisher update vmute failed , can't find device $deviceMsg"
                )
            }
        } else {
            if (device != null) {
                // Matching uses device type and phone number; a miss is only logged.
                device.vmute = deviceMsg.vmute
            } else {
                AMSDKLogger.error(
                    TAG,
                    "update vmute status failed , can't find device $deviceMsg"
                )
            }
        }
    }

    /**
     * 该方法不支持按设备更新
     */
    private fun updateMeetingDeviceMuteStatus(deviceMsg: AMSDKDeviceMsg) {
        // With a null or empty list the mute state is dropped, since no device exists to hold it.
        user?.deviceList?.forEach {
            it.mute = deviceMsg.mute
        }
    }

    private fun updateMeetingDeviceTalkingStatus(deviceMsg: AMSDKDeviceMsg) {
        val device = user?.getDeviceByType(deviceMsg.deviceType, deviceMsg.phoneNum)
        if (device != null) {
            // Only the device matching type and phone number changes, so talking state is tracked
            // per device.
            device.isTalking = deviceMsg.isTalking()
        } else {
            AMSDKLogger.error(
                TAG,
                "update meeting device talking status failed , can't find device $deviceMsg"
            )
        }
    }

    private fun removeMeetingDevice(deviceMsg: AMSDKDeviceMsg) {
        // MCU feeds have no devices; removal only resets joinTime, which addMeetingDevice sets
        // again on the next add.
        if (isMcuFeed) {
            joinTime = 0L
            AMSDKLogger.debug(TAG, "remove mcu meeting device skipped ")
            return
        }
        val removeDevice = user?.getDeviceByType(deviceMsg.deviceType, deviceMsg.phoneNum)
        if (removeDevice != null) {
            val curDeviceList = user?.deviceList

            // 如果是离线通知，但是当前用户仅有一个设备可用，认为是呼叫

            if (deviceMsg.isOnline() && curDeviceList != null && curDeviceList.size == 1) {
                AMSDKLogger.debug(
                    TAG,
                    "skip remove meeting device as device message call state is online ${this.toString()}"
                )
            } else {
                user?.deviceList?.remove(removeDevice)
            }
        }
        // joinTime resets when no device remains, including when the user or list is null.
        if ((user?.deviceList?.size ?: 0) <= 0) {
            joinTime = 0L
        }
        AMSDKLogger.debug(TAG, "remove meeting device completed ${this.toString()}")
    }

    private fun addMeetingDevice(onlineMsg: AMSDKDeviceMsg): AMSDKMeetingDevice? {
        if (isMcuFeed) {
            // For MCU feeds joinTime is set only on the first add after a reset, and no device is
            // tracked.
            if (joinTime == 0L) {
                joinTime = System.currentTimeMillis()
            }
            AMSDKLogger.debug(TAG, "add mcu meeting device skipped ")
            return null
        }
        var newDevice = user?.getDeviceByType(onlineMsg.deviceType, onlineMsg.phoneNum)
        if (newDevice == null) {
            AMSDKLogger.debug(
                TAG,
                "no matched user for add new device, create new, request deviceType: ${onlineMsg.deviceType} existDeviceList:${user?.deviceList}"
            )
            // A new device takes its state from the message; with a null user it is created and
            // returned but not stored.
            newDevice =
                AMSDKMeetingDevice(onlineMsg.deviceType, onlineMsg.hasVideo, onlineMsg.phoneNum)
            newDevice.isTalking = onlineMsg.isTalking()
            newDevice.mute = onlineMsg.mute
            newDevice.vmute = onlineMsg.vmute
            user?.deviceList?.add(newDevice)
        } else if (onlineMsg.updateOtherState) {
            newDevice.isTalking = onlineMsg.isTalking()
            newDevice.hasVideo = onlineMsg.hasVideo
            newDevice.phoneNum = onlineMsg.phoneNum
            newDevice.mute = onlineMsg.mute
            newDevice.vmute = onlineMsg.vmute
        }
        // Every add or update that leaves exactly one device resets joinTime to now, including
        // repeated messages for that same device.
        if (user?.deviceList?.size == 1) {
            this.joinTime = System.currentTimeMillis()
            // 使用 mMediaStream 初始化 streamReady
            val firstDevice = user?.deviceList?.get(0)
            // Readiness is seeded from stream presence only when not already true, so an earlier
            // ready flag survives.
            if (firstDevice != null && !firstDevice.streamReady) {
                firstDevice.streamReady = mMediaStream != null
            }
        }
        AMSDKLogger.debug(TAG, "add meeting device completed ${this.toString()}")
        return newDevice
    }

    override fun toString(): String {
        // Builds the string from derived getters, so each call logs via isStreamReady and looks up
        // the manager via isVideoOn.
        return "MeetingClient{" +
                "uuid:$uuid" +
                ", name:${user?.name}" +
                " streamReady:${isStreamReady} " +
                "online:${isOnline} " +
                "videoOn:${isVideoOn}  " +
                "audioOn:${isAudioOn} " +
                "publisher:$isPublisher " +
                "deviceList:${user?.deviceList?.size ?: 0} " +
                "netQu:${networkQuality.ordinal} " +
                "ringing:$isRing " +
                "share:$isScreenShare " +
                "mcu:$isMcuFeed " +
                "canvasAttach:$isVideoCanvasAttached " +
                "stream:$mMediaStream"  +
                "}"
    }

}

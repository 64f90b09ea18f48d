/*
 * Runs one meeting session from join to teardown, moving its status from IDLE through JOINING and
 * JOINED (or REJOINING) to FINISHED or ERROR; a finished or failed manager is not reused.
 * joinMeeting picks a WebSocket or HTTP initializer from the configs, and initMediaConnection then
 * builds the message bridge, the RTC media connection and a fresh member manager; realJoinMeeting
 * connects them and arms a join timeout. Every callback from the media connection, the streams,
 * the bridge and the member manager arrives at the single ConferenceCallBackHandler, which updates
 * members and marks the meeting joined or rejoining. Ending paths go through dispatcherLeaveRoom,
 * which maps an internal code to an error or finish callback, and all of them reach
 * realLeaveMeeting, which releases every resource.
 */
package com.obravex.meeting.impl

import android.media.AudioManager
import android.os.Environment
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.mediasdk.connection.AMRTCMediaConnection
import com.obravex.mediasdk.connection.AMRTCMediaConnectionConfig
import com.obravex.mediasdk.connection.AMRTCMediaConnectionEvent
import com.obravex.mediasdk.connection.AMRTCMediaConnectionEventCallback
import com.obravex.mediasdk.connection.AMRTCMediaStreamController
import com.obravex.mediasdk.connection.AMRTCMediaStreamEvent
import com.obravex.mediasdk.connection.AMRTCStatsCallback
import com.obravex.mediasdk.connection.AMRTCStatsReport
import com.obravex.mediasdk.log.AMRTCLogger
import com.obravex.mediasdk.rtc.AMRTCMediaFactory
import com.obravex.mediasdk.stream.AMRTCMediaStream
import com.obravex.mediasdk.stream.AMRTCMediaStreamEventCallback
import com.obravex.mediasdk.stream.AMRTCMediaStreamOptions
import com.obravex.mediasdk.stream.AMRTCMediaStreamState
import com.obravex.mediasdk.stream.audio.AMRTCAudioManager
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMediaStatusCallBack
import com.obravex.meeting.api.AMSDKMeetingCallBack
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.AMSDKMeetingStatus.STATUS_ERROR
import com.obravex.meeting.api.AMSDKMeetingStatus.STATUS_FINISHED
import com.obravex.meeting.api.AMSDKMeetingStatus.STATUS_IDLE
import com.obravex.meeting.api.AMSDKMeetingStatus.STATUS_JOINED
import com.obravex.meeting.api.AMSDKMeetingStatus.STATUS_JOINING
import com.obravex.meeting.api.AMSDKMeetingStatus.STATUS_REJOINING
import com.obravex.meeting.api.AMSDKNetworkQuality
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.device.AMSDKDeviceManager
import com.obravex.meeting.api.host.AMSDKHostManager
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKClientStatusChangeListener
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.impl.actions.AMSDKMeetingActionHandler
import com.obravex.meeting.impl.device.AMSDKDeviceManagerImpl
import com.obravex.meeting.impl.host.AMSDKHostManagerImpl
import com.obravex.meeting.impl.initialize.AMSDKHttpMeetingInitializer
import com.obravex.meeting.impl.initialize.AMSDKMeetingInitializer
import com.obravex.meeting.impl.initialize.AMSDKWebSocketMeetingInitializer
import com.obravex.meeting.impl.initialize.IAMSDKBaseMeetingConfig
import com.obravex.meeting.impl.initialize.IAMSDKHTTPMeetingConfig
import com.obravex.meeting.impl.initialize.IAMSDKWSMeetingConfig
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.member.AMSDKDeviceMsg
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient
import com.obravex.meeting.impl.member.AMSDKMeetingClientImpl
import com.obravex.meeting.impl.member.AMSDKMeetingDevice
import com.obravex.meeting.impl.member.AMSDKMemberManager
import com.obravex.meeting.impl.member.AMSDKUserMsg
import com.obravex.meeting.impl.member.OnlineUserChangeListener
import com.obravex.meeting.impl.status.AMSDKChannelMsgBody
import com.obravex.meeting.impl.status.AMSDKClientMessageBridge
import com.obravex.meeting.impl.status.AMSDKClientMessageObserver
import com.obravex.meeting.impl.status.AMSDKEcologyClientMessageBridgeImpl
import com.obravex.meeting.impl.status.AMSDKInternalClientMessageBridgeImpl
import com.obravex.meeting.impl.status.AMSDKMuteRequest
import com.obravex.meeting.impl.utils.AMSDKActionMainThreadCallBack
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.AMSDKInternalMeetingConfigs
import com.obravex.meeting.impl.utils.AMSDKMainThreadCallBack
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils
import com.obravex.meeting.impl.utils.AMSDKSystemUtils
import com.obravex.meeting.impl.utils.json
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.Delegates

/**
 * Public meeting manager. Every instance registers itself in AMSDKInstanceHolder when it is built,
 * and the one that last called joinMeeting is kept there so that a later join can end it.
 */
class AMSDKMeetingManagerImpl : AMSDKMeetingManager(),
    AMSDKProguardKeep {

    init {
        AMSDKLogger.debug(LOG_TAG, "create new meeting manager")
        // The newest manager built is stored here even if it never joins; lastMeetingManager is
        // set separately, in joinMeeting.
        AMSDKInstanceHolder.meetingManager = this
    }

    /**
     * Null before initMediaConnection and again after realLeaveMeeting, so every call below goes
     * through a null-safe access and does nothing outside a live session.
     */
    internal var mediaConnection: AMRTCMediaConnection? = null
    /**
     * One handler object serves as the connection, stream, bridge, member-status and online-count
     * callback, so all of those events reach the same code path and share its channel state.
     */
    private val meetingCallbackHandler: ConferenceCallBackHandler = ConferenceCallBackHandler()
    /**
     * Replaced with a new instance in initMediaConnection. Code that stores this reference before
     * then keeps the old manager.
     */
    internal var memberManager: AMSDKMemberManager = AMSDKMemberManager(this)
    private var hdManager: AMSDKHDManager = AMSDKHDManager()
    /**
     * Callbacks to the app go through this wrapper; joinMeeting sets its delegate before any
     * status change, so early errors reach the caller's callback.
     */
    internal var meetingCallback: AMSDKMainThreadCallBack = AMSDKMainThreadCallBack()
    /**
     * Every assignment goes through MeetingStatusObservable, which is also given this manager, so
     * a status change may run more than a field write.
     */
    private var meetingStatus: AMSDKMeetingStatus by MeetingStatusObservable(STATUS_IDLE, this)
    internal var meetingConfigs: AMSDKInternalMeetingConfigs =
        AMSDKInternalMeetingConfigs()
    /**
     * Time in ms of the last camera switch that was let through; switchCamera uses it for its 1500
     * ms window.
     */
    private var lastSwitchCameraTimeStamp = 0L
    /**
     * Set while a camera switch is in flight and cleared by the switch's completion callback.
     */
    internal var isSwitchingCamera: AtomicBoolean = AtomicBoolean(false);
    /**
     * Read only by getAttribute for "pstnPhoneNum" in this class.
     */
    internal var clientConfigs: HashMap<String, String> = HashMap();
    override val hostManager: AMSDKHostManagerImpl = AMSDKHostManagerImpl(this)

    /**
     * Exposed as isHostEnabled; like meetingLocked below, it is never assigned in this class after
     * its default.
     */
    internal var meetingHostEnabled = false;
    internal var meetingLocked = false;

    /**
     * Raw media config string from the initializer. initMediaConnection reads the beautify flag
     * from it.
     */
    private var deviceMediaConfigs: String? = null
    /**
     * The audio output device saved on a transient audio-focus loss, reapplied when focus returns.
     */
    private var lastAudioOutputDevice: AMRTCAudioManager.AudioDevice? = null
    /**
     * Mic state to restore when audio focus comes back. Set when a transient loss happens, and
     * also when the user mutes or unmutes through muteAudio with operation "user".
     */
    private var autoAdjustAudioEnableRecord = false
    /**
     * Set on the first transient focus loss and never cleared, so every later focus gain restores
     * the saved mic state and output device.
     */
    private var needRestoreAutoAdjustAudioStatus = false
    /**
     * Pending join timeout; stopJoinRoomTimeoutTask cancels and clears it.
     */
    private var joinRoomTask: AMSDKSchedulerUtils.AMSDKTask? = null
    /**
     * True when commonConfig.channelType is 1. It selects the ecology bridge and is passed to the
     * media connection config.
     */
    internal var isOutSide = false
    /**
     * Sends member actions such as mute, call and hang-up. If it is still null at media setup, it
     * is taken from the bridge when the bridge also implements the action interface; every use is
     * null-safe, so actions are dropped while it is absent.
     */
    internal var meetingActionHandler: AMSDKMeetingActionHandler? = null
    /**
     * Message channel for member, device and host events. Chosen in initMediaConnection,
     * disconnected in realLeaveMeeting.
     */
    internal var clientMessageBridge: AMSDKClientMessageBridge? = null

    override fun getSDKVersion(): String {
        return sdkVersion
    }

    /**
     * Only an IDLE manager starts a join; every other status returns INVALID_INVOCATION through
     * the given callback and leaves the manager as it is.
     */
    override fun joinMeeting(
        configs: Map<String, Any?>,
        callback: AMSDKMeetingCallBack
    ) {
        when (meetingStatus) {
            STATUS_IDLE -> {
                (configs["loggerPrinter"] as? AMSDKLoggerPrinter)?.let {
                    AMSDKLogger.init(it);
                }
                // Null values are dropped and the rest are turned into strings before they go to
                // the monitor; for example {"a": 1, "b": null} becomes {"a": "1"}.
                val extCommonParam = configs["extraEventParams"] as? Map<String, Any?>;
                AMSDKMonitor.appendExtCommonParams(extCommonParam?.filterValues { it != null }?.mapValues { it.value.toString() })
                AMSDKMonitor.enableRecord(true)
                //check and close exists meeting manager
                if (AMSDKInstanceHolder.lastMeetingManager != this) {
                    // Any other manager that joined earlier is ended first, with resetManager
                    // false and the code CODE_FAILED_RE_JOIN, which has no branch of its own in
                    // dispatcherLeaveRoom.
                    AMSDKInstanceHolder.lastMeetingManager?.leaveMeeting(false, InternalLeaveCode.CODE_FAILED_RE_JOIN)
                }
                AMSDKInstanceHolder.lastMeetingManager = this
                // The delegate must be in place before the status becomes JOINING, so that the
                // initialization failure below reaches this caller.
                meetingCallback.delegate = callback
                // Setting JOINING here, before the asynchronous init, makes a second joinMeeting
                // call get "joining meeting, please wait" instead of starting a second init.
                meetingStatus = STATUS_JOINING
                initMeeting(configs, object : AMSDKActionCallBack {
                    override fun onSuccess() {
                        // Sets JOINING again before the real join; initMediaConnection has already
                        // required that the status still be JOINING.
                        meetingStatus = STATUS_JOINING
                        // The boolean tells realJoinMeeting whether to start the ecology bridge's
                        // status events instead of calling connect on the bridge.
                        realJoinMeeting(meetingActionHandler is AMSDKEcologyClientMessageBridgeImpl)
                    }

                    override fun onFailed(errCode: String, errorMsg: String?) {
                        // Any initialization failure, including an unsupported config, ends the
                        // manager in ERROR, and the app sees INITIALIZE_FAILED with the
                        // initializer's message.
                        meetingStatus = STATUS_ERROR
                        meetingCallback.onError(AMSDKErrorCode.INITIALIZE_FAILED, errorMsg)
                    }

                })
            }
            STATUS_JOINING -> {
                callback.onError(
                    AMSDKErrorCode.INVALID_INVOCATION,
                    "joining meeting, please wait"
                )
            }
            STATUS_JOINED, STATUS_REJOINING -> {
                callback.onError(AMSDKErrorCode.INVALID_INVOCATION, "meeting started already")
            }
            STATUS_FINISHED, STATUS_ERROR -> {
                callback.onError(
                    AMSDKErrorCode.INVALID_INVOCATION,
                    "meeting finished already, please create new AMSDKMeetingManager to start meeting"
                )
            }
            else -> {
            }
        }
    }


    /**
     * Turns the raw config map into a typed config and starts the initializer that matches it. The
     * initializer reports back through MeetingInitCallBack, which wraps callBack.
     */
    private fun initMeeting(
        configs: Map<String, Any?>,
        callBack: AMSDKActionCallBack
    ) {
        val back: AMSDKMeetingInitializer.InitializeCallBack = MeetingInitCallBack(this, callBack)
        // The same callback is also passed to transformConfigs. A null result lands in the
        // unsupported branch at the end.
        val config: IAMSDKBaseMeetingConfig? =
            AMSDKMeetingInitializer.transformConfigs(configs, back)
        // Meeting uuid and code go to the monitor before the config type is checked, so a failed
        // init is still tagged with them.
        AMSDKMonitor.preUpdateMeetingInfo(
            config?.commonConfig?.meetingUuid,
            config?.commonConfig?.meetingCode
        )
        // A logger printer in the parsed config replaces any printer that joinMeeting took from
        // the raw map.
        config?.commonConfig?.loggerPrinter?.let {
            AMSDKLogger.init(it)
        }
        // For a WebSocket config the member uuid comes from the typed config; for HTTP it is read
        // from the raw map key "memberUuid".
        if (config is IAMSDKWSMeetingConfig) {
            AMSDKMonitor.setIsInternalVersion(false)
            AMSDKMonitor.updateMeetingInfo(null, config.commonConfig.meetingUuid, config.memberUuid, false)
            val initializer = AMSDKWebSocketMeetingInitializer()
            initializer.startInit(config, back)
            // The initializer is kept so that realLeaveMeeting can cancel an init still running.
            meetingConfigs.meetingInitializer = initializer
        } else if (config is IAMSDKHTTPMeetingConfig) {
            AMSDKMonitor.setIsInternalVersion(true)
            AMSDKMonitor.updateMeetingInfo(
                null,
                config.commonConfig.meetingUuid,
                configs["memberUuid"] as? String,
                false
            )
            val initializer = AMSDKHttpMeetingInitializer()
            initializer.startInit(config, back)
            meetingConfigs.meetingInitializer = initializer
        } else {
            // Neither config type matched, so the caller gets ILLEGAL_PARAMETERS with the whole
            // map as JSON in the message.
            callBack.onFailed(
                AMSDKErrorCode.ILLEGAL_PARAMETERS.name,
                "nonsupport meeting config data:" + JSON.toJSONString(configs)
            )
        }
    }

    /**
     * Builds the live session from the initializer's result. It requires the status to still be
     * JOINING, and its last step is callBack.onSuccess, so that step runs only after the bridge,
     * the connection, the member manager and hdManager are all in place.
     */
    internal fun initMediaConnection(
        initResult: AMSDKMeetingInitializer.InitializeResult,
        callBack: AMSDKActionCallBack?
    ) {
        deviceMediaConfigs = initResult.mediaConfigs
        // Any parse failure, including a null or non-JSON string, is swallowed, and enableBeautify
        // keeps its earlier value.
        try {
            val mediaConfigJson = JSONObject.parseObject(deviceMediaConfigs)
            val aMEnableBeauty = mediaConfigJson.getString("aMEnableBeauty")
            // Only a case-insensitive "true" turns beautify on; "1", "yes" or a missing key leave
            // it off.
            meetingConfigs.enableBeautify = "true".equals(aMEnableBeauty, true)

        } catch (e: Exception) {
        }
        AMRTCLogger.debug(LOG_TAG, "initMediaConnection")
        // If the meeting left or failed while init ran, the status is no longer JOINING. The
        // session then ends with UNEXPECTED_STATUS, and callBack is never called.
        if (meetingStatus != STATUS_JOINING) {
            dispatcherLeaveRoom(InitErrorCode.CODE_ERROR_STATUS, null, "meeting already init ")
            return
        }
        if (meetingConfigs.commonConfig.channelType == 1) {
            isOutSide = true
        } else {
            isOutSide = false
        }
        // Bridge choice, in order: the action handler itself when it is already a bridge;
        // otherwise an ecology bridge when channelType is 1, else an internal bridge. The last two
        // need a non-null messageChannel and appointmentId and throw if either is null.
        val actionHandler = initResult.meetingActionHandler
        if (actionHandler is AMSDKClientMessageBridge) {
            clientMessageBridge = actionHandler
        } else if (meetingConfigs.commonConfig.channelType == 1) {
            clientMessageBridge = AMSDKEcologyClientMessageBridgeImpl(
                initResult.messageChannel!!,
                meetingConfigs.appointmentId!!,
                meetingCallbackHandler,
                meetingConfigs.wsUserToken
            )
        } else {
            clientMessageBridge = AMSDKInternalClientMessageBridgeImpl(
                initResult.messageChannel!!,
                meetingConfigs.appointmentId!!,
                meetingCallbackHandler
            )
        }
        // The handler receives incoming bridge messages whichever bridge was built.
        clientMessageBridge?.updateMessageObserver(meetingCallbackHandler)
        // When commonConfig.dataChannel is null, the data channel is on only for non-MCU meetings;
        // bandwidth estimation follows the same MCU rule, and logging is on only for debuggable
        // apps.
        val config = AMRTCMediaConnectionConfig.Builder()
            .mediaConnectionMode(meetingConfigs.commonConfig.connectionMode)
            .captureToTexture(true)
            .enableBeautify(meetingConfigs.enableBeautify)
            .context(meetingConfigs.appContext)
            .isOutSide(isOutSide)
            .okHttpClient(meetingConfigs.okHttpClient)
            .eglBase(meetingConfigs.commonConfig.eglBase.rtcEglBase)
            .mediaConfigs(initResult.mediaConfigs)
            .dataChannelFlag(meetingConfigs.commonConfig.dataChannel ?: !meetingConfigs.isMcu)
            .enableVideoHwAcceleration(false)
            .useSimulcast(true)
            .clientType(meetingConfigs.commonConfig.clientType)
            .enableLogger(AMSDKSystemUtils.isDebuggable(meetingConfigs.appContext))
            .enableBWE(!meetingConfigs.isMcu)
            .enableAudioProximity(false)
            .useSpeakerLouder(meetingConfigs.commonConfig.defaultSpeakerOpen)
            .build()
        AMSDKLogger.debug(LOG_TAG, "init media connection with bizParams: " + initResult.bizParams)
        // The last argument is the handler only for audio-only meetings, otherwise null; the same
        // handler also serves as the connection event callback.
        mediaConnection = AMRTCMediaConnection(
            meetingCallbackHandler, initResult.bizParams, config,
            null, if (meetingConfigs.commonConfig.supportVideo) null else meetingCallbackHandler
        )
        // Audio device events reach the device manager only if both it and the connection's audio
        // manager exist. Otherwise a warning event is sent and the join goes on.
        val deviceManager =
            AMSDKDeviceManager.getManager(meetingConfigs.commonConfig.context) as? AMSDKDeviceManagerImpl
        val audioManager = mediaConnection?.audioManager
        if (deviceManager != null && audioManager != null) {
            audioManager.addAudioManagerEvents(deviceManager.audioEvents)
        } else {
            AMSDKMonitor.event(
                "conference",
                "initWarn",
                mapOf(
                    "warnCode" to InitErrorCode.CODE_WARN_INTERNAL_STATUS_NOT_CORRECT,
                    "warnMsg" to "audio events not registered, deviceManager is null"
                )
            )
        }
        // The dump starts right after the connection exists, before the member manager is set up.
        checkAndStartAecDump()
        // A handler already supplied by the initializer is kept. Otherwise the bridge becomes the
        // handler only if it implements the action interface.
        if (meetingActionHandler == null) {
            if (clientMessageBridge is AMSDKMeetingActionHandler) {
                meetingActionHandler = clientMessageBridge as AMSDKMeetingActionHandler?
            }
        }
        // A fresh member manager replaces the one from construction on every initialization. Its
        // listener, creator and own id are set before hdManager receives it.
        memberManager = AMSDKMemberManager(this)
        // The same handler that observes the bridge also gets online-count changes from the new
        // member manager.
        memberManager.setOnlineUserChangeListener(meetingCallbackHandler)
        memberManager.setCreatorMemberUuid(
            meetingConfigs.masterUserId,
            meetingConfigs.masterMemberUUID
        )
        memberManager.setMyId(meetingConfigs.selfUuid)
        // hdManager keeps its own reference to this connection, used by enableHDVideo.
        hdManager.init(mediaConnection, memberManager)
        // The cast here has no null check, unlike the optional cast a few lines above, so it needs
        // the device manager for appContext to be an AMSDKDeviceManagerImpl.
        if (meetingConfigs.monitorScreenStatusForCamera) {
            (AMSDKDeviceManager.getManager(meetingConfigs.appContext) as AMSDKDeviceManagerImpl)
                .startAutoCameraStatusHandle()
        }
        // The audio focus listener is set up only now that mediaConnection and its audio manager
        // exist.
        checkAutoAdjustAudioChange()
        callBack?.onSuccess()
    }

    /**
     * Only runs when enableAecDump is on. The dump goes to the file from initAecDumpFile and is
     * capped at aecDumpFileLimitSize.
     */
    private fun checkAndStartAecDump() {
        if (!meetingConfigs.commonConfig.enableAecDump) {
            return
        }
        val aecDumpFile = initAecDumpFile()
        mediaConnection?.startAECDump(aecDumpFile.absolutePath, meetingConfigs.commonConfig.aecDumpFileLimitSize)
    }

    /**
     * Returns the file for the echo-cancellation dump. Creation failures are only printed, so the
     * returned file may not exist.
     */
    private fun initAecDumpFile(): File {
        val aecDumpFile: File
        // No configured path: uses external storage under Download/AecDump, with a name built from
        // the time to the second. The name holds spaces and colons, for example "audio_2020-01-01
        // 10:00:00.aecdump".
        if (TextUtils.isEmpty(meetingConfigs.commonConfig.aecDumpFilePath)) {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            val aecDumpDir = File(
                Environment.getExternalStorageDirectory(),
                "Download/AecDump"
            )
            if (!aecDumpDir.exists()) {
                aecDumpDir.mkdirs()
            }
            aecDumpFile = File(aecDumpDir, "audio_" + simpleDateFormat.format(System.currentTimeMillis()) + ".aecdump")
            if (!aecDumpFile.exists()) {
                try {
                    aecDumpFile.createNewFile()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // Two dumps in the same second share a name, so an existing file is deleted and
                // created again empty.
                try {
                    aecDumpFile.delete()
                    aecDumpFile.createNewFile()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            // A configured path is used as given. Missing parent folders are created, and an
            // existing file is kept, not recreated.
            aecDumpFile = File(meetingConfigs.commonConfig.aecDumpFilePath)
            try {
                // A path with no parent makes parentFile null. The outer catch then absorbs the
                // failure and the path is still returned.
                val parent = aecDumpFile.parentFile
                if (!parent.exists()) {
                    parent.mkdirs()
                }
                if (!aecDumpFile.exists()) {
                    try {
                        aecDumpFile.createNewFile()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return aecDumpFile
    }

    /**
     * Second stage of joining, run after init succeeds. It connects signalling, arms the 60 s join
     * timeout, starts the ICE connect action on the IO scheduler and begins periodic media stats
     * reporting.
     */
    private fun realJoinMeeting(wsChannel: Boolean) {
        // Member status changes reach the handler only from here on.
        memberManager.addStateChangeListener(meetingCallbackHandler)
        // An ecology bridge only starts its status events here; any other bridge is connected.
        if (wsChannel) {
            (clientMessageBridge as? AMSDKEcologyClientMessageBridgeImpl)?.startStatusEvent()
        } else {
            clientMessageBridge?.connect()
        }
        startJoinRoomTimeoutTask()
        AMSDKSchedulerUtils.scheduleIo(IceConnectAction(this))
        // Every stats group is sent as a "mediaStatus" event. When an HD feed is selected, the
        // event also carries that feed's member name.
        mediaConnection?.startGetStats { statsGroup ->
            AMSDKLogger.debug(LOG_TAG, "amrtc stats $statsGroup")
            val paramMap: MutableMap<String, String?> = HashMap()
            paramMap["mediaStatus"] = statsGroup
            paramMap["level"] = "info"
            // Only the feed picked through enableHDVideo is named; with none picked, the event
            // carries no memberUserName.
            val feedId = hdManager.getHDUuid()
            var moduleName = "conference"
            if (feedId != null) {
                // Screen-share feed ids are looked up among share users, all other ids among
                // clients.
                val client: AMSDKInternalMeetingClient? =
                    if (AMSDKMeetingDevice.isSharingScreen(feedId)) {
                        memberManager.getShareUser(feedId)
                    } else {
                        memberManager.getClient(feedId)
                    }
                // without a known member the feed belongs to a projector, its id is reported as is
                val memberName = if (client?.user != null) {
                    // For a share owned by a member named X, memberUserName is "screen-X"; a
                    // regular member with a null name gives "".
                    if (AMSDKMeetingDevice.isSharingScreen(feedId)) {
                        "screen-" + client.user?.name
                    } else {
                        client.user?.name ?: ""
                    }
                } else {
                    // The module switches to "projector" for this event only; the next stats group
                    // starts again from "conference".
                    moduleName = "projector"
                    feedId
                }
                paramMap["memberUserName"] = memberName;
            }
            AMSDKMonitor.event(
                moduleName,
                "mediaStatus",
                paramMap
            );
        }
    }

    /**
     * Without a media connection the callback is never invoked.
     */
    override fun getMediaStats(callback: AMSDKMediaStatusCallBack) {
        mediaConnection?.getInstantStatusForMedia(MediaStatsCallback(this, callback))
    }

    /**
     * Installs an audio focus listener only when autoAdjustAudioFocus is on. It mutes the mic and
     * output on a transient loss and restores them when focus is gained.
     */
    private fun checkAutoAdjustAudioChange() {
        if (meetingConfigs.commonConfig.autoAdjustAudioFocus) {
            AMSDKMonitor.event(
                "conference",
                "enableAutoAudioAdjust",
                null
            )
            AMSDKLogger.debug(LOG_TAG, "set audio auto change listener")
            mediaConnection?.audioManager?.setAudioFocusChangeListener(object :
                AudioManager.OnAudioFocusChangeListener {
                override fun onAudioFocusChange(focusChange: Int) {
                    AMSDKLogger.debug(LOG_TAG, "on audio focus changed, $focusChange")
                    // Only a transient loss and a gain are handled; a permanent loss, a ducking
                    // loss and any other focus code leave audio as it is.
                    when (focusChange) {
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                            needRestoreAutoAdjustAudioStatus = true
                            // The mic state is saved before it is turned off; with no connection
                            // the saved value is true.
                            autoAdjustAudioEnableRecord =
                                mediaConnection?.audioEnableState ?: true
                            lastAudioOutputDevice =
                                mediaConnection
                                    ?.audioManager
                                    ?.selectedAudioDevice
                            mediaConnection?.setAudioEnable(false)
                            mediaConnection?.enableAudioOutput(false)
                        }
                        // Output is always turned back on here, even when no loss was recorded
                        // first.
                        AudioManager.AUDIOFOCUS_GAIN -> {
                            mediaConnection?.enableAudioOutput(true)
                            // After the first transient loss this stays true, so any later gain
                            // reapplies the saved mic state, which muteAudio keeps in step with
                            // user mute actions.
                            if (needRestoreAutoAdjustAudioStatus) {
                                mediaConnection?.setAudioEnable(
                                    autoAdjustAudioEnableRecord
                                )
                                if (lastAudioOutputDevice != null) {
                                    changeAudioOutput(lastAudioOutputDevice)
                                }
                            }
                        }
                        else -> {
                        }
                    }
                }
            })
        } else {
            AMSDKMonitor.event(
                "conference",
                "disableAutoAudioAdjust",
                null
            )
            AMSDKLogger.debug(LOG_TAG, "user set not auto adjust audio")
        }
    }

    /**
     * Copies each stats value into statsMap by name. A null array leaves the map unchanged, and a
     * repeated name keeps the last value.
     */
    internal fun convertStatsValuesToMap(
        values: Array<AMRTCStatsReport.AMRTCValue>?,
        statsMap: JSONObject
    ) {
        if (values != null) {
            for (v in values) {
                statsMap[v.name] = v.value
            }
        }
    }

    /**
     * Turns video streaming for one member id off; startRemotePlay below turns it back on. Both do
     * nothing without a connection.
     */
    internal fun stopRemotePlay(uuid: String?) {
        mediaConnection?.streamVideo(uuid, false)
    }

    internal fun startRemotePlay(uuid: String?) {
        mediaConnection?.streamVideo(uuid, true)
    }

    /**
     * REJOINING counts as joined, so a short signalling loss does not change join-dependent
     * behaviour.
     */
    internal fun isMeetingJoined(): Boolean {
        return meetingStatus == STATUS_JOINED || meetingStatus == STATUS_REJOINING
    }

    override fun leaveMeeting() {
        leaveMeeting(true)
    }

    /**
     * Ends the meeting through the normal dispatch path. With the default code, the user sees a
     * NORMAL_QUIT finish.
     */
    private fun leaveMeeting(
        resetManager: Boolean,
        leaveCode: String = InternalLeaveCode.CODE_QUIT_CONFERENCE
    ) {
        dispatcherLeaveRoom(leaveCode, null, null, resetManager)
        // dispatcherLeaveRoom has already stopped the callback through onFinishMeeting or
        // onErrorEndMeeting; this second stop follows it.
        meetingCallback.stopMeetingCallBack()
    }

    /**
     * Maps an internal leave code to an app-facing outcome. Codes routed to onErrorEndMeeting end
     * in ERROR with an AMSDKErrorCode; the rest, including any unknown code, go to onFinishMeeting
     * and end in FINISHED. Both paths run realLeaveMeeting, and the monitor gets the leave report
     * last.
     */
    internal fun dispatcherLeaveRoom(
        internalLeaveCode: String,
        originalErrCode: String?,
        errMsg: String?,
        resetManager: Boolean = true
    ) {
        AMSDKLogger.debug(
            LOG_TAG, ("dispatch leave room, internalLeaveCode:" + internalLeaveCode
                    + " originalErrCode:" + originalErrCode
                    + " errMsg:" + errMsg)
        );
        when (internalLeaveCode) {
            // A null errMsg is replaced by a default text in this branch and a few others; other
            // branches pass a null message through.
            InternalLeaveCode.CODE_JOIN_TIMEOUT -> onErrorEndMeeting(
                AMSDKErrorCode.JOIN_MEETING_TIMEOUT,
                errMsg ?: "join meeting time out",
                resetManager
            )
            InternalLeaveCode.CODE_ROOM_DESTROYED -> onFinishMeeting(
                AMSDKFinishCode.MEETING_CANCELLED,
                "meeting room destroyed",
                resetManager
            )
            InternalLeaveCode.CODE_HANGUP_BY_MASTER -> onFinishMeeting(
                AMSDKFinishCode.HANGUP_BY_SERVER,
                errMsg,
                resetManager
            )
            InternalLeaveCode.CODE_REMOVED_FROM_MEETING -> onFinishMeeting(
                AMSDKFinishCode.REMOVED_FROM_MEETING,
                "user has been removed",
                resetManager
            )
            InternalLeaveCode.CODE_HANGUP_BY_SELF -> onFinishMeeting(
                AMSDKFinishCode.HANGUP_BY_SELF,
                errMsg,
                resetManager
            )
            // The same internal failure counts as a finish once joined and as an error during
            // joining. For example, signal error 500 with msg m gives SIGNALING_ERROR "code:500
            // msg:m" after join, or MEDIA_NEGOTIATION_FAILED before it.
            InternalLeaveCode.CODE_JOIN_ROOM_FAILED_BY_INTERNAL -> {
                if (isMeetingJoined()) {
                    onFinishMeeting(
                        AMSDKFinishCode.SIGNALING_ERROR,
                        "code:$originalErrCode msg:$errMsg",
                        resetManager
                    )
                } else {
                    onErrorEndMeeting(
                        AMSDKErrorCode.MEDIA_NEGOTIATION_FAILED,
                        "code:$originalErrCode msg:$errMsg",
                        resetManager
                    )
                }
            }
            InternalLeaveCode.CODE_MEDIA_CONNECT_FAILED -> onFinishMeeting(
                AMSDKFinishCode.SIGNALING_CONNECT_FAILED,
                errMsg,
                resetManager
            )
            InternalLeaveCode.CODE_SIGNALING_CONNECT_FAILED -> onFinishMeeting(
                AMSDKFinishCode.SIGNALING_CONNECT_FAILED,
                errMsg,
                resetManager
            )
            // A status channel failure follows the same joined or not-joined split, giving
            // SIGNALING_ERROR or MEDIA_SERVER_CONNECT_FAILED.
            InternalLeaveCode.CODE_STATUS_WS_ERROR -> {
                if (isMeetingJoined()) {
                    onFinishMeeting(
                        AMSDKFinishCode.SIGNALING_ERROR,
                        errMsg,
                        resetManager
                    )
                } else {
                    onErrorEndMeeting(
                        AMSDKErrorCode.MEDIA_SERVER_CONNECT_FAILED,
                        errMsg,
                        resetManager
                    )
                }
            }
            InternalLeaveCode.CODE_ICE_CHECKING_FAILED -> onFinishMeeting(
                AMSDKFinishCode.ICE_CONNECT_FAILED,
                errMsg,
                resetManager
            )
            InternalLeaveCode.CODE_ICE_DTLS_FAILED -> onFinishMeeting(
                AMSDKFinishCode.ICE_CONNECT_FAILED,
                errMsg,
                resetManager
            )
            InternalLeaveCode.CODE_ICE_MEDIA_TIMEOUT -> onFinishMeeting(
                AMSDKFinishCode.ICE_CONNECT_FAILED,
                errMsg,
                resetManager
            )
            // A status registration error reaches the app as ILLEGAL_PARAMETERS.
            InternalLeaveCode.CODE_STATUS_REGISTER_ERROR -> onErrorEndMeeting(
                AMSDKErrorCode.ILLEGAL_PARAMETERS,
                errMsg,
                resetManager
            )
            InternalLeaveCode.CODE_ROOM_LOCKED -> onErrorEndMeeting(
                AMSDKErrorCode.MEDIA_ROOM_LOCKED,
                errMsg ?: "room locked",
                resetManager
            )
            InternalLeaveCode.CODE_FULL_ROOM -> onErrorEndMeeting(
                AMSDKErrorCode.MEDIA_ROOM_FULL,
                errMsg ?: "room full",
                resetManager
            )
            InternalLeaveCode.CODE_ROOM_NOT_EXIST -> onErrorEndMeeting(
                AMSDKErrorCode.MEDIA_ROOM_NOT_EXIST,
                errMsg ?: "room not exist",
                resetManager
            )
            // Raised by initMediaConnection when the status was no longer JOINING.
            InitErrorCode.CODE_ERROR_STATUS -> onErrorEndMeeting(
                AMSDKErrorCode.UNEXPECTED_STATUS,
                errMsg ?: "error status",
                resetManager
            )
            else -> onFinishMeeting(AMSDKFinishCode.NORMAL_QUIT, "normal quit", resetManager)
        }
        // The leave report always uses the internal code, not the mapped app-facing code.
        reportLeaveRoomToMonitor(internalLeaveCode, originalErrCode, errMsg)
    }

    /**
     * The status is set before the app is told, so status read inside onError is already ERROR.
     */
    private fun onErrorEndMeeting(
        errorCode: AMSDKErrorCode,
        errorMsg: String? = null,
        resetManager: Boolean
    ) {
        meetingStatus = STATUS_ERROR
        meetingCallback.onError(errorCode, errorMsg)
        meetingCallback.stopMeetingCallBack()
        realLeaveMeeting(resetManager)
    }

    private fun onFinishMeeting(
        finishedCode: AMSDKFinishCode,
        msg: String?,
        resetManager: Boolean
    ) {
        // Same order as onErrorEndMeeting: status, app callback, stop callbacks, then teardown.
        meetingStatus = STATUS_FINISHED
        meetingCallback.onMeetingFinish(finishedCode, msg)
        meetingCallback.stopMeetingCallBack()
        realLeaveMeeting(resetManager)
    }

    /**
     * Releases everything one session holds. It is reached from every leave path as well as from
     * finishMeeting and a publisher hang-up. Every step tolerates parts that were never created.
     */
    private fun realLeaveMeeting(resetManager: Boolean) {
        AMSDKMonitor.checkAndPrintJoinProcess()
        // Same hard cast as in initMediaConnection; it stops the camera handling that was started
        // there.
        if (meetingConfigs.monitorScreenStatusForCamera) {
            (AMSDKDeviceManager.getManager(meetingConfigs.appContext) as AMSDKDeviceManagerImpl)
                .stopAutoCameraStatusHandle()
        }
        val deviceManager =
            AMSDKDeviceManager.getManager(meetingConfigs.appContext) as? AMSDKDeviceManagerImpl
        if (deviceManager != null) {
            mediaConnection?.audioManager?.removeAudioManagerEvents(deviceManager.audioEvents)
        }
        // A teardown reached without a dispatch, such as a publisher hang-up, still ends in
        // FINISHED, while an earlier ERROR is kept.
        if (meetingStatus != STATUS_FINISHED && meetingStatus != STATUS_ERROR) {
            meetingStatus = STATUS_FINISHED
        }
        // Cancels an init still running, so that no late result can build a session after
        // teardown.
        meetingConfigs.meetingInitializer?.cancel();
        // The join timeout is cancelled so it cannot fire against a torn-down meeting.
        stopJoinRoomTimeoutTask()
        clientMessageBridge?.disconnect();
        memberManager.release()
        mediaConnection?.stopAECDump()
        // The connection is disconnected only after the dump stops, then dropped so that later
        // calls become no-ops.
        mediaConnection?.disconnect()
        mediaConnection = null
        hdManager.release()
        hostManager.release();
    }

    /**
     * Asks the action handler to hang up everyone, then tears down locally. No finish or error
     * callback is sent to the app. A publisher with a null userId sends "".
     */
    override fun finishMeeting() {
        val publisherClient = publisherClient
        if (publisherClient != null) {
            meetingActionHandler?.hangUpAll(publisherClient.userId ?: "", null)
        }
        // The teardown does not wait for the hang-up request to finish.
        realLeaveMeeting(true)
        // Set explicitly, since realLeaveMeeting keeps ERROR if the meeting had failed earlier.
        meetingStatus = STATUS_FINISHED
        meetingCallback.stopMeetingCallBack()
    }

    override val status: AMSDKMeetingStatus get() {
        return meetingStatus
    }

    override fun getAttribute(key: String): Any? {
        // "meetingId" and "meetingUuid" return the same value; any other key gives null.
        return when (key) {
            "meetingId" -> meetingConfigs.commonConfig.meetingUuid;
            "meetingInfo" -> meetingConfigs.meetingInfo;
            "meetingUuid" -> meetingConfigs.commonConfig.meetingUuid;
            "meetingInfoStr" -> meetingConfigs.meetingInfoStr;
            // 获取拨号号码 -> pstn
            "pstnPhoneNum" -> clientConfigs.get("pstnPhoneNum");
            else -> null;
        }
    }

    /**
     * With no publisher yet, nothing is sent and the callback is never invoked; the wrapper passes
     * results on through AMSDKActionMainThreadCallBack.
     */
    override fun sendChatMessage(msg: AMSDKChatMessage, callback: AMSDKActionCallBack?) {
        val publisherClient = publisherClient
        if (publisherClient != null) {
            meetingActionHandler?.sendMeetingMessage(publisherClient.uuid, msg,
                AMSDKActionMainThreadCallBack(callback)
            )
        }
    }


    override val isMCU: Boolean get() {
        return meetingConfigs.isMcu
    }

    override val isHostEnabled: Boolean get() {
        return meetingHostEnabled;
    }

    override val isMeetingLocked: Boolean get() {
        return meetingLocked;
    }


    override val creatorClient: AMSDKMeetingClient? get() {
        return memberManager.getCreator()
    }

    override fun getClient(uuid: String?): AMSDKMeetingClient? {
        return memberManager.getClient(uuid)
    }

    override val publisherClient: AMSDKMeetingClient? get() {
        return memberManager.getPublisherClient()
    }

    override val allClients: List<AMSDKMeetingClient> get() {
        return memberManager.allClients
    }

    override val onlineClients: List<AMSDKMeetingClient> get() {
        return memberManager.onlineClients
    }

    /**
     * Delegates to hdManager, which remembers the chosen uuid for stats naming.
     */
    override fun enableHDVideo(client: AMSDKMeetingClient, enable: Boolean) {
        hdManager.enableHDVideo(client.uuid, enable)
    }

    /**
     * True only while joined, in a video meeting, with beautify switched on by the media configs.
     */
    override val isBeautifierAvailable: Boolean get() {
        return isMeetingJoined() && meetingConfigs.commonConfig.supportVideo && meetingConfigs.enableBeautify
    }

    override fun openBeautifier(open: Boolean) {
        mediaConnection?.openBeautifier(open)
    }

    override val isBeautifierOpened: Boolean get() {
        return mediaConnection?.isBeautifierOpened ?: false
    }

    override fun startShareScreen() {
    }

    override fun stopShareScreen() {
    }

    /**
     * Turns streaming for uuid on or off, then lets the member manager publish the video change.
     * Audio-only meetings ignore the call.
     */
    internal fun enableVideo(
        uuid: String, actionSource: String, enable: Boolean
    ) {
        if (!meetingConfigs.commonConfig.supportVideo) {
            return
        }
        mediaConnection?.streamVideo(uuid, enable)
        memberManager.dispatchVideoEvent(uuid)
    }

    /**
     * Asks the remote side through muteAudioAdvice to mute or unmute client. For the local
     * publisher, the mic is also switched and the member list updated at once.
     */
    internal fun requestAudioMute(
        client: AMSDKMeetingClient, isMute: Boolean, callBack: AMSDKActionCallBack?,
        immediateSyncPublish: Boolean = true
    ) {
        AMSDKLogger.debug(LOG_TAG, "requestAudioMute " + client.name + " " + isMute)
        AMSDKMonitor.event(
            "conference",
            if (isMute) "askMute" else "askUnmute",
            mapOf(
                "to" to client.name,
                "topic" to "action",
                "level" to "info"
            )
        )
        // Only the local publisher's mic is switched locally; for other members only the advice is
        // sent.
        if (client.isPublisher) {
            mediaConnection?.setAudioEnable(!isMute)
            if (immediateSyncPublish) {
                // Device type for the synthetic device message: the first device of the user, or 3
                // when the user has no devices.
                val deviceType = (client as AMSDKInternalMeetingClient).user
                    ?.deviceList
                    ?.takeIf { it.isNotEmpty() }
                    ?.get(0)
                    ?.deviceType ?: 3
                // Type 2 carries the mute flag. Passing null as the stream updates member state
                // without a media stream.
                memberManager.onDeviceMsg(
                    AMSDKDeviceMsg(
                        deviceMsgType = 2,
                        deviceType = deviceType,
                        uuid = client.uuid,
                        mute = isMute
                    ), null
                )
            }
        }
        meetingActionHandler?.muteAudioAdvice(client.uuid, isMute, callBack)
    }

    /**
     * Mutes or unmutes a client through the action handler. For the local publisher, the mic and
     * the member list follow. Unlike requestAudioMute, the request is sent before the local
     * change.
     */
    internal fun muteAudio(
        client: AMSDKMeetingClient, isMute: Boolean,
        operation: String, callBack: AMSDKActionCallBack?, immediateSyncPublish: Boolean = true
    ) {
        AMSDKLogger.debug(LOG_TAG, "muteAudio " + client.name + " " + isMute)
        AMSDKMonitor.event(
            "conference",
            if (isMute) "mute" else "unmute",
            mapOf(
                "to" to client.name,
                "topic" to "action",
                "level" to "info",
                "operation" to operation
            )
        )
        // Only user-driven changes update the state restored after an audio-focus loss, so a
        // system mute is not undone by a focus gain.
        if ("user" == operation) {
            autoAdjustAudioEnableRecord = !isMute
        }
        meetingActionHandler?.muteAudio(client.uuid, isMute, callBack)
        // immediateSyncPublish is false when the call comes from onDeviceMsg applying defaults,
        // which avoids sending a second device message for the same change.
        if (client.isPublisher) {
            mediaConnection?.setAudioEnable(!isMute)
            if (immediateSyncPublish) {
                val deviceType = (client as AMSDKInternalMeetingClient).user
                    ?.deviceList?.getOrNull(0)?.deviceType ?: 3
                memberManager.onDeviceMsg(
                    AMSDKDeviceMsg(
                        deviceMsgType = 2,
                        deviceType = deviceType,
                        uuid = client.uuid,
                        mute = isMute
                    ), null
                )
            }
        }
    }

    /**
     * Mutes or unmutes a member's video: remote playback for the uuid, then, for the publisher,
     * the member list and the camera capture, then the action handler. Audio-only meetings ignore
     * it.
     */
    internal fun muteVideo(
        client: AMSDKMeetingClient, isMute: Boolean, operation: String,
        callBack: AMSDKActionCallBack?, immediateSyncPublish: Boolean = true
    ) {
        if (!meetingConfigs.commonConfig.supportVideo) {
            AMSDKLogger.debug(LOG_TAG, "skip muteVideo, not support video")
            return
        }
        AMSDKLogger.debug(LOG_TAG, "muteVideo " + client.name + " " + isMute)
        val uuid = client.uuid
        AMSDKMonitor.event(
            "conference",
            if (isMute) "muteVideo"
            else "unmuteVideo",
            mapOf(
                "to" to client.name,
                "level" to "info",
                "operation" to operation
            )
        )
        // Playback for the uuid is switched for every client, the publisher included.
        if (isMute) {
            stopRemotePlay(uuid)
        } else {
            startRemotePlay(uuid)
        }
        // Only the publisher's own state message and camera capture change; other members are
        // handled by playback and the action request.
        if (memberManager.isPublisher(uuid)) {
            if (immediateSyncPublish) {
                // Type 3 carries vmute; the device type falls back to 3 when the user has no
                // devices.
                val deviceType = (client as AMSDKInternalMeetingClient).user
                    ?.deviceList?.getOrNull(0)?.deviceType ?: 3
                memberManager.onDeviceMsg(
                    AMSDKDeviceMsg(
                        deviceMsgType = 3,
                        deviceType = deviceType,
                        uuid = client.uuid,
                        vmute = isMute
                    ), null
                )
            }
            // Without camera permission the capture stays as it is, but the member state and the
            // action request still show the change.
            if (AMSDKSystemUtils.hasCameraPermission(meetingConfigs.appContext)) {
                AMSDKLogger.warn(LOG_TAG, "start camera action, stop capture:$isMute")
                if (isMute) {
                    mediaConnection?.stopCameraCapture()
                } else {
                    mediaConnection?.startCameraCapture()
                }
            } else {
                AMSDKLogger.warn(LOG_TAG, "drop camera action, as no camera permission")
            }
        }
        // The action request is sent even when the camera action was dropped.
        meetingActionHandler?.muteVideo(uuid, isMute, callBack)
    }

    /**
     * Hangs up a member. For the publisher this means leaving the meeting locally; for anyone else
     * it sends a hang-up request.
     */
    internal fun hangUp(client: AMSDKMeetingClient, callBack: AMSDKActionCallBack?) {
        // Only internal client objects can be acted on; any other type fails with
        // UNEXPECTED_STATUS.
        val internalClient = (client as? AMSDKInternalMeetingClient)
            ?: run {
                callBack?.onFailed(AMSDKErrorCode.UNEXPECTED_STATUS.name, "client illegal with type ${client::class.java}")
                return
            }
        // A member who was being called but has not come online stops ringing first.
        if (!client.isOnline) {
            memberManager.cancelRingingStatus(internalClient)
        }
        if (client.isPublisher) {
            // Leaving as publisher skips dispatcherLeaveRoom, so no finish callback is sent and
            // callBack is never called; realLeaveMeeting sets FINISHED.
            realLeaveMeeting(true)
        } else {
            AMSDKMonitor.action(
                "conference",
                "hangupInConference",
                mapOf(
                    "callee" to internalClient.name,
                    "level" to "info"
                )
            )
            meetingActionHandler?.hangUp(internalClient, callBack)
        }
    }

    /**
     * Calls a member into the meeting. Ringing state starts before the request and is undone if
     * the request fails.
     */
    internal fun call(
        client: AMSDKMeetingClient, type: AMSDKCallType,
        callBack: AMSDKActionCallBack?
    ) {
        val internalClient = (client as? AMSDKInternalMeetingClient) ?: run {
            callBack?.onFailed(AMSDKErrorCode.UNEXPECTED_STATUS.name, "client illegal with type ${client::class.java}")
            return
        }
        // Ringing is shown right away rather than after the server answers.
        memberManager.onStartCallRinging(internalClient)
        AMSDKMonitor.action(
            "conference",
            "callInConference",
            mapOf(
                "callee" to internalClient.uuid,
                "level" to "info"
            )
        )
        meetingActionHandler?.call(internalClient, type, object : AMSDKActionCallBack {
            override fun onSuccess() {
                callBack?.onSuccess()
            }

            // The caller is told of the failure before the ringing is cancelled.
            override fun onFailed(errCode: String, errorMsg: String?) {
                callBack?.onFailed(errCode, errorMsg)
                memberManager.cancelRingingStatus(internalClient)
            }
        })
    }

    /**
     * After 60000 ms, a meeting still not JOINED or REJOINING is ended with "100"
     * (JOIN_MEETING_TIMEOUT). The task is cancelled by onJoinedMeeting and by realLeaveMeeting.
     * The check and the end hold the manager's lock, as onJoinedMeeting does, so a join that
     * completes at the same moment is not ended.
     */
    private fun startJoinRoomTimeoutTask() {
        joinRoomTask = AMSDKSchedulerUtils.scheduleIo({
            synchronized(this) {
                if (!isMeetingJoined()) {
                    dispatcherLeaveRoom(
                        InternalLeaveCode.CODE_JOIN_TIMEOUT,
                        null,
                        "join meeting timeout"
                    )
                    reportTimeOutError()
                }
            }
        }, 60000L)
    }

    /**
     * Logs the join timeout as a "signalError" with the base meeting fields and errMsg "timeout".
     */
    private fun reportTimeOutError() {
        val paramMap: MutableMap<String, String?> = HashMap()
        setBaseConferenceInfoForError(paramMap)
        paramMap["errMsg"] = "timeout";
        AMSDKMonitor.error(
            "conference",
            "signalError",
            paramMap
        );
    }

    /**
     * isEnteringMeeting is "1" when joined or rejoining and "0" otherwise, whatever the reason for
     * the error.
     */
    private fun setBaseConferenceInfoForError(errorInfo: MutableMap<String, String?>) {
        errorInfo["level"] = "error";
        errorInfo["module"] = "conference";
        errorInfo["isEnteringMeeting"] =
            if (isMeetingJoined()) "1" else "0";
    }

    /**
     * Safe to call when no task exists or it has already run; the field is always cleared
     * afterward.
     */
    private fun stopJoinRoomTimeoutTask() {
        joinRoomTask?.apply {
            if (!isCanceled) {
                cancel()
            }
            joinRoomTask = null
        }
    }

    /**
     * Sends the internal cause, the original code and the message, any of which may be null.
     */
    private fun reportLeaveRoomToMonitor(
        code: String,
        originalCode: String?,
        errMsg: String?
    ) {
        AMSDKMonitor.action(
            "conference",
            "leaveRoom",
            mapOf(
                "causeCode" to code,
                "originalCode" to originalCode,
                "errMsg" to errMsg
            )
        )
    }

    /**
     * Holds the same lock as the join-timeout check, so the timeout and the move to JOINED cannot
     * interleave.
     */
    @Synchronized
    private fun onJoinedMeeting() {
        // Calls after the first success, such as a later negotiation after an ICE restart, find
        // the meeting joined and change nothing.
        val joined = isMeetingJoined()
        AMSDKLogger.debug(LOG_TAG, "onJoinedMeeting $joined")
        if (!joined) {
            AMSDKMonitor.checkAndPrintJoinProcess();
            // Monitor recording turned on in joinMeeting ends once the join succeeds.
            AMSDKMonitor.enableRecord(false)
            // The status goes to JOINED before the app and host manager are told, so they see a
            // joined meeting.
            meetingStatus = STATUS_JOINED
            meetingCallback.onMeetingJoined()
            hostManager.onMeetingJoined();
            stopJoinRoomTimeoutTask()
            reportJoinRoomSuccessToMonitor()
        }
    }

    /**
     * Reports entering the room exactly once, with the okhttp version when it can be read and
     * without it otherwise.
     */
    private fun reportJoinRoomSuccessToMonitor() {
        val publisherClient = publisherClient
        var okHttpVersion: String? = null
        var reported = false
        // okhttp may be missing or of another version, so its version is read by reflection
        try {
            val version = Class.forName("okhttp3.internal.Version")
            okHttpVersion = version.getMethod("userAgent").invoke(version) as? String
        } catch (e: Exception) {
        }
        // If the report with the version throws, the exception is dropped and reported is still
        // true, so no second report is attempted.
        if (okHttpVersion != null) {
            try {
                AMSDKMonitor.action(
                    "conference",
                    "enterRoom",
                    mapOf(
                        "level" to "info",
                        "buildId" to buildId,
                        "okhttpVersion" to okHttpVersion,
                        "isMaster" to (publisherClient?.isHost?.toString() ?: "")
                    )
                )
            } catch (e: Exception) {
            }
            reported = true
        }
        AMSDKLogger.debug(
            LOG_TAG,
            "reportJoinSuccess sdkVersion:$sdkVersion buildId:$buildId okHttpVersion:$okHttpVersion"
        )
        if (!reported) {
            AMSDKMonitor.action(
                "conference",
                "enterRoom",
                mapOf(
                    "level" to "info",
                    "buildId" to buildId,
                    "isMaster" to (publisherClient?.isHost?.toString() ?: "")
                )
            )
        }
    }

    /**
     * Returns 1 when memberManager's device check matches the stream id, else 0; this value goes
     * into the synthetic device messages for remote streams.
     */
    private fun getDeviceType(mediaStream: AMRTCMediaStream): Int {
        return if (memberManager
                .isCiscoDevice(mediaStream.streamId)
        ) {
            1
        } else {
            0
        }
    }

    /**
     * Undoes a subscription for MCU and screen-share streams; for any other stream it only logs.
     * The log text says handleSubscribe although this is the unsubscribe path.
     */
    private fun handleUnSubscribe(mediaStream: AMRTCMediaStream) {
        val client = memberManager.getClient(mediaStream.streamId)
        AMSDKLogger.debug(LOG_TAG, "handleSubscribe client:" + client?.uuid + " stream")
        if (AMSDKMeetingDevice.isMcuStream(mediaStream.streamId)) {
            memberManager.onMcuUnSubscribe(mediaStream)
        } else if (AMSDKMeetingDevice.isSharingScreen(mediaStream.streamId)) {
            memberManager.onScreenShareStop(mediaStream);
            reportShareInConference(
                memberManager.getShareId(mediaStream.streamId),
                false
            )
        }
    }

    /**
     * Handles a stream that has finished subscribing. MCU and screen-share streams go to their own
     * member handling; any other stream becomes a device message with video on plus a stream
     * status callback.
     */
    private fun handleSubscribe(mediaStream: AMRTCMediaStream) {
        val client = memberManager.getClient(mediaStream.streamId)
        AMSDKLogger.debug(
            LOG_TAG,
            "handleSubscribe client:" + client?.uuid + " stream:" + mediaStream.streamId
        )
        // The stream is attached to a known client before the branch, so MCU and share clients
        // also get it.
        client?.setMediaStream(mediaStream)
        if (AMSDKMeetingDevice.isMcuStream(mediaStream.streamId)) {
            memberManager.onMcuComing(mediaStream)
        } else if (AMSDKMeetingDevice.isSharingScreen(mediaStream.streamId)) {
            memberManager.onScreenShareStart(mediaStream)
            reportShareInConference(
                memberManager.getShareId(mediaStream.streamId),
                true
            )
        } else {
            // Type 5 with video true marks the member's video stream as arriving.
            memberManager.onDeviceMsg(
                AMSDKDeviceMsg(
                    deviceMsgType = 5,
                    deviceType = getDeviceType(mediaStream),
                    uuid = mediaStream.streamId,
                    video = true
                ), mediaStream
            )
            // Only regular members the member manager knows get the stream status callback.
            client?.let {
                meetingCallback.onStreamStatusChange(it, true);
            }
        }
    }

    /**
     * Sends "projectLoaded" only for a share whose id belongs to no member; shares by members are
     * left to the conference module.
     */
    private fun reportShareInConference(
        shareId: String?, start: Boolean
    ) {
        if (memberManager.hasMember(shareId)) {
            AMSDKLogger.debug(LOG_TAG, "share with conference module not projector directly")
            return
        }
        val paramMap: MutableMap<String, String?> = HashMap()
        paramMap["level"] = "info"
        paramMap["projectId"] = shareId
        AMSDKMonitor.event(
            "conference",
            "projectLoaded",
            paramMap
        )
    }

    /**
     * Output device changes always run on the main thread. When scheduled, mediaConnection is read
     * at run time, so a leave in between turns the change into a no-op.
     */
    fun changeAudioOutput(audioDevice: AMRTCAudioManager.AudioDevice?) {
        if (AMSDKSchedulerUtils.isInMainThread()) {
            mediaConnection?.changeAudioOutputDevice(audioDevice)
        } else {
            AMSDKSchedulerUtils.scheduleMain({ mediaConnection?.changeAudioOutputDevice(audioDevice) })
        }
    }

    fun isSpeakerEnabled(): Boolean {
        return mediaConnection?.isSpeakerEnabled ?: false
    }

    /**
     * Switches to camera index, or with -1 as passed by the overload below. It fails right away in
     * audio-only meetings or without camera permission.
     */
    internal fun switchCamera(index: Int, callBack: AMRTCMediaFactory.SwitchDeviceCallBack?) {
        if (!meetingConfigs.commonConfig.supportVideo || !AMSDKSystemUtils.hasCameraPermission(
                meetingConfigs.appContext
            )
        ) {
            callBack?.onDeviceSwitchCompleted(
                false,
                -1,
                "video not support for current meeting, or camera permission not granted"
            )
            return
        }
        val currentTimeMillis = System.currentTimeMillis()
        // A switch goes ahead when no switch is running, or when 1500 ms have passed since the
        // last one even if one is still marked running. For example, a switch at t=0 and a call at
        // t=800 ms is refused; a call at t=1600 ms goes ahead.
        if (isSwitchingCamera.compareAndSet(false, true)
            || currentTimeMillis - lastSwitchCameraTimeStamp >= 1500
        ) {
            // The timestamp moves on every accepted switch, which restarts the 1500 ms window.
            lastSwitchCameraTimeStamp = currentTimeMillis
            mediaConnection?.changeVideoInputDevice(index, object : AMRTCMediaFactory.SwitchDeviceCallBack {
                override fun onDeviceSwitchCompleted(success: Boolean, errorCode: Int, errorMsg: String?) {
                    // The flag clears only when the switch completes; with no connection it stays
                    // set until the 1500 ms rule lets the next switch through.
                    isSwitchingCamera.set(false)
                    callBack?.onDeviceSwitchCompleted(success, errorCode, errorMsg)
                }
            })
        } else {
            // Refused requests report error code -1 with "camera is switching".
            callBack?.onDeviceSwitchCompleted(
                false, -1,
                "camera is switching"
            )
        }
    }

    internal fun switchCamera(callBack: AMRTCMediaFactory.SwitchDeviceCallBack?) {
        switchCamera(-1, callBack);
    }

    fun isCameraOpen(): Boolean {
        return mediaConnection?.isCameraOpen ?: false
    }

    fun getCurrentInputCameraIndex(): Int {
        return mediaConnection?.currentVideoInputIndex ?: -1
    }

    internal fun isSupportVideo(): Boolean {
        return meetingConfigs.commonConfig.supportVideo
    }

    internal fun startPlayAudio(filePath: String) {
        mediaConnection?.startPlayAudio(filePath)
    }

    /**
     * The single sink for connection, stream, bridge and member events. It turns each into
     * member-list updates, app callbacks, monitor events or a leave dispatch through the outer
     * manager's state.
     */
    inner class ConferenceCallBackHandler : AMRTCMediaConnectionEventCallback,
        AMSDKClientMessageObserver,
        AMRTCMediaStreamEventCallback, AMSDKClientStatusChangeListener,
        AMRTCMediaStreamController, OnlineUserChangeListener {
        /**
         * Latest signalling channel state; null until the first open or close event after joining.
         */
        private var signalChannelConnecting: Boolean? = null
        private var statusChannelConnecting: Boolean? = null
        /**
         * Pending 2 s check that marks the meeting REJOINING; cancelled when signalling reopens.
         */
        private var connectingDelayTask: AMSDKSchedulerUtils.AMSDKTask? = null

        override fun onClientListChange(
            clients: List<AMSDKMeetingClient>,
            event: AMSDKClientListEvent
        ) {
            meetingCallback.onClientListChange(clients, event)
        }

        override fun onChatMessage(msg: AMSDKChatMessage) {
            meetingCallback.onChatMessage(msg, getClient(msg.originMemberUUID))
        }

        /**
         * A mute request counts only if it targets the local publisher and its sender is a known
         * client; anything else is dropped with a log line.
         */
        override fun onMuteRequest(msg: AMSDKMuteRequest) {
            if (TextUtils.equals(msg.targetMemberUUID, publisherClient?.uuid)) {
                getClient(msg.originMemberUUID)?.let {
                    meetingCallback.onReceiveAudioMute(it, msg.mute)
                }
            } else {
                AMSDKLogger.debug(
                    LOG_TAG, ("drop mute request, "
                            + msg.originMemberUUID + " -->" + msg.targetMemberUUID)
                )
            }
        }

        /**
         * Confirms the command on the message channel before the app sees the body; a null channel
         * skips the confirmation but the app is still told.
         */
        override fun onCustomCommand(messageId: String, body: String?) {
            clientMessageBridge?.msgChannel()?.sendMessage(
                AMSDKChannelMsgBody(
                    "meeting_control", "appointmentcustomcommand",
                    json(CustomCommandConfirmBuilder(messageId))
                ), null
            )
            meetingCallback.onReceiveMeetingCommand(body)
        }

        override fun onClientStatusChange(
            client: AMSDKMeetingClient,
            statusEvent: AMSDKStatusEvent
        ) {
            meetingCallback.onClientStatusChange(client, statusEvent)
        }

        /**
         * The member manager applies the user message first. Type 0 then also checks the publisher
         * is marked online and pushes the online count on the main thread. Failures are logged and
         * not rethrown.
         */
        override fun onUserMsg(type: Int, data: List<AMSDKUserMsg>) {
            try {
                memberManager.onUsersMsg(type, data)
                if (type == 0) {
                    AMSDKMonitor.recordProcess("meeting.memberList");
                    checkSelfOnlineAndSendFakeMessage(null)
                    // Posted to the main thread so that the online list is read after the update
                    // has been applied.
                    AMSDKSchedulerUtils.scheduleMain({ onOnlineUserChanged(onlineClients.size) })
                }
            } catch (e: Exception) {
                AMSDKLogger.error(
                    LOG_TAG,
                    "onUserMsg " + AMSDKUserMsg.msgToString(type) + " error!",
                    e
                )
            }
        }

        /**
         * Applies a device message from the bridge. Device type 0 messages about the local
         * publisher also switch its local mic or video. A type 0 message about the publisher then
         * applies the default mute and camera settings.
         */
        override fun onDeviceMsg(message: AMSDKDeviceMsg, isInit: Boolean) {
            try {
                AMSDKLogger.debug(LOG_TAG, "onDeviceMsg $message")
                val publisher =
                    memberManager.isPublisher(message.uuid)

                if (message.deviceType == 0) {
                    // Type 2 carries the mic state and type 3 the video state, matching the
                    // messages built in muteAudio and muteVideo.
                    if (message.deviceMsgType == 2
                        && publisher
                    ) {
                        mediaConnection?.setAudioEnable(!message.mute)
                    } else if (message.deviceMsgType == 3
                        && publisher
                    ) {
                        // An unknown publisher client ends the handling here, before the member
                        // manager sees the message.
                        val userClient = memberManager.getClient(message.uuid) ?: return

                        if (meetingConfigs.commonConfig.supportVideo) {
                            mediaConnection?.streamVideo(
                                userClient.uuid, !message.vmute
                            )
                        }
                        meetingCallback.onClientStatusChange(
                            userClient, AMSDKStatusEvent.STATUS_VIDEO
                        )
                    }
                    // isInit is inverted on the way to the member manager; both branches pass the
                    // same arguments.
                    memberManager.onDeviceMsg(message, null, !isInit)
                } else {
                    memberManager.onDeviceMsg(message, null, !isInit)
                }
                // Defaults are applied each time such a message arrives, not only the first time.
                if (publisher && message.deviceMsgType == 0) {
                    val publisherClient = publisherClient
                    if (publisherClient != null) {
                        // immediateSyncPublish is false, so muting does not send another device
                        // message back into this method.
                        if (meetingConfigs.commonConfig.defaultMuteAudio) {
                            muteAudio(
                                publisherClient,
                                true,
                                "publisherOnlineSyncStatus",
                                null,
                                false
                            )
                        }
                        // The camera is turned off through the client implementation; other client
                        // types are left alone.
                        if (!meetingConfigs.commonConfig.defaultCameraOpen) {
                            (publisherClient as? AMSDKMeetingClientImpl)?.enableVideoInternal(
                                false,
                                "publisherOnlineSyncStatus",
                                null
                            );
                        }

                    } else {
                        AMSDKLogger.debug(LOG_TAG, "check default audio/video status failed")
                    }
                }
            } catch (ex: Exception) {
                // Any exception while applying the message is reported as a warning event and
                // logged; the message is not retried.
                AMSDKMonitor.event(
                    "conference",
                    "DeviceMsgWarn",
                    mapOf("data" to ex.localizedMessage.toString())
                )
                AMSDKLogger.error(LOG_TAG, "onDeviceMsg error!", ex)
            }
        }

        /**
         * The room itself went away, which the app sees as MEETING_CANCELLED.
         */
        override fun onQuit() {
            dispatcherLeaveRoom(
                InternalLeaveCode.CODE_ROOM_DESTROYED,
                null, "meeting room destroyed"
            )
        }

        /**
         * "105": another member hung this one up, which ends with REMOVED_FROM_MEETING.
         */
        override fun onRemoved(operatorUuid: String?) {
            dispatcherLeaveRoom(InternalLeaveCode.CODE_REMOVED_FROM_MEETING, null, "hung up by $operatorUuid")
        }

        /**
         * Host-control messages go straight to the host manager.
         */
        override fun onHostMessage(type: String, data: JSONObject) {
            hostManager.onHostMessage(type, data)
        }

        override fun onBridgeConnected() {
            notifyStatusChannelStatus(false)
        }

        override fun onReconnecting() {
            notifyStatusChannelStatus(true)
        }

        /**
         * Status channel changes are only reported to the monitor, and only while joined; they
         * never change the meeting status.
         */
        private fun notifyStatusChannelStatus(connecting: Boolean) {
            if (!isMeetingJoined()) {
                return
            }
            AMSDKMonitor.event(
                "conference",
                "statusChannelStatus",
                mapOf("connecting" to connecting.toString())
            )
        }

        /**
         * Signalling changes affect status only after the meeting has joined; before that, the
         * event is ignored and JOINED comes only from onJoinedMeeting.
         */
        private fun notifySignalingChannelStatus(connecting: Boolean) {
            if (!isMeetingJoined()) {
                return
            }
            // Saved before the delay so the delayed check sees the latest state when it fires.
            signalChannelConnecting = connecting
            if (signalChannelConnecting == true) {
                // only a connection loss lasting longer than the delay is treated as rejoining
                if (connectingDelayTask == null || connectingDelayTask!!.isCanceled) {
                    // Checked again when it fires: REJOINING is set only if signalling is still
                    // down and the meeting is still joined. For example, a close at t=0 and a
                    // reopen at t=1.5 s never shows REJOINING.
                    connectingDelayTask = AMSDKSchedulerUtils.scheduleMain({
                        if (signalChannelConnecting == true && isMeetingJoined()) {
                            meetingStatus = STATUS_REJOINING
                        }
                    }, 2000L)
                }
            } else {
                // Reopening cancels a pending check and sets JOINED, which also ends a REJOINING
                // state.
                connectingDelayTask?.cancel()
                connectingDelayTask = null
                meetingStatus = STATUS_JOINED
            }
        }

        /**
         * The status channel dropped. A "signalError" with code "307" is logged only if the
         * meeting had joined, and the meeting then always ends through CODE_STATUS_WS_ERROR.
         */
        override fun onDisconnect(errorMsg: String) {
            if (isMeetingJoined()) {
                val paramMap: MutableMap<String, String?> = HashMap()
                setBaseConferenceInfoForError(paramMap)
                paramMap["level"] = "warn";
                paramMap["mtype"] = "main";
                paramMap["errMsg"] = "wss断连";
                paramMap["errCode"] = "307";
                AMSDKMonitor.error(
                    "conference",
                    "signalError",
                    paramMap
                );
            }
            dispatcherLeaveRoom(InternalLeaveCode.CODE_STATUS_WS_ERROR, null, errorMsg)
        }

        /**
         * Handles media connection events. Signalling state feeds the rejoining logic, a completed
         * connection creates the local stream, and negotiation results decide between joining and
         * ICE restarts.
         */
        override fun onRTCConnectionEvent(event: AMRTCMediaConnectionEvent) {
            AMSDKLogger.debug(LOG_TAG, "onRTCConnectionEvent $event")
            when (event) {
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateOpen -> {
                    AMSDKMonitor.recordProcess("meeting.iceConnect")
                    notifySignalingChannelStatus(false)
                }
                // A signalling close only starts the 2 s rejoining check; it never ends the
                // meeting by itself.
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateClose -> notifySignalingChannelStatus(
                    true
                )
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected -> {
                    // The local stream reports back to this handler. Its creation success leads to
                    // onMediaStreamChange, which publishes it. Video is requested only in video
                    // meetings with camera permission.
                    AMRTCMediaStream(
                        AMRTCMediaStreamOptions.Builder()
                            .audio(true)
                            .video(meetingConfigs.commonConfig.supportVideo && AMSDKSystemUtils.hasCameraPermission(
                                meetingConfigs.appContext))
                            .id(memberManager.myId)
                            .vHeight(AMRTCMediaConnectionConfig.getConfigVideoHeight())
                            .vWidth(AMRTCMediaConnectionConfig.getConfigVideoWidth())
                            .vFps(AMRTCMediaConnectionConfig.getConfigVideoFps())
                            .local(true)
                            .build(), this@ConferenceCallBackHandler
                    ).initStream(mediaConnection)
                }
                // A successful negotiation is what makes the meeting JOINED. The publisher is
                // first marked online so the member list is ready when the app is told.
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess -> {
                    checkSelfOnlineAndSendFakeMessage(null)
                    mediaConnection?.sessionId?.let {
                        AMSDKMonitor.updateSessionId(it)
                    }
                    onJoinedMeeting();
                }
                // A failed negotiation triggers an ICE restart and does not end the meeting; only
                // the join timeout or a hang-up ends it.
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationFailed -> {
                    mediaConnection?.connectIceRestart();
                }
                // A data channel failure causes a restart only in non-MCU meetings that have
                // joined; otherwise it is ignored.
                AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDataChannelConnectedFailed -> {
                    if (!isMCU && isMeetingJoined()) {
                        mediaConnection?.connectIceRestart()
                    }
                }
                else -> {
                }
            }
        }

        /**
         * Marks the publisher online with a synthetic type 0 device message if the member list
         * still shows it offline. Once it shows online, later calls only log.
         */
        private fun checkSelfOnlineAndSendFakeMessage(stream: AMRTCMediaStream?) {
            val publisherClient =
                publisherClient as? AMSDKMeetingClientImpl
            if (publisherClient != null) {
                if (publisherClient.isOnline) {
                    AMSDKLogger.debug(LOG_TAG, "check offline status success, publisher online")
                } else {
                    // The device type falls back to 0 here, not the 3 used by the mute paths.
                    val deviceType = publisherClient.user?.deviceList
                        ?.takeIf { it.isNotEmpty() }
                        ?.get(0)
                        ?.deviceType
                        ?: 0
                    // The initial video state follows defaultCameraOpen, so the publisher shows
                    // with its camera on or muted from the start.
                    val videoInitOn = meetingConfigs.commonConfig.defaultCameraOpen
                    memberManager.onDeviceMsg(
                        AMSDKDeviceMsg(
                            0,
                            deviceType,
                            videoInitOn,
                            uuid = publisherClient.uuid,
                            video = videoInitOn,
                            vmute = !videoInitOn
                        ), stream, false
                    );
                }
            } else {
                AMSDKLogger.warn(LOG_TAG, "check offline status failed, no publisher");
            }
        }

        /**
         * Only a successful creation is handled: the stream is published, the publisher is marked
         * online, and a type 5 device message records the local audio and video state.
         */
        override fun onMediaStreamChange(
            stream: AMRTCMediaStream,
            streamEvent: AMRTCMediaStreamState
        ) {
            AMSDKLogger.debug(
                LOG_TAG,
                "onMediaStreamChange " + streamEvent + "  streamId:" + stream.streamId
            )
            when (streamEvent) {
                AMRTCMediaStreamState.AMRTCMediaStreamStateCreateSuccess -> {
                    // Publishing comes first so the device messages below describe a stream that
                    // is already sent.
                    mediaConnection?.publishStream(stream)
                    checkSelfOnlineAndSendFakeMessage(stream);
                    val client = memberManager.getClient(stream.streamId)
                    // Video is on unless the stream's client is the publisher, in which case
                    // defaultCameraOpen decides.
                    val videoInitOn =
                        if (client == null || !client.isPublisher) {
                            true
                        } else {
                            meetingConfigs.commonConfig.defaultCameraOpen;
                        }
                    // The message always uses myId and device type 3, whichever stream id was
                    // created; mute is true only for a known client whose audio is off.
                    memberManager.onDeviceMsg(
                        AMSDKDeviceMsg(
                            uuid = memberManager.myId,
                            deviceType = 3,
                            deviceMsgType = 5,
                            mute = client?.isAudioOn == false,
                            vmute = !videoInitOn,
                            video = videoInitOn
                        ), stream, false
                    );
                }
                else -> {
                }
            }
        }

        /**
         * Video is disabled only in an audio-only meeting, for a valid user id that matches
         * memberManager's device check; every other stream keeps video.
         */
        override fun shouldDisableVideo(streamId: String?): Boolean {
            val disable = !meetingConfigs.commonConfig.supportVideo
                && !AMSDKMeetingDevice.isNotValidateUser(streamId) && memberManager.isCiscoDevice(
                    streamId
                )
            AMSDKLogger.debug(LOG_TAG, "shouldDisableVideo $streamId $disable")
            return disable
        }

        /**
         * A camera error or disconnect turns the publisher's video off through the client, so the
         * member list and remote side see the change; other camera events are only logged.
         */
        override fun onCameraEvent(cameraEvent: AMRTCMediaStreamEventCallback.CameraEvent?) {
            AMSDKLogger.debug(LOG_TAG, "onCameraEvent $cameraEvent")
            when (cameraEvent) {
                AMRTCMediaStreamEventCallback.CameraEvent.CameraError -> {
                    AMSDKMonitor.event(
                        "conference",
                        "OpenLocalCameraWarn",
                        null
                    );
                    val publisherClient = publisherClient as? AMSDKMeetingClientImpl
                    if (publisherClient != null && publisherClient.isVideoOn) {
                        publisherClient.enableVideoInternal(false, "cameraStatusError", null)
                    }
                }
                AMRTCMediaStreamEventCallback.CameraEvent.CameraDisconnected -> {
                    AMSDKMonitor.event(
                        "conference",
                        "LocalCameraDisconnect",
                        null
                    );
                    val publisherClient = publisherClient as? AMSDKMeetingClientImpl
                    if (publisherClient != null && publisherClient.isVideoOn) {
                        publisherClient.enableVideoInternal(false, "cameraStatusError", null);
                    }
                }
                else -> {
                }
            }
        }

        /**
         * Handles per-stream events. It updates remote stream flags, subscribes and unsubscribes,
         * handles streams from unknown members and turns network grades into type 7 device
         * messages.
         */
        override fun onStreamEvent(event: AMRTCMediaStreamEvent, mediaStream: AMRTCMediaStream) {
            when (event) {
                // Receive and not-receive events are ignored until joined. For a known
                // non-publisher they update video flags; known clients also get the stream status
                // callback.
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamNotReceive -> {
                    if (!isMeetingJoined()) {
                        return
                    }
                    val client = memberManager.getClient(mediaStream.streamId)
                    if (client != null) {
                        if (!client.isPublisher) {
                            memberManager.onDeviceMsg(
                                AMSDKDeviceMsg(
                                    deviceMsgType = 5,
                                    deviceType = getDeviceType(mediaStream),
                                    uuid = mediaStream.streamId,
                                    video = false
                                ),
                                mediaStream,
                                client.isOnline
                            )
                            client.updateReceiveRemoteStream(false)
                        }
                        meetingCallback.onStreamStatusChange(client, false)
                    }
                }
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamReceive -> {
                    if (!isMeetingJoined()) {
                        return
                    }
                    val client = memberManager.getClient(mediaStream.streamId)
                    if (client != null) {
                        if (!client.isPublisher) {
                            memberManager.onDeviceMsg(
                                AMSDKDeviceMsg(
                                    deviceMsgType = 5,
                                    deviceType = getDeviceType(mediaStream),
                                    uuid = mediaStream.streamId,
                                    video = true
                                ),
                                mediaStream,
                                client.isOnline
                            )
                            client.updateReceiveRemoteStream(true)
                        }
                        meetingCallback.onStreamStatusChange(client, true)
                    }
                }
                // Every added remote stream is subscribed first. MCU and screen-share streams end
                // here, their handling following in handleSubscribe.
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamAdded -> {
                    AMSDKLogger.debug(
                        LOG_TAG,
                        "on remote stream add " + mediaStream.streamId
                    )
                    mediaConnection?.subscribeStream(mediaStream);
                    if (AMSDKMeetingDevice.isMcuStream(mediaStream.streamId)
                        || AMSDKMeetingDevice.isSharingScreen(mediaStream.streamId)
                    ) {
                        return
                    }
                    // In WebSocket-controlled meetings, a stream from an unknown regular member,
                    // not matching the device check and whose id does not contain "freeswitch", is
                    // turned into a synthetic user message so that the member appears.
                    if (memberManager
                            .getClient(mediaStream.streamId) == null
                        && meetingConfigs.isWebSocketMeetingController
                        && !AMSDKMeetingDevice
                            .isMcuStream(mediaStream.streamId)
                        && !AMSDKMeetingDevice
                            .isSharingScreen(mediaStream.streamId) && !memberManager
                            .isCiscoDevice(
                                mediaStream.streamId
                            ) && (mediaStream.streamId != null
                                && !mediaStream.streamId.contains("freeswitch")
                                )
                    ) {
                        // The synthetic user carries only the stream id as uuid, the inner member
                        // type and the "normal" device type.
                        val onlineUserChanged = AMSDKUserMsg(
                            uuid = mediaStream.streamId,
                            memberType = AMSDKMemberType.MEMBER_INNER,
                            deviceType = "normal"
                        )
                        onUserMsg(
                            2,
                            listOf(onlineUserChanged)
                        )
                    }
                }
                // Playback stops and the stream is unsubscribed before member state changes.
                // Screen-share and MCU clients use their own handlers; any other or unknown stream
                // gets a type 1 device message.
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamRemoved -> {
                    AMSDKLogger.debug(
                        LOG_TAG,
                        "on remote stream remove " + mediaStream.streamId
                    )
                    stopRemotePlay(mediaStream.streamId)
                    mediaConnection?.unsubscribeStream(mediaStream);
                    val client = memberManager.getClient(mediaStream.streamId)
                    if (client != null) {
                        when (client.clientType) {
                            AMSDKClientType.TYPE_SCREEN_SHARE -> {
                                memberManager.onScreenShareStop(mediaStream)
                            }
                            AMSDKClientType.TYPE_MCU -> {
                                memberManager.onMcuUnSubscribe(mediaStream)
                            }
                            else -> {
                                memberManager.onDeviceMsg(
                                    AMSDKDeviceMsg(
                                        uuid = mediaStream.streamId,
                                        deviceType = getDeviceType(mediaStream),
                                        deviceMsgType = 1
                                    ), mediaStream
                                )
                            }
                        }
                    } else {
                        memberManager.onDeviceMsg(
                            AMSDKDeviceMsg(
                                uuid = mediaStream.streamId,
                                deviceType = getDeviceType(
                                    mediaStream
                                ),
                                deviceMsgType = 1
                            ), mediaStream
                        )
                    }
                }
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamUnSubscribed -> {
                    handleUnSubscribe(mediaStream)
                }
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamSubscribed -> {
                    handleSubscribe(mediaStream)
                }
                // Type 7 carries the network state. A grade update keeps the client's current
                // network status, or NORMAL when the client is unknown.
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetGrade -> {
                    memberManager.onDeviceMsg(
                        AMSDKDeviceMsg(
                            uuid = mediaStream.streamId,
                            deviceType = getDeviceType(mediaStream),
                            deviceMsgType = 7,
                            networkQuality = convertNetQuality(mediaStream.netGrade),
                            networkStatus = (memberManager.getClient(mediaStream.streamId)
                                ?.networkStatus ?: AMSDKNetworkStatus.NORMAL)
                        ), mediaStream
                    )

                }
                // A weak-network event maps the status string and then the grade; the grade is
                // then limited by that status in checkNetWorkQuality.
                AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetWeak -> {
                    val networkStatus = convertNetStatus(mediaStream.netStatus);
                    memberManager.onDeviceMsg(
                        AMSDKDeviceMsg(
                            uuid = mediaStream.streamId,
                            deviceType = getDeviceType(mediaStream),
                            deviceMsgType = 7,
                            networkQuality = checkNetWorkQuality(
                                mediaStream.netGrade,
                                networkStatus
                            ),
                            networkStatus = networkStatus
                        ), mediaStream
                    )
                }
                else -> {
                }
            }
        }

        /**
         * Combines grade and status. DISCONNECT is always GRADE_ZERO. For NORMAL, a grade below
         * the default quality is raised to the default. Otherwise a grade at or above the default
         * is capped at GRADE_TWO.
         */
        private fun checkNetWorkQuality(netGrade: Int, networkStatus: AMSDKNetworkStatus): AMSDKNetworkQuality {
            if (networkStatus == AMSDKNetworkStatus.DISCONNECT) {
                return AMSDKNetworkQuality.GRADE_ZERO;
            }
            if (AMSDKNetworkStatus.NORMAL == networkStatus) {
                val amsdkNetworkQuality = convertNetQuality(netGrade);
                if (amsdkNetworkQuality.ordinal < AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY.ordinal) {
                    return AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY;
                }
                return amsdkNetworkQuality;
            } else {
                val amsdkNetworkQuality = convertNetQuality(netGrade);
                if (amsdkNetworkQuality.ordinal >= AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY.ordinal) {
                    return AMSDKNetworkQuality.GRADE_TWO;
                }
                return amsdkNetworkQuality;
            }

        }

        /**
         * Only "DISCONNECTED" and "WEAK" are recognised; null or any other string counts as
         * NORMAL.
         */
        private fun convertNetStatus(netStatus: String?): AMSDKNetworkStatus {
            return when (netStatus) {
                "DISCONNECTED" -> {
                    AMSDKNetworkStatus.DISCONNECT
                };
                "WEAK" -> {
                    AMSDKNetworkStatus.WEAK;
                }
                else ->
                    AMSDKNetworkStatus.NORMAL;
            }

        }

        /**
         * Grades 0 to 5 map to the matching quality; anything else, such as -1 or 6, gives the
         * default quality.
         */
        private fun convertNetQuality(netGrade: Int): AMSDKNetworkQuality {
            return when (netGrade) {
                5 -> AMSDKNetworkQuality.GRADE_FIVE
                4 -> AMSDKNetworkQuality.GRADE_FOUR
                3 -> AMSDKNetworkQuality.GRADE_THREE
                2 -> AMSDKNetworkQuality.GRADE_TWO
                1 -> AMSDKNetworkQuality.GRADE_ONE
                0 -> AMSDKNetworkQuality.GRADE_ZERO
                else -> AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY;
            }
        }

        override fun onData(data: String?) {
            AMSDKLogger.debug(LOG_TAG, "on data $data")
        }

        /**
         * A hang-up before joining always ends with CODE_MEDIA_CONNECT_FAILED, whatever the code.
         * After joining, only the listed codes end the meeting.
         */
        override fun onHangUp(code: Int, reason: String?) {
            AMSDKLogger.error(LOG_TAG, "onhangup $code and $reason")
            val paramMap: MutableMap<String, String?> = HashMap()
            paramMap["level"] = "info";
            paramMap["isEnteringMeeting"] =
                if (isMeetingJoined()) "1" else "0";
            paramMap["code"] = code.toString();
            paramMap["reason"] = reason ?: "";
            AMSDKMonitor.event(
                "conference",
                "hangup",
                paramMap
            );
            if (!isMeetingJoined()) {
                dispatcherLeaveRoom(
                    InternalLeaveCode.CODE_MEDIA_CONNECT_FAILED,
                    code.toString(),
                    reason
                )
                return
            } else {
                // 10001 and 10002 map to the same code; any other code, for example 500, only
                // produces the monitor event and leaves the meeting running.
                when (code) {
                    200 ->
                        dispatcherLeaveRoom(
                            InternalLeaveCode.CODE_HANGUP_BY_MASTER,
                            code.toString(),
                            reason
                        )
                    602 -> dispatcherLeaveRoom(
                        InternalLeaveCode.CODE_ICE_DTLS_FAILED,
                        code.toString(),
                        reason
                    )
                    601 -> dispatcherLeaveRoom(
                        InternalLeaveCode.CODE_ICE_CHECKING_FAILED,
                        code.toString(),
                        reason
                    )
                    606 -> dispatcherLeaveRoom(
                        InternalLeaveCode.CODE_HANGUP_BY_SELF,
                        code.toString(),
                        reason
                    )
                    10001 -> dispatcherLeaveRoom(
                        InternalLeaveCode.CODE_SIGNALING_CONNECT_FAILED,
                        code.toString(),
                        reason
                    )
                    10002 -> dispatcherLeaveRoom(
                        InternalLeaveCode.CODE_SIGNALING_CONNECT_FAILED,
                        code.toString(),
                        reason
                    )
                    603 -> dispatcherLeaveRoom(
                        InternalLeaveCode.CODE_ICE_MEDIA_TIMEOUT,
                        code.toString(),
                        reason
                    )
                }
            }
        }

        override fun onSignalError(errorCode: Int, msg: String?) {
            AMSDKLogger.error(LOG_TAG, "onSignalError $errorCode")
            val paramMap: MutableMap<String, String?> = HashMap()
            paramMap["level"] = "error";
            paramMap["isEnteringMeeting"] =
                if (isMeetingJoined()) "1" else "0";
            paramMap["errCode"] = errorCode.toString();
            AMSDKMonitor.event(
                "conference",
                "signalError",
                paramMap
            );
            // 431, 432 and 434 map to room locked, room full and room missing; any other code ends
            // through CODE_JOIN_ROOM_FAILED_BY_INTERNAL with the signal message.
            when (errorCode) {
                431 -> {
                    dispatcherLeaveRoom(
                        InternalLeaveCode.CODE_ROOM_LOCKED,
                        errorCode.toString(),
                        "入会失败，会议房间被锁定"
                    )
                }
                432 -> {
                    dispatcherLeaveRoom(
                        InternalLeaveCode.CODE_FULL_ROOM,
                        errorCode.toString(),
                        "入会失败，会议房间已满"
                    )
                }
                434 -> {
                    dispatcherLeaveRoom(
                        InternalLeaveCode.CODE_ROOM_NOT_EXIST,
                        errorCode.toString(),
                        "入会失败，会议房间不存在"
                    )
                }
                else -> {
                    dispatcherLeaveRoom(
                        InternalLeaveCode.CODE_JOIN_ROOM_FAILED_BY_INTERNAL,
                        errorCode.toString(), msg
                    );
                }
            }
        }

        /**
         * The online member count is passed to the media connection each time it changes.
         */
        override fun onOnlineUserChanged(size: Int) {
            mediaConnection?.updateOnlineUsers(size)
        }

        override fun onRing(ringBack: Boolean) {

        }

        /**
         * Only type 2 is passed on, as a whistling-noise status change; other types are ignored.
         */
        override fun onWebRtcMsg(type: Int) {
            if (type == 2) {
                meetingCallback.onWhistlingNoiseStatusChange()
            }
        }
    }

    /**
     * Tracks which feed is shown in HD. It keeps its own connection reference from init, cleared
     * by release, while the member manager reference stays until the next init.
     */
    private inner class AMSDKHDManager {
        private var memberManager: AMSDKMemberManager? = null
        private var mediaConnection: AMRTCMediaConnection? = null
        private var mHDUuid: String? = null

        fun init(
            mediaConnection: AMRTCMediaConnection?,
            memberManager: AMSDKMemberManager
        ) {
            this.mediaConnection = mediaConnection
            this.memberManager = memberManager
        }

        /**
         * Enabling selects feedId; disabling clears the selection and asks the connection for HD
         * on the local id, myId.
         */
        fun enableHDVideo(feedId: String?, enable: Boolean) {
            if (enable) {
                mHDUuid = feedId
                mediaConnection?.enableHDVideo(feedId)
            } else {
                mHDUuid = null
                mediaConnection?.enableHDVideo(memberManager?.myId)
            }
        }

        fun getHDUuid(): String? {
            return mHDUuid
        }

        /**
         * After release, enableHDVideo still records its selection but reaches no connection until
         * init runs again.
         */
        fun release() {
            mediaConnection = null
            mHDUuid = null
        }
    }

    companion object {
        private const val LOG_TAG = "AMSDKMeetingManager";
        /**
         * Returned by getSDKVersion and written to the join report log; buildId goes into the
         * "enterRoom" monitor event.
         */
        const val sdkVersion: String = "1.0.1.4";
        const val buildId: String = "13381350";
    }
}

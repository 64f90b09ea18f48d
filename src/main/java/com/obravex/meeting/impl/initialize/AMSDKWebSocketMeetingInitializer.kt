/*
 * Connects a meeting over a websocket status channel and runs its setup before the meeting is
 * handed over. startInit checks the config, optionally checks permission, then opens the channel.
 * onConnected starts an RxJava chain that registers, starts the heartbeat, fetches ICE servers,
 * picks the best one, loads meeting info and loads client configs, then reports on the main
 * thread. Every result goes through DelegateCallBack, which isCanceled and isInitCompleted gate.
 * Only a register failure or a meeting-info failure aborts the chain; ICE and client-config
 * problems only log a warning event and let the chain continue.
 */
package com.obravex.meeting.impl.initialize

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.mediasdk.connection.AMRTCIceServer
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.InitErrorCode
import com.obravex.meeting.impl.InternalLeaveCode
import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.loggor.InternalDefaultLoggerPrinter
import com.obravex.meeting.impl.status.AMSDKChannelMsgBody
import com.obravex.meeting.impl.status.AMSDKChannelObserver
import com.obravex.meeting.impl.status.AMSDKEcologyClientMessageBridgeImpl
import com.obravex.meeting.impl.status.AMSDKInternalMessageChannel
import com.obravex.meeting.impl.status.AMSDKMessageCallBack
import com.obravex.meeting.impl.status.AMSDKWSMessageResponse
import com.obravex.meeting.impl.status.AMSDKWebSocketMessageChannel
import com.obravex.meeting.impl.utils.AMSDKInternalMeetingConfigs
import com.obravex.meeting.impl.utils.json
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * AMSDKWebSocketMeetingInitializer, for websocket meeting connection and initial
 */
class AMSDKWebSocketMeetingInitializer : AMSDKMeetingInitializer(), AMSDKChannelObserver {

    /**
     * Log tag used by every debug line of this initializer.
     */
    override val TAG = "AMSDKWebSocketInitializer"
    /**
     * The lateinit fields are assigned in prepareInitialize and startStatusWebSocket, so startInit
     * must run before any channel callback or cancel reads them.
     */
    private lateinit var meetingConfig: IAMSDKWSMeetingConfig
    private lateinit var initCallback: DelegateCallBack
    private lateinit var initialResult: InitializeResult
    /**
     * Subscription of the chain started in onConnected.
     */
    private var initDisposable: Disposable? = null
    /**
     * Set by cancel and reset by prepareInitialize; checked before connecting, on connect and in
     * every callback path, so a cancelled run reports nothing.
     */
    private var isCanceled = false
    // set once the init callback has fired; cancel only disconnects the channel before that
    private var isInitCompleted = false
    /**
     * Assigned in startStatusWebSocket before connect, because the register message and the action
     * handler both read it once the channel connects.
     */
    private lateinit var userToken: String

    override fun onReconnecting() {
        super<AMSDKChannelObserver>.onReconnecting()
    }

    /**
     * Incoming channel messages are only logged; initialization progress does not depend on them.
     */
    override fun onReceived(type: String, message: AMSDKWSMessageResponse, from: String) {
        AMSDKLogger.debug(
            TAG,
            "onReceived type:$type content:${message.data} from:$from"
        )
    }

    /**
     * Runs once the websocket is up and drives the whole setup chain; it returns at once if cancel
     * ran first.
     */
    override fun onConnected() {
        AMSDKLogger.debug(TAG, "onConnected")
        if (isCanceled) {
            return
        }
        val channel = initialResult.messageChannel
        // A null channel here means cancel cleared it, or it was never set, so the run fails
        // without building a handler.
        if (channel == null) {
            initCallback.onFailed(
                InternalLeaveCode.CODE_STATUS_WS_ERROR,
                "message channel is null while start register"
            )
            return
        }
        // Every later query in the chain goes through this handler; if it were missing, each query
        // step would take its null branch.
        initialResult.meetingActionHandler = (
            AMSDKEcologyClientMessageBridgeImpl(channel, 0, null, userToken))
        // Each flatMap waits for the previous step's emission, so the steps run strictly in order:
        // the heartbeat starts only after register succeeds, and meeting info is queried only
        // after the ICE result exists.
        initDisposable = Observable.just(channel)
            .flatMap { messageChannel -> sendRegisterMsg(messageChannel) }
            .map { channel.startHeartBeat() }
            .flatMap { queryIceServerCandidates(meetingConfig) }
            .flatMap { iceServers -> queryBestIceServer(meetingConfig, iceServers) }
            .flatMap { iceResult -> queryMeetingInfo(meetingConfig, iceResult) }
            .flatMap {
                // appointmentId is read after queryMeetingInfo has stored the meeting configs; a
                // null id is sent as 0.
                initialResult.meetingActionHandler?.updateMeetingInfo(
                    initialResult.meetingConfigs.appointmentId ?: 0
                )
                fetchDeviceMediaConfigs(meetingConfig.userId)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The observer is removed before success is reported, so a later disconnect of the
                // live channel does not reach onDisconnect and get reported as an init failure.
                initialResult.messageChannel?.removeChannelObserver(this)
                initCallback.onSuccess(meetingConfig, initialResult)
            }, { e ->
                if (isCanceled) {
                    // Errors that arrive after cancel are dropped without a callback or a
                    // disconnect.
                    return@subscribe
                }
                // An InitializeException keeps its own code, with localizedMessage used when it
                // has no message; any other error is reported as CODE_ERROR_UNKNOWN.
                if (e is InitializeException) {
                    initCallback.onFailed(e.initErrCode, e.initErrMessage ?: e.localizedMessage)
                } else {
                    initCallback.onFailed(
                        InitErrorCode.CODE_ERROR_UNKNOWN,
                        e.message ?: "init failed ${e.localizedMessage}")
                }
                AMSDKLogger.debug(TAG, "on init Failed, ${e.message}")
                // On failure the channel is closed so the half-initialized connection does not
                // stay open.
                initialResult.messageChannel?.disconnect(false)
            })
    }

    /**
     * Sends the register message carrying the token; when userId is "-1", it also sends userId -1,
     * the meeting UUID and the user name (empty if null). Success emits one item; failure ends the
     * chain with CODE_STATUS_REGISTER_ERROR.
     */
    private fun sendRegisterMsg(
        messageChannel: AMSDKInternalMessageChannel
    ): Observable<Any> {
        return createWrapObservable { emitter ->
            messageChannel.sendMessage(AMSDKChannelMsgBody("wsmessage", "register", json {
                    to("token", userToken)
                    if ("-1" == meetingConfig.userId) {
                        to("userId", -1)
                        to("meetingUUID", meetingConfig.commonConfig.meetingUuid)
                        to("userName", meetingConfig.userName ?: "")
                    }
                }), object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    // The logger is updated before onNext, so it already has the sls info when the
                    // heartbeat starts.
                    checkAndUpdateSLSInfo(responseBody)
                    emitter.onNext(1)
                }

                override fun onFailed(errCode: String, errMsg: String) {
                    emitter.onError(
                        InitializeException(
                            InternalLeaveCode.CODE_STATUS_REGISTER_ERROR,
                            "register message channel failed, code:$errCode, msg:$errMsg"
                        )
                    )
                }
            })
        }
    }

    /**
     * Counts as a success only when the body is non-null, contains slsInfo, the printer is an
     * InternalDefaultLoggerPrinter, and updateSlsInfo returns true. Any other case records an
     * initWarn event but never fails initialization.
     */
    internal fun checkAndUpdateSLSInfo(responseBody: String?) {
        var success = false
        if (responseBody != null) {
            JSON.parseObject(responseBody).getString("slsInfo")?.let { slsInfo ->
                val loggerPrinter = meetingConfig.commonConfig.loggerPrinter
                if (loggerPrinter is InternalDefaultLoggerPrinter) {
                    if(loggerPrinter.updateSlsInfo(slsInfo)) {
                        success = true
                    }
                }
            }
        }
        if (!success) {
            AMSDKMonitor.event(
                "conference",
                "initWarn",
                mapOf(
                    "warnCode" to InitErrorCode.CODE_WARN_GET_SLS_INFO_FAILED,
                    "warnMsg" to "get sls token info failed, $responseBody"
                )
            )
        }

    }

    /**
     * Reports any disconnect as CODE_STATUS_WS_ERROR; DelegateCallBack drops it after cancel, and
     * the observer is already removed after success.
     */
    override fun onDisconnect(errorMsg: String) {
        AMSDKLogger.debug(TAG, "onDisconnect msg:$errorMsg")
        initCallback.onFailed(InternalLeaveCode.CODE_STATUS_WS_ERROR, errorMsg)
    }

    /**
     * Never emits an error: every failure path emits an empty list, so ICE server trouble weakens
     * the media path instead of aborting the join.
     */
    private fun queryIceServerCandidates(config: IAMSDKWSMeetingConfig): Observable<List<AMRTCIceServer>> {
        return createWrapObservable { emitter ->
            AMSDKMonitor.recordProcess("meeting.detectIceServer.getIceServerList")
            initialResult.meetingActionHandler?.also { handler ->
                handler.getIceServerList(
                    realParams = mapOf(
                        "sdkVersion" to AMSDKMeetingManagerImpl.sdkVersion,
                        "sysUserId" to config.userId),
                    resultCallBack = object : AMSDKResultCallBack<String>() {
                    override fun onResult(result: String?) {
                        // iceServerList is read as a string and parsed again as an array; a null
                        // parse result takes the warning branch below.
                        val iceServers = JSON.parseArray(JSON.parseObject(result)
                            .getString("iceServerList"))
                        if (iceServers == null) {
                            AMSDKMonitor.event(
                                "conference",
                                "initWarn",
                                mapOf(
                                    "warnCode" to InitErrorCode.CODE_WARN_ICE_LIST_FAILED,
                                    "warnMsg" to "get ice server list parse empty:$result"
                                )
                            )
                            AMSDKMonitor.recordProcess("meeting.detectIceServer.getIceServerList", success = false)
                            emitter.onNext(emptyList())
                            return
                        }
                        AMSDKMonitor.recordProcess("meeting.detectIceServer.getIceServerList", success = true)
                        val resultList = ArrayList<AMRTCIceServer>()
                        // Entries that are not JSON objects are skipped.
                        iceServers.forEach {
                            if (it is JSONObject) {
                                val username = it.getString("username")
                                val credential = it.getString("credential")
                                val url = it.getString("url")
                                // An entry needs non-empty url, username and credential; an entry
                                // with an empty credential is dropped, while the other entries are
                                // kept.
                                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(credential) && !TextUtils.isEmpty(url)) {
                                    resultList.add(AMRTCIceServer(url, username, credential))
                                }
                            }
                        }

                        emitter.onNext(resultList)
                    }

                    override fun onError(errCode: String, errMsg: String?) {
                        AMSDKMonitor.recordProcess("meeting.detectIceServer.getIceServerList", success = false)
                        AMSDKMonitor.event(
                            "conference",
                            "initWarn",
                            mapOf(
                                "warnCode" to InitErrorCode.CODE_WARN_ICE_LIST_FAILED,
                                "warnMsg" to "code:$errCode, msg:$errMsg"
                            )
                        )
                        emitter.onNext(emptyList())
                    }
                })
            } ?: run {
                AMSDKMonitor.recordProcess("meeting.detectIceServer.getIceServerList", success = false)
                AMSDKMonitor.event(
                    "conference",
                    "initWarn",
                    mapOf(
                        "warnCode" to InitErrorCode.CODE_WARN_ICE_LIST_FAILED,
                        "warnMsg" to "message channel is null while query ice server list"
                    )
                )
                emitter.onNext(emptyList())
            }
        }
    }

    /**
     * iceResult comes from queryBestIceServer and may be null, in which case iceServers is sent as
     * null. On success the fetched meeting info fills initialResult; on any failure the chain ends
     * with CODE_FAILED_GET_MEETING_INFO.
     */
    private fun queryMeetingInfo(
        config: IAMSDKWSMeetingConfig,
        iceResult: IceDetectResult?
    ): Observable<Any> {
        AMSDKLogger.debug(TAG, "buildBizParamsWithMeetingInfo iceResult: ${JSON.toJSONString(iceResult)}")
        AMSDKMonitor.recordProcess("meeting.getMeetingInfo")
        return createWrapObservable { emitter ->
            val iceDetectJson = iceResult?.run {
                JSON.toJSONString(json {
                    to("iceDetection", JSON.toJSONString(this@run))
                })
            }
            // Guest users ("-1") also send their member UUID and display name as outer identity
            // fields.
            val extraParams = if (TextUtils.equals(config.userId, "-1")) {
                mapOf(
                    "iceServers" to iceDetectJson,
                    "userId" to config.userId,
                    "outerMemberUUID" to config.memberUuid,
                    "outerAliasName" to config.userName)
            } else {
                mapOf("iceServers" to iceDetectJson,
                    "userId" to config.userId)
            }
            initialResult.meetingActionHandler?.also {
                it.getMeetingInfo(meetingConfig.commonConfig.meetingUuid, meetingConfig.memberUuid, extraParams, object : AMSDKResultCallBack<String>() {
                    override fun onResult(result: String?) {
                        // A null body, or a body that parses to null, is treated as a failure and
                        // aborts the chain.
                        val meetingInfo = if (result == null) null else JSON.parseObject(result, AMSDKMeetingInfo::class.java)
                        if (meetingInfo == null) {
                            emitter.onError(InitializeException(InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO, "get empty meeting info"))
                            AMSDKMonitor.recordProcess("meeting.getMeetingInfo", success = false)
                        } else {
                            AMSDKLogger.debug(TAG, "masterInfo ${meetingInfo.masterMemberUUID} " +
                                    "${JSON.toJSONString(meetingInfo.appointmentPrivilege)} ${JSON.toJSONString(meetingInfo.masterMemberInfoList)}")
                            AMSDKMonitor.recordProcess("meeting.getMeetingInfo", success = true)
                            // mcuEnter is true only for a positive mcuAppointmentId; an id of 0
                            // gives false.
                            val mcuEnter = meetingInfo.mcuAppointmentId > 0
                            val selfUuid = meetingInfo.memberInfo.memberUUID
                            // Both the parsed object and the raw string are kept, and mediaConfigs
                            // is cleared here so that only the later client-config step sets it.
                            initialResult.meetingConfigs.meetingInfo = meetingInfo
                            initialResult.meetingConfigs.meetingInfoStr = result
                            updateMeetingConfigs(mcuEnter, selfUuid, meetingInfo)
                            initialResult.bizParams = buildJsonParams(mcuEnter, selfUuid, meetingInfo, null, config, userToken)
                            initialResult.mediaConfigs = null
                            emitter.onNext(1)
                        }
                    }

                    override fun onError(errCode: String, errMsg: String?) {
                        AMSDKMonitor.recordProcess("meeting.getMeetingInfo", success = false)
                        // The server message is used when present; only a null errMsg falls back
                        // to the code text.
                        emitter.onError(InitializeException(
                            InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO,
                            errMsg ?: "code:$errCode, msg:$errMsg"
                        ))
                    }
                })
            } ?: run {
                AMSDKMonitor.recordProcess("meeting.getMeetingInfo", success = false)
                emitter.onError(InitializeException(
                    InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO,
                    "message channel is null while query meeting info"))
            }
        }
    }

    /**
     * Forwards to the base-class overload with this run's initialResult.
     */
    internal fun updateMeetingConfigs(mcuEnter: Boolean, selfUuid: String, meetingInfo: AMSDKMeetingInfo) =
        updateMeetingConfigs(initialResult, mcuEnter, selfUuid, meetingInfo)

    /**
     * Always emits exactly one item, so the chain reaches success even when client configs fail;
     * in that case mediaConfigs is left empty or null and a warning event is recorded.
     */
    private fun fetchDeviceMediaConfigs(userId: String): Observable<Any> {
        AMSDKMonitor.recordProcess("meeting.getClientConfig")
        return createWrapObservable {
            initialResult.meetingActionHandler?.getClientConfigs(object : AMSDKResultCallBack<Map<String, String>>() {
                override fun onResult(result: Map<String, String>?) {
                    // Only the mediaSDKConfig entry is passed to handleMediaConfig; a null map or
                    // missing key passes null.
                    val mediaConfigStr: String? = handleMediaConfig(
                        result?.get("mediaSDKConfig"),
                        initialResult.meetingConfigs.commonConfig)
                    if (TextUtils.isEmpty(mediaConfigStr)) {
                        AMSDKMonitor.recordProcess("meeting.getClientConfig", success = false)
                        AMSDKMonitor.event(
                            "conference",
                            "initWarn",
                            mapOf(
                                "warnCode" to InitErrorCode.CODE_WARN_MEDIA_CONFIG,
                                "original" to JSON.toJSONString(result),
                                "warnMsg" to "get device media config empty"
                            )
                        )
                    }else {
                        AMSDKMonitor.recordProcess("meeting.getClientConfig", success = true)
                    }
                    AMSDKLogger.debug("Initializer", "getDeviceMediaConfig $mediaConfigStr")
                    // clientConfigs keeps the raw map even when the media config came out empty.
                    initialResult.mediaConfigs = mediaConfigStr
                    initialResult.clientConfigs = result
                    it.onNext(1)
                }

                override fun onError(errCode: String, errMsg: String?) {
                    AMSDKMonitor.recordProcess("meeting.getClientConfig", success = false)
                    AMSDKMonitor.event(
                        "conference",
                        "initWarn",
                        mapOf(
                            "warnCode" to InitErrorCode.CODE_WARN_MEDIA_CONFIG,
                            "warnMsg" to "errCode:$errCode, errMsg:$errMsg"
                        )
                    )
                    it.onNext(1)
                }
            }) ?: run {
                AMSDKMonitor.recordProcess("meeting.getClientConfig", success = false)
                AMSDKMonitor.event(
                    "conference",
                    "initWarn",
                    mapOf(
                        "warnCode" to InitErrorCode.CODE_WARN_MEDIA_CONFIG,
                        "warnMsg" to "message channel is null while query device media configs"
                    )
                )
                it.onNext(1)
            }
        }
    }

    /**
     * Accepts only websocket configs; other config types fail with CODE_ERROR_PARAMS before any
     * state is prepared.
     */
    override fun startInit(config: IAMSDKBaseMeetingConfig, callback: InitializeCallBack) {
        if (config !is IAMSDKWSMeetingConfig) {
            callback.onFailed(InitErrorCode.CODE_ERROR_PARAMS, "nonsupport init method")
            return
        }

        // 1、prepare data
        val isPrepared = prepareInitialize(config, callback)
        if (!isPrepared) {
            return
        }

        // 2、check authorization
        val isAuthorized =
            !(meetingConfig.commonConfig.enablePermission) || checkPermission(
                meetingConfig.commonConfig,
                callback
            )
        if (!isAuthorized) {
            return
        }

        // 3、register and setup config
        startStatusWebSocket(meetingConfig.meetingToken, meetingConfig.meetingDomain)
    }

    /**
     * securityTransPort selects https or http for the same channelwithauth path on the given
     * domain.
     */
    private fun startStatusWebSocket(token: String, domain: String) {
        if (isCanceled) {
            return
        }
        val url = if (meetingConfig.commonConfig.securityTransPort) "https://$domain/aliyunmeeting/websocket/channelwithauth"
        else "http://$domain/aliyunmeeting/websocket/channelwithauth"
        val channel = AMSDKWebSocketMessageChannel(
            initialResult.meetingConfigs.okHttpClient,
            url,
            meetingConfig.memberUuid,
            token)
        this.userToken = token
        initialResult.meetingConfigs.wsUserToken = this.userToken
        initialResult.messageChannel = channel
        // The observer is added before connect, so a fast connect cannot fire onConnected before
        // this initializer is listening.
        channel.addChannelObserver(this)
        channel.connect()
    }

    /**
     * The flag is set first so that pending callbacks stop, then the outer callback is released.
     * The channel is disconnected only if no outcome has been reported yet; after success it stays
     * connected, and only this reference to it is dropped.
     */
    override fun cancel() {
        isCanceled = true
        initCallback.onCancel()
        if (!isInitCompleted) {
            initialResult.messageChannel?.disconnect(false)
        }
        initialResult.messageChannel = null
    }

    /**
     * Resets both flags and builds a fresh InitializeResult on each call, so a reused initializer
     * does not carry state over from an earlier run.
     */
    private fun prepareInitialize(config: IAMSDKWSMeetingConfig, callback: InitializeCallBack): Boolean {
        isCanceled = false
        isInitCompleted = false
        this.initCallback = DelegateCallBack(callback)
        val meetingConfigs = AMSDKInternalMeetingConfigs(config.commonConfig.usePre)
        meetingConfigs.commonConfig = config.commonConfig
        meetingConfigs.isWebSocketMeetingController = true
        this.initialResult = InitializeResult(meetingConfigs)
        this.meetingConfig = config
        if (isCanceled) {
            return false
        }
        // Token and domain are both required because startStatusWebSocket builds the URL and the
        // channel from them.
        if (TextUtils.isEmpty(this.meetingConfig.meetingToken)
            || TextUtils.isEmpty(this.meetingConfig.meetingDomain)
        ) {
            initCallback.onFailed(
                InitErrorCode.CODE_ERROR_PARAMS,
                "meetingToken or meetingDomain should not be empty"
            )
            return false
        }

        return true
    }

    /**
     * Wraps the outer callback so that the first outcome marks completion and cancel can silence
     * later reports. onCancel nulls the delegate, and the isCanceled checks also skip delivery
     * after cancel.
     */
    protected inner class DelegateCallBack(
        private var delegate: InitializeCallBack?
    ) : InitializeCallBack {
        override fun onSuccess(initConfig: IAMSDKBaseMeetingConfig, result: InitializeResult) {
            // Completion is marked even when the callback is cancelled, so cancel knows whether to
            // disconnect.
            isInitCompleted = true
            if (isCanceled) {
                return
            }
            delegate?.onSuccess(initConfig, result)
        }

        override fun onFailed(errCode: String, msg: String) {
            isInitCompleted = true
            if (isCanceled) {
                return
            }
            delegate?.onFailed(errCode, msg)
        }

        fun onCancel() {
            delegate = null
        }
    }
}

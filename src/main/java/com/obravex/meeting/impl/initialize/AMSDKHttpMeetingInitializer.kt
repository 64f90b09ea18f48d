/*
 * Checks an HTTP join config, then runs four steps in sequence through the caller's network
 * client: fetch ICE servers, probe them for the fastest, fetch meeting info, and fetch client
 * configs. Each step wraps one callback-based call in an Observable, and the next step starts only
 * when the previous one emits. All steps fill in one shared InitializeResult, which the success
 * handler on the main thread completes with the status channel before reporting it. Only the
 * meeting-info step can fail the chain. cancel stops any further report.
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
import com.obravex.meeting.impl.actions.AMSDKNetworkImpl
import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.status.AMSDKWebSocketMessageChannel
import com.obravex.meeting.impl.utils.AMSDKInternalMeetingConfigs
import com.obravex.meeting.impl.utils.json
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The join through the caller's AMSDKNetworkCallClient: the steps of the WebSocket initializer (ICE
 * servers, meeting info, client config) as calls of AMSDKNetworkImpl, which becomes the action
 * handler. The status channel is built but not opened: the manager's bridge connects it, the socket
 * being authenticated by member uuid and token in its url, and asks for the member list.
 */
class AMSDKHttpMeetingInitializer : AMSDKMeetingInitializer() {
    override val TAG = "AMSDKHttpInitializer"
    /**
     * Holds the running chain so cancel can dispose it; a second startInit overwrites it.
     */
    private var initDisposable: Disposable? = null
    /**
     * Volatile so a null written by cancel on another thread is seen by the main-thread
     * subscriber; once it is null, neither success nor failure is reported.
     */
    @Volatile
    private var initCallback: InitializeCallBack? = null

    override fun startInit(config: IAMSDKBaseMeetingConfig, callback: InitializeCallBack) {
        // Wrong config types fail synchronously, before any callback is stored or any request is
        // sent.
        if (config !is IAMSDKHTTPMeetingConfig) {
            callback.onFailed(InitErrorCode.CODE_ERROR_PARAMS, "nonsupport init method")
            return
        }
        val member = config.memberConfig
        if (TextUtils.isEmpty(member.meetingToken) || TextUtils.isEmpty(member.meetingDomain)) {
            callback.onFailed(InitErrorCode.CODE_ERROR_PARAMS, "meetingToken or meetingDomain should not be empty")
            return
        }
        // checkPermission reports onFailed itself, so this only has to return.
        if (config.commonConfig.enablePermission && !checkPermission(config.commonConfig, callback)) {
            return
        }
        // Stored only after every synchronous check has passed.
        initCallback = callback
        val result = InitializeResult(AMSDKInternalMeetingConfigs(config.commonConfig.usePre))
        result.meetingConfigs.commonConfig = config.commonConfig
        val handler = AMSDKNetworkImpl(config.networkClient)
        result.meetingActionHandler = handler
        // Each flatMap runs when the previous step emits. ICE and client-config errors are turned
        // into empty results. A failed meeting-info request is the only error that reaches the
        // error branch.
        initDisposable = queryIceServerCandidates(handler, member)
            .flatMap { iceServers -> queryBestIceServer(member, iceServers) }
            .flatMap { iceResult -> queryMeetingInfo(handler, member, iceResult, result) }
            .flatMap { fetchDeviceMediaConfigs(handler, result) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Example: securityTransPort true gives an https url on member.meetingDomain.
                val scheme = if (config.commonConfig.securityTransPort) "https" else "http"
                // Uses the uuid the server assigned in the meeting info, set by
                // updateMeetingConfigs, and falls back to the configured memberUuid.
                result.messageChannel = AMSDKWebSocketMessageChannel(
                    result.meetingConfigs.okHttpClient,
                    "$scheme://${member.meetingDomain}/aliyunmeeting/websocket/channelwithauth",
                    result.meetingConfigs.selfUuid ?: member.memberUuid,
                    member.meetingToken)
                initCallback?.onSuccess(config, result)
            }, { e ->
                AMSDKLogger.debug(TAG, "on init Failed, ${e.message}")
                // An InitializeException keeps its own code, such as CODE_FAILED_GET_MEETING_INFO.
                // Any other throwable maps to CODE_ERROR_UNKNOWN, and a null message becomes "init
                // failed".
                initCallback?.onFailed((e as? InitializeException)?.initErrCode ?: InitErrorCode.CODE_ERROR_UNKNOWN, e.message ?: "init failed")
            })
    }

    /**
     * A failed or empty list gives no servers, so ICE discovery never fails the init.
     */
    private fun queryIceServerCandidates(handler: AMSDKNetworkImpl, member: IAMSDKWSMeetingConfig): Observable<List<AMRTCIceServer>> {
        return createWrapObservable { emitter ->
            handler.getIceServerList(mapOf("sdkVersion" to AMSDKMeetingManagerImpl.sdkVersion, "sysUserId" to member.userId), object : AMSDKResultCallBack<String>() {
                override fun onResult(result: String?) {
                    // A null result or a parse exception gives null, which orEmpty turns into an
                    // empty list.
                    val iceServers = try {
                        JSON.parseArray(JSON.parseObject(result)?.getString("iceServerList"))
                    } catch (e: Exception) {
                        null
                    }
                    // Keeps only JSON objects whose url, username and credential are all
                    // non-empty. Example: three entries with one missing its credential yield two
                    // servers.
                    emitter.onNext(iceServers.orEmpty().filterIsInstance<JSONObject>()
                        .filter { !TextUtils.isEmpty(it.getString("username")) && !TextUtils.isEmpty(it.getString("credential")) && !TextUtils.isEmpty(it.getString("url")) }
                        .map { AMRTCIceServer(it.getString("url"), it.getString("username"), it.getString("credential")) })
                }

                override fun onError(errCode: String, errMsg: String?) {
                    AMSDKLogger.debug(TAG, "get ice server list failed, code:$errCode msg:$errMsg")
                    emitter.onNext(emptyList())
                }
            })
        }
    }

    private fun queryMeetingInfo(handler: AMSDKNetworkImpl, member: IAMSDKWSMeetingConfig, iceResult: IceDetectResult?, initialResult: InitializeResult): Observable<Any> {
        // The IceDetectResult is serialized twice: as a string under "iceDetection", then the
        // whole object again. A null iceResult sends null for iceServers.
        return createWrapObservable { emitter ->
            val iceDetectJson = iceResult?.let { JSON.toJSONString(json { to("iceDetection", JSON.toJSONString(it)) }) }
            // Only userId "-1" also sends the member uuid and alias as outer identity.
            val params = if (TextUtils.equals(member.userId, "-1")) {
                mapOf("iceServers" to iceDetectJson, "userId" to member.userId,
                    "outerMemberUUID" to member.memberUuid, "outerAliasName" to member.userName)
            } else {
                mapOf("iceServers" to iceDetectJson, "userId" to member.userId)
            }
            handler.getMeetingInfo(member.commonConfig.meetingUuid, member.memberUuid, params, object : AMSDKResultCallBack<String>() {
                override fun onResult(result: String?) {
                    // A null body and a null parse result are handled the same way.
                    val meetingInfo = if (result == null) null else JSON.parseObject(result, AMSDKMeetingInfo::class.java)
                    if (meetingInfo == null) {
                        emitter.onError(InitializeException(InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO, "get empty meeting info"))
                        return
                    }
                    // Example: mcuAppointmentId 0 gives false.
                    val mcuEnter = meetingInfo.mcuAppointmentId > 0
                    val selfUuid = meetingInfo.memberInfo.memberUUID
                    initialResult.meetingConfigs.meetingInfo = meetingInfo
                    initialResult.meetingConfigs.meetingInfoStr = result
                    // May turn off the default camera or mute the default audio when the meeting
                    // has a master.
                    updateMeetingConfigs(initialResult, mcuEnter, selfUuid, meetingInfo)
                    // No extra params are passed, and the member's meetingToken becomes the join
                    // token.
                    initialResult.bizParams = buildJsonParams(mcuEnter, selfUuid, meetingInfo, null, member, member.meetingToken)
                    // A null appointmentId is passed as 0.
                    handler.updateMeetingInfo(meetingInfo.appointmentId ?: 0)
                    // The emitted value is ignored; only the emission moves the chain on.
                    emitter.onNext(1)
                }

                override fun onError(errCode: String, errMsg: String?) {
                    emitter.onError(InitializeException(InternalLeaveCode.CODE_FAILED_GET_MEETING_INFO, errMsg ?: "code:$errCode"))
                }
            })
        }
    }

    /**
     * Client config problems never fail the init; the media config then stays null.
     */
    private fun fetchDeviceMediaConfigs(handler: AMSDKNetworkImpl, initialResult: InitializeResult): Observable<Any> {
        return createWrapObservable { emitter ->
            handler.getClientConfigs(object : AMSDKResultCallBack<Map<String, String>>() {
                override fun onResult(result: Map<String, String>?) {
                    // A null map or a missing key hands null to handleMediaConfig. That null is
                    // kept unless the join config has overrides, in which case they are merged
                    // into an empty object.
                    initialResult.mediaConfigs = handleMediaConfig(result?.get("mediaSDKConfig"), initialResult.meetingConfigs.commonConfig)
                    // The whole map is kept as returned, or null.
                    initialResult.clientConfigs = result
                    emitter.onNext(1)
                }

                override fun onError(errCode: String, errMsg: String?) {
                    AMSDKLogger.debug(TAG, "get client config failed, code:$errCode msg:$errMsg")
                    emitter.onNext(1)
                }
            })
        }
    }

    /**
     * No later result reaches the caller; the channel is only opened by the manager's bridge, so
     * there is nothing to close here.
     */
    override fun cancel() {
        // Cleared before disposing, so an emission racing the dispose finds no callback to report
        // to.
        initCallback = null
        initDisposable?.dispose()
    }
}

/*
 * Turns the caller's join config map into a meeting config and supplies the shared steps that
 * concrete initializers use to prepare a join. transformConfigs chooses the join kind: an HTTP
 * config that wraps the member config when a network client is given, otherwise the WebSocket
 * member config. Subclasses implement startInit and cancel and draw on the protected helpers.
 * checkPermission can stop a join before any network work. queryBestIceServer races STUN probes.
 * buildJsonParams and handleMediaConfig produce the JSON strings for the media connection.
 * updateMeetingConfigs copies the server's meeting info into the InitializeResult and may override
 * the caller's camera and microphone defaults.
 */
package com.obravex.meeting.impl.initialize

import android.Manifest
import android.content.Context
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.mediasdk.connection.AMRTCIceServer
import com.obravex.mediasdk.connection.AMRTCMediaConnectionMode
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.api.network.AMSDKNetworkCallClient
import com.obravex.meeting.api.render.AMSDKEglBase
import com.obravex.meeting.impl.AMSDKMeetingConfigExtension
import com.obravex.meeting.impl.InitErrorCode
import com.obravex.meeting.impl.actions.AMSDKMeetingActionHandler
import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.host.AMSDKPermissionEntity
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.loggor.InternalDefaultLoggerPrinter
import com.obravex.meeting.impl.status.AMSDKInternalMessageChannel
import com.obravex.meeting.impl.utils.AMSDKInternalMeetingConfigs
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import com.obravex.meeting.impl.utils.AMSDKSystemUtils
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.schedulers.Schedulers
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.Random

/**
 * Prepares a join: reads the config map, reaches the meeting server and collects what the media
 * connection needs, then reports an InitializeResult (or an error code) to the InitializeCallBack.
 */
abstract class AMSDKMeetingInitializer {
    /**
     * Supplied by each subclass; updateMeetingConfigs logs under this tag.
     */
    protected abstract val TAG: String


    abstract fun startInit(config: IAMSDKBaseMeetingConfig, callback: InitializeCallBack)

    abstract fun cancel()

    /**
     * Errors are string codes: checkPermission, for example, calls onFailed with
     * CODE_PERMISSION_NOT_GRANTED and a message naming the missing permissions.
     */
    interface InitializeCallBack {
        fun onSuccess(initConfig: IAMSDKBaseMeetingConfig, result: InitializeResult)

        fun onFailed(errCode: String, msg: String)
    }

    /**
     * meetingConfigs is fixed at construction and mutated in place; updateMeetingConfigs fills the
     * host, lock and permission fields and writes the meeting identity into meetingConfigs.
     */
    class InitializeResult(val meetingConfigs: AMSDKInternalMeetingConfigs) {
        var messageChannel: AMSDKInternalMessageChannel? = null
        var meetingActionHandler: AMSDKMeetingActionHandler? = null
        var masterEnableFlag: Boolean = false
        var hostMemberInfoList: List<AMSDKMeetingInfo.MemberInfo>? = null
        var appointmentLockFlag: Boolean = false
        var appointmentPermission: AMSDKPermissionEntity? = null
        var bizParams: String? = null
        var mediaConfigs: String? = null
        var clientConfigs: Map<String, String>? = null
    }

    /**
     * The message is also passed to Exception, so it is what getMessage returns.
     */
    class InitializeException(val initErrCode: String, val initErrMessage: String?) : Exception(initErrMessage)

    /**
     * The ICE server that answered a STUN binding request fastest, with the public (server
     * reflexive) address it saw; all fields null when none answered.
     */
    class IceDetectResult(val url: String? = null, val srflxIpA: String? = null, val rtt: Long? = null) : AMSDKProguardKeep

    /**
     * The block owns the emitter: the observable emits, completes or errors only when the block
     * calls the emitter.
     */
    protected fun <T> createWrapObservable(block: (ObservableEmitter<T>) -> Unit): Observable<T> {
        return Observable.create { emitter -> block(emitter) }
    }

    /**
     * Probes every server in parallel on the io pool and emits the fastest; never fails: with no
     * answer it emits an empty result and warns 1103.
     */
    protected fun queryBestIceServer(config: IAMSDKWSMeetingConfig, iceServers: List<AMRTCIceServer>): Observable<IceDetectResult> {
        // The same process name is recorded again below with the outcome, once all probes have
        // finished.
        AMSDKMonitor.recordProcess("meeting.detectIceServer.probe")
        // Each server is probed on its own io thread, so probes run in parallel, and listOfNotNull
        // drops servers that did not answer. toList waits for every probe, so the wait is bounded
        // by the slowest one. For example, three servers with two answering at 40 ms and 25 ms
        // leave two entries, and the 25 ms one wins.
        return Observable.fromIterable(iceServers)
            .flatMap { server -> Observable.fromCallable { listOfNotNull(probeStun(server.url)) }.subscribeOn(Schedulers.io()) }
            .flatMapIterable { it }
            .toList()
            .map { answered ->
                val best = answered.minByOrNull { it.rtt ?: Long.MAX_VALUE }
                AMSDKMonitor.recordProcess("meeting.detectIceServer.probe", success = best != null)
                // An empty server list yields an empty result without the warning.
                if (best == null && iceServers.isNotEmpty()) {
                    AMSDKMonitor.event("conference", "initWarn", mapOf("warnCode" to InitErrorCode.CODE_WARN_ICE_DETECTED_FAILED, "warnMsg" to "no ice server answered, ${iceServers.size} probed"))
                }
                // Receives null when no server answered.
                AMSDKMonitor.updateBestIce(best?.srflxIpA)
                // The empty result has url, address and rtt all null.
                best ?: IceDetectResult()
            }.toObservable()
    }

    /**
     * One STUN binding request (RFC 5389) to a stun:/turn: url; null when it does not answer within
     * a second.
     */
    private fun probeStun(url: String): IceDetectResult? {
        // Group 1 is the host, up to a colon or question mark, and group 2 is the optional port.
        // "stun:host:19302" probes port 19302, while "turn:host?transport=udp" has no port and
        // falls back to 3478. Any other scheme returns null without sending.
        val match = Regex("^(?:stun|turn)s?:([^:?]+)(?::(\\d+))?").find(url) ?: return null
        return try {
            // use closes the socket on every path. A DNS failure, a receive timeout or a malformed
            // reply throws into the catch below.
            DatagramSocket().use { socket ->
                socket.soTimeout = 1000
                // The reply's transaction id is not compared with this one.
                val transactionId = ByteArray(12).also { Random().nextBytes(it) }
                // 20-byte STUN header: type 1 (Binding Request), body length 0 (no attributes),
                // the magic cookie, then the transaction id.
                val request = ByteBuffer.allocate(20).putShort(1).putShort(0).putInt(MAGIC_COOKIE).put(transactionId).array()
                // Host resolution happens inside the send call after this timestamp, so DNS time
                // counts toward rtt.
                val start = System.nanoTime()
                socket.send(DatagramPacket(request, request.size, InetAddress.getByName(match.groupValues[1]), match.groupValues[2].toIntOrNull() ?: 3478))
                val reply = DatagramPacket(ByteArray(512), 512)
                socket.receive(reply)
                // Integer division truncates to whole milliseconds, so a 0.9 ms reply counts as 0.
                val rtt = (System.nanoTime() - start) / 1_000_000
                val buffer = ByteBuffer.wrap(reply.data, 0, reply.length)
                // Only a Binding Success Response (0x0101) counts; an error response returns null
                // even though the server answered.
                if (buffer.short.toInt() != 0x0101) return null
                // Skips the 20-byte header to the first attribute.
                buffer.position(20)
                var address: String? = null
                // Stops at the first address found or when fewer than 4 bytes remain for an
                // attribute header.
                while (buffer.remaining() >= 4 && address == null) {
                    val type = buffer.short.toInt()
                    val length = buffer.short.toInt()
                    // Attribute values are padded to 4 bytes: a length of 6 advances 8 bytes, and
                    // a length of 8 advances 8.
                    val next = buffer.position() + (length + 3) / 4 * 4
                    // XOR-MAPPED-ADDRESS (0x0020) or MAPPED-ADDRESS (0x0001). Eight bytes is the
                    // IPv4 form: reserved byte, family, port and a 4-byte address.
                    if ((type == 0x0020 || type == 0x0001) && length >= 8) {
                        // Skips the reserved byte.
                        buffer.get()
                        // Family 1 is IPv4; other families are skipped and the loop moves on to
                        // the next attribute.
                        if (buffer.get().toInt() == 1) {
                            // The port is read and discarded.
                            buffer.short
                            // The XOR form hides the address with the cookie: raw 0x5E12A443 xor
                            // 0x2112A442 gives 0x7F000001, which is 127.0.0.1.
                            val raw = buffer.int xor (if (type == 0x0020) MAGIC_COOKIE else 0)
                            address = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(raw).array()).hostAddress
                        }
                    }
                    // A padded end past the reply stops the loop instead of letting position()
                    // throw.
                    if (next > buffer.limit()) break
                    buffer.position(next)
                }
                // address can be null here, and such a server still competes on rtt in
                // queryBestIceServer.
                IceDetectResult(url, address, rtt)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The join parameters handed to the media connection: who joins which meeting, with what token.
     */
    protected fun buildJsonParams(
        mcuEnter: Boolean,
        selfUuid: String,
        meetingInfo: AMSDKMeetingInfo,
        extraParams: Map<String, Any?>?,
        config: IAMSDKWSMeetingConfig,
        userToken: String
    ): String? {
        // Caller extras go in first, so the fixed keys below overwrite any extra with the same
        // name, such as "token".
        val params = JSONObject()
        extraParams?.let { params.putAll(it) }
        params["meetingUUID"] = config.commonConfig.meetingUuid
        params["memberUUID"] = selfUuid
        params["userId"] = config.userId
        params["userName"] = config.userName
        params["clientAppId"] = config.clientAppId
        params["token"] = userToken
        params["appointmentId"] = meetingInfo.appointmentId
        params["roomId"] = meetingInfo.roomid
        params["mcu"] = mcuEnter
        // Never returns null, despite the nullable return type.
        return params.toJSONString()
    }

    /**
     * Adds the bitrate and forced video size of the join config to the server's media config.
     */
    protected fun handleMediaConfig(mediaSDKConfig: String?, commonConfig: AMSDKCommonMeetingConfig): String? {
        // Only values the caller set are kept: with bitrate 800 and no width or height, only the
        // bitrate key is merged.
        val overrides = mapOf(
            AMSDKMeetingConfigExtension.KEY_VIDEO_BITRATE to commonConfig.videoBitrate,
            AMSDKMeetingConfigExtension.KEY_FORCE_VIDEO_WIDTH to commonConfig.forceVideoWidth,
            AMSDKMeetingConfigExtension.KEY_FORCE_VIDEO_HEIGHT to commonConfig.forceVideoHeight
        ).filterValues { it != null }
        if (overrides.isEmpty()) {
            // Without overrides, the server string passes through unchanged, whether it is null or
            // invalid.
            return mediaSDKConfig
        }
        // A missing or unparsable server config starts from an empty object, so the overrides are
        // still sent.
        val merged = try {
            JSON.parseObject(mediaSDKConfig) ?: JSONObject()
        } catch (e: Exception) {
            JSONObject()
        }
        merged.putAll(overrides)
        return merged.toJSONString()
    }

    /**
     * The microphone, and the camera for a video meeting, must be granted; otherwise fails with 1122.
     */
    protected fun checkPermission(commonConfig: AMSDKCommonMeetingConfig, callback: InitializeCallBack): Boolean {
        // The camera is checked only when supportVideo is true.
        val missing = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            if (commonConfig.supportVideo) Manifest.permission.CAMERA else null
        ).filter { !AMSDKSystemUtils.hasPermission(commonConfig.context, it) }
        if (missing.isNotEmpty()) {
            // The failure goes to the callback and false is returned; the caller has to stop the
            // join on false.
            callback.onFailed(InitErrorCode.CODE_PERMISSION_NOT_GRANTED, "permission not granted: $missing")
            return false
        }
        return true
    }

    protected fun updateMeetingConfigs(initialResult: InitializeResult, mcuEnter: Boolean, selfUuid: String, meetingInfo: AMSDKMeetingInfo) {
        initialResult.masterEnableFlag = meetingInfo.masterEnableFlag
        initialResult.hostMemberInfoList = meetingInfo.masterMemberInfoList
        initialResult.appointmentLockFlag = meetingInfo.appointmentLockFlag
        initialResult.appointmentPermission = meetingInfo.appointmentPrivilege
        // save meeting info
        initialResult.meetingConfigs.isMcu = mcuEnter
        initialResult.meetingConfigs.roomId = meetingInfo.roomid
        initialResult.meetingConfigs.appointmentId = meetingInfo.appointmentId
        initialResult.meetingConfigs.selfUuid = selfUuid
        initialResult.meetingConfigs.masterUserId = meetingInfo.masterUserId
        initialResult.meetingConfigs.masterMemberUUID = meetingInfo.masterMemberUUID
        // update meeting configs
        if (!meetingInfo.masterEnableFlag) {
            // Without host control, the caller's camera and microphone defaults stay as
            // configured.
            AMSDKLogger.debug(TAG, "skip check meeting entry config, meeting not enable master")
            return
        }
        var isOwnMaster = false
        var isMaster = false
        // isOwnMaster is true when selfUuid appears in the host list.
        for (masterInfo in meetingInfo.masterMemberInfoList ?: emptyList()) {
            if (TextUtils.equals(masterInfo.memberUUID, selfUuid)) {
                isOwnMaster = true
            }
        }
        // masterOnlineFlag alone is enough to set isMaster, even when self is not in the host
        // list.
        isMaster = meetingInfo.masterOnlineFlag || isOwnMaster
        // A missing privilege entity counts as allowed.
        val masterVideoPermission = meetingInfo.appointmentPrivilege?.unVideoMute ?: true
        val masterAudioPermission = meetingInfo.appointmentPrivilege?.unAudioMute ?: true
        AMSDKLogger.debug(TAG, "check meeting entry config when host enabled, onlineFlag:${meetingInfo.masterOnlineFlag} $isOwnMaster $isMaster ${meetingInfo.videoMixingFlag}")
        // An own host keeps the configured camera default, and so does an isMaster member with
        // video permission. Anyone else starts with the camera off: with masterOnlineFlag false
        // and self not a host, defaultCameraOpen becomes false whatever the caller asked.
        initialResult.meetingConfigs.commonConfig.defaultCameraOpen =
            if (isOwnMaster) initialResult.meetingConfigs.commonConfig.defaultCameraOpen
            else if (isMaster && masterVideoPermission) initialResult.meetingConfigs.commonConfig.defaultCameraOpen
            else false
        // Follows the same rules as the camera, but the forced value is muted (true).
        initialResult.meetingConfigs.commonConfig.defaultMuteAudio =
            if (isOwnMaster) initialResult.meetingConfigs.commonConfig.defaultMuteAudio
            else if (isMaster && masterAudioPermission) initialResult.meetingConfigs.commonConfig.defaultMuteAudio
            else true
        AMSDKLogger.debug(TAG, "check meeting entry config completed, " +
                "defaultCameraOpen:${initialResult.meetingConfigs.commonConfig.defaultCameraOpen} " +
                "defaultMuteAudio:${initialResult.meetingConfigs.commonConfig.defaultMuteAudio}")
    }

    companion object {
        /**
         * The RFC 5389 magic cookie: written into every request and used as the XOR key for
         * XOR-MAPPED-ADDRESS.
         */
        private const val MAGIC_COOKIE = 0x2112A442

        /**
         * Reads the join config map (AMSDKMeetingConfig keys): a caller's network client selects the
         * HTTP join, anything else the WebSocket join. Returns null when the context, the meeting
         * uuid or the EGL base is missing.
         */
        fun transformConfigs(configs: Map<String, Any?>, callback: InitializeCallBack): IAMSDKBaseMeetingConfig? {
            // The three required keys: a missing or wrongly typed one returns null, and this
            // method never uses the callback parameter.
            val context = configs["appContext"] as? Context ?: return null
            val meetingUuid = configs["meetingUuid"] as? String ?: return null
            val eglBase = configs["eglBase"] as? AMSDKEglBase ?: return null
            // Wrongly typed values count as absent. int accepts any Number and truncates, so a
            // Double of 1.9 becomes 1.
            fun bool(key: String, default: Boolean) = configs[key] as? Boolean ?: default
            fun int(key: String) = (configs[key] as? Number)?.toInt()
            fun str(key: String) = configs[key] as? String
            // The arguments are positional, so they must follow the constructor's parameter order.
            // An explicit channel type wins; otherwise a network-client entry gives 0 and its
            // absence gives 1. Every non-null entry is also passed on as a raw map.
            val commonConfig = AMSDKCommonMeetingConfig(
                context,
                meetingUuid,
                str("meetingCode"),
                eglBase,
                bool("speakerEnabled", true),
                bool("supportVideo", true),
                bool("cameraOpen", true),
                bool("aecDumpEnabled", false),
                configs[AMSDKMeetingConfigExtension.KEY_DATA_CHANNEL] as? Boolean,
                int("aecDumpFileLimitSize") ?: -1,
                str("aecDumpFilePath"),
                // the HTTP join's member state comes through the internal bridge (channel type 0)
                int(AMSDKMeetingConfigExtension.KEY_CHANNEL_TYPE) ?: if (configs[AMSDKMeetingConfigExtension.KEY_NETWORK_CLIENT] != null) 0 else 1,
                configs.entries.filter { it.value != null }.associate { it.key to it.value!! },
                configs[AMSDKMeetingConfigExtension.KEY_CONNECTION_MODE] as? AMRTCMediaConnectionMode
                    ?: AMRTCMediaConnectionMode.values()[0],
                configs["loggerPrinter"] as? AMSDKLoggerPrinter ?: InternalDefaultLoggerPrinter(),
                bool(AMSDKMeetingConfigExtension.KEY_USE_PRE, false),
                bool(AMSDKMeetingConfigExtension.KEY_AUTO_ADJUST_AUDIO_FOCUS, false),
                bool("muteAudio", false),
                str("ClientType") ?: AMSDKMeetingConfigExtension.DEFAULT_CLIENT_TYPE,
                int(AMSDKMeetingConfigExtension.KEY_VIDEO_BITRATE),
                bool("secureTransport", true),
                bool("permissionCheck", false),
                int(AMSDKMeetingConfigExtension.KEY_FORCE_VIDEO_WIDTH),
                int(AMSDKMeetingConfigExtension.KEY_FORCE_VIDEO_HEIGHT)
            )
            // Missing user fields become empty strings, not null; only userName stays nullable.
            val member = AMSDKMemberMeetingConfig(
                commonConfig,
                str("userId") ?: "",
                str("userName"),
                str("memberUuid") ?: "",
                str("meetingToken") ?: "",
                str("meetingDomain") ?: "",
                str("clientAppId") ?: ""
            )
            // Without a network client of this type, the WebSocket member config is the result.
            val client = configs[AMSDKMeetingConfigExtension.KEY_NETWORK_CLIENT] as? AMSDKNetworkCallClient ?: return member
            // The HTTP config reuses the member's commonConfig instance, so both views share one
            // config.
            return object : IAMSDKHTTPMeetingConfig {
                override val commonConfig = member.commonConfig
                override val networkClient = client
                override val memberConfig = member
            }
        }
    }
}

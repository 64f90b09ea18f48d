// Stands in for the media engine's connection (com.obravex.mediasdk is not served). No audio or video
// flows and no media server is reached: it keeps what it is told and reports it back, and it runs the
// connection's event sequence on its own thread as the engine does: connect() gives signaling open,
// connected; the local stream's creation; its publishing gives media negotiation success.
package com.obravex.mediasdk.connection

import android.hardware.Camera
import android.os.Handler
import android.os.HandlerThread
import com.alibaba.fastjson.JSON
import com.obravex.mediasdk.log.AMRTCLogger
import com.obravex.mediasdk.rtc.AMRTCMediaFactory
import com.obravex.mediasdk.stream.AMRTCMediaStream
import com.obravex.mediasdk.stream.AMRTCMediaStreamState
import com.obravex.mediasdk.stream.audio.AMRTCAudioManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AMRTCMediaConnection(
    private val eventCallback: AMRTCMediaConnectionEventCallback,
    val bizParams: String?,
    val config: AMRTCMediaConnectionConfig,
    @Suppress("UNUSED_PARAMETER") extra: Any?,
    private val streamController: AMRTCMediaStreamController?
) {
    private val thread = HandlerThread("AMRTCMediaConnection").apply { start() }
    private val handler = Handler(thread.looper)
    @Volatile
    private var closed = false
    private var negotiated = false

    val audioManager: AMRTCAudioManager? = AMRTCAudioManager(config.context, config.speakerLouder)

    var sessionId: String? = null
        private set
    var audioEnableState = true
        private set
    var audioOutputEnabled = true
        private set
    var isCameraOpen = false
        private set
    var isBeautifierOpened = false
        private set
    var currentVideoInputIndex = 0
        private set
    var hdFeedId: String? = null
        private set
    var onlineUsers = 0
        private set
    var playingAudioPath: String? = null
        private set
    var aecDumpPath: String? = null
        private set

    /** Feed id to whether its video plays. */
    val videoFeeds: MutableMap<String, Boolean> = ConcurrentHashMap()
    /** Stream id to the published local stream. */
    val publishedStreams: MutableMap<String, AMRTCMediaStream> = ConcurrentHashMap()
    /** Stream id to whether the subscription includes video. */
    val subscribedStreams: MutableMap<String, Boolean> = ConcurrentHashMap()
    private val subscribed: MutableMap<String, AMRTCMediaStream> = ConcurrentHashMap()

    private fun post(delayMs: Long = 0, action: () -> Unit) {
        if (!closed) handler.postDelayed({ if (!closed) action() }, delayMs)
    }

    fun connect() {
        AMRTCLogger.debug(TAG, "connect")
        post {
            sessionId = UUID.randomUUID().toString()
            eventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateOpen)
            eventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected)
        }
    }

    /** Renegotiates the media of the published streams. */
    fun connectIceRestart() {
        post {
            if (publishedStreams.isNotEmpty()) {
                eventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess)
            }
        }
    }

    fun disconnect() {
        AMRTCLogger.debug(TAG, "disconnect")
        closed = true
        handler.removeCallbacksAndMessages(null)
        thread.quitSafely()
        audioManager?.close()
        publishedStreams.clear()
        subscribed.clear()
        subscribedStreams.clear()
        isCameraOpen = false
    }

    internal fun createStream(stream: AMRTCMediaStream) {
        post {
            if (stream.options.local && stream.options.video) {
                isCameraOpen = true
            }
            stream.callback?.onMediaStreamChange(stream, AMRTCMediaStreamState.AMRTCMediaStreamStateCreateSuccess)
        }
    }

    fun publishStream(stream: AMRTCMediaStream) {
        publishedStreams[stream.streamId] = stream
        post {
            if (!negotiated) {
                negotiated = true
                eventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess)
            }
        }
    }

    fun subscribeStream(stream: AMRTCMediaStream) {
        subscribed[stream.streamId] = stream
        subscribedStreams[stream.streamId] = streamController?.shouldDisableVideo(stream.streamId) != true
        post { eventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamSubscribed, stream) }
    }

    fun unsubscribeStream(stream: AMRTCMediaStream) {
        subscribed.remove(stream.streamId)
        subscribedStreams.remove(stream.streamId)
        post { eventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamUnSubscribed, stream) }
    }

    fun setAudioEnable(enable: Boolean) {
        audioEnableState = enable
    }

    fun enableAudioOutput(enable: Boolean) {
        audioOutputEnabled = enable
    }

    fun streamVideo(uuid: String?, enable: Boolean) {
        uuid?.let { videoFeeds[it] = enable }
    }

    fun startCameraCapture() {
        isCameraOpen = true
    }

    fun stopCameraCapture() {
        isCameraOpen = false
    }

    /**
     * Switches to the camera at index, or to the next one for -1, among the cameras the platform has.
     */
    fun changeVideoInputDevice(index: Int, callBack: AMRTCMediaFactory.SwitchDeviceCallBack?) {
        post {
            val count = Camera.getNumberOfCameras()
            val target = if (index == -1 && count > 1) (currentVideoInputIndex + 1) % count else index
            if (target in 0 until count && (index != -1 || count > 1)) {
                currentVideoInputIndex = target
                callBack?.onDeviceSwitchCompleted(true, 0, null)
            } else {
                callBack?.onDeviceSwitchCompleted(false, -1, "no camera to switch to, cameras: $count")
            }
        }
    }

    fun changeAudioOutputDevice(device: AMRTCAudioManager.AudioDevice?) {
        audioManager?.select(device)
    }

    val isSpeakerEnabled: Boolean
        get() = audioManager?.selectedAudioDevice == AMRTCAudioManager.AudioDevice.SPEAKER_PHONE

    /** The beautifier opens only on a connection configured with it. */
    fun openBeautifier(open: Boolean) {
        isBeautifierOpened = open && config.enableBeautify
    }

    fun startPlayAudio(filePath: String) {
        playingAudioPath = filePath
    }

    fun updateOnlineUsers(count: Int) {
        onlineUsers = count
    }

    fun enableHDVideo(feedId: String?) {
        hdFeedId = feedId
    }

    fun startAECDump(filePath: String, limitSize: Int) {
        AMRTCLogger.debug(TAG, "startAECDump $filePath limit $limitSize")
        aecDumpPath = filePath
    }

    fun stopAECDump() {
        aecDumpPath = null
    }

    /** Stats of the streams it holds, one "ssrc" report per stream and media type. */
    private fun reports(): Array<AMRTCStatsReport> {
        val list = ArrayList<AMRTCStatsReport>()
        fun add(id: String, direction: String, mediaType: String) {
            list.add(AMRTCStatsReport("ssrc_${id}_${mediaType}_$direction", "ssrc", arrayOf(
                AMRTCStatsReport.AMRTCValue("streamId", id), AMRTCStatsReport.AMRTCValue("mediaType", mediaType))))
        }
        publishedStreams.values.forEach {
            if (it.options.audio) add(it.streamId, "send", "audio")
            if (it.options.video) add(it.streamId, "send", "video")
        }
        subscribedStreams.forEach { (id, video) ->
            add(id, "recv", "audio")
            if (video) add(id, "recv", "video")
        }
        return list.toTypedArray()
    }

    fun getInstantStatusForMedia(callback: AMRTCStatsCallback) {
        post { callback.onCompleted(true, reports()) }
    }

    /** Delivers the stats of its streams every STATS_INTERVAL_MS until disconnect. */
    fun startGetStats(callback: (String) -> Unit) {
        post(STATS_INTERVAL_MS) {
            callback(JSON.toJSONString(reports().map { r -> r.values!!.associate { it.name to it.value } }))
            startGetStats(callback)
        }
    }

    companion object {
        private const val TAG = "AMRTCMediaConnection"
        private const val STATS_INTERVAL_MS = 10_000L
    }
}

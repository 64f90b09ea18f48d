// Stands in for the media engine's connection types (com.obravex.mediasdk is not served).
package com.obravex.mediasdk.connection

enum class AMRTCMediaConnectionMode {
    AMRTCMediaConnectionModeDefault
}

enum class AMRTCMediaConnectionEvent {
    AMRTCMediaConnectionSignalingChannelStateOpen,
    AMRTCMediaConnectionSignalingChannelStateClose,
    AMRTCMediaConnectionEventConnected,
    AMRTCMediaConnectionEventMediaNegotiationSuccess,
    AMRTCMediaConnectionEventMediaNegotiationFailed,
    AMRTCMediaConnectionEventDataChannelConnectedFailed
}

enum class AMRTCMediaStreamEvent {
    AMRTCMediaConnectionEventRemoteStreamAdded,
    AMRTCMediaConnectionEventRemoteStreamRemoved,
    AMRTCMediaConnectionEventRemoteStreamSubscribed,
    AMRTCMediaConnectionEventRemoteStreamUnSubscribed,
    AMRTCMediaConnectionEventRemoteStreamReceive,
    AMRTCMediaConnectionEventRemoteStreamNotReceive,
    AMRTCMediaConnectionEventNetGrade,
    AMRTCMediaConnectionEventNetWeak
}

/**
 * Events of a connection, reported on the connection's own thread.
 */
interface AMRTCMediaConnectionEventCallback {
    fun onRTCConnectionEvent(event: AMRTCMediaConnectionEvent)
    fun onStreamEvent(event: AMRTCMediaStreamEvent, mediaStream: com.obravex.mediasdk.stream.AMRTCMediaStream)
    fun onData(data: String?)
    fun onHangUp(code: Int, reason: String?)
    fun onSignalError(errorCode: Int, msg: String?)
    fun onRing(ringBack: Boolean)
    /** type 2: whistling (howling) detected. */
    fun onWebRtcMsg(type: Int)
}

/**
 * Asked when a remote stream is subscribed: true subscribes its audio only.
 */
interface AMRTCMediaStreamController {
    fun shouldDisableVideo(streamId: String?): Boolean
}

interface AMRTCStatsCallback {
    fun onCompleted(success: Boolean, statusReports: Array<out AMRTCStatsReport>?)
}

class AMRTCStatsReport(val id: String, val type: String, val values: Array<AMRTCValue>?) {
    class AMRTCValue(val name: String, val value: String)
}

class AMRTCIceServer(val url: String, val username: String, val credential: String)

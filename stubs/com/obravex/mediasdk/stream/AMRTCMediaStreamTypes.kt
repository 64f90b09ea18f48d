// Stands in for the media engine's stream types (com.obravex.mediasdk is not served).
package com.obravex.mediasdk.stream

enum class AMRTCMediaStreamState {
    AMRTCMediaStreamStateCreateSuccess
}

interface AMRTCMediaStreamEventCallback {
    fun onMediaStreamChange(stream: AMRTCMediaStream, streamEvent: AMRTCMediaStreamState)
    fun onCameraEvent(cameraEvent: CameraEvent?)

    enum class CameraEvent {
        CameraError,
        CameraDisconnected
    }
}

class AMRTCMediaStreamOptions private constructor(
    val audio: Boolean, val video: Boolean, val id: String?,
    val vHeight: Int, val vWidth: Int, val vFps: Int, val local: Boolean
) {
    class Builder {
        private var audio = true
        private var video = true
        private var id: String? = null
        private var vHeight = 0
        private var vWidth = 0
        private var vFps = 0
        private var local = false

        fun audio(audio: Boolean) = apply { this.audio = audio }
        fun video(video: Boolean) = apply { this.video = video }
        fun id(id: String?) = apply { this.id = id }
        fun vHeight(height: Int) = apply { vHeight = height }
        fun vWidth(width: Int) = apply { vWidth = width }
        fun vFps(fps: Int) = apply { vFps = fps }
        fun local(local: Boolean) = apply { this.local = local }
        fun build() = AMRTCMediaStreamOptions(audio, video, id, vHeight, vWidth, vFps, local)
    }
}

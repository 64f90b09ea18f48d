// Stands in for the media engine's connection config (com.obravex.mediasdk is not served).
package com.obravex.mediasdk.connection

import android.content.Context
import com.obravex.mediasdk.render.AMRTCEglBase
import okhttp3.OkHttpClient

class AMRTCMediaConnectionConfig private constructor(b: Builder) {
    val mode = b.mode
    val captureToTexture = b.captureToTexture
    val enableBeautify = b.enableBeautify
    val context = b.context
    val isOutSide = b.isOutSide
    val okHttpClient = b.okHttpClient
    val eglBase = b.eglBase
    val mediaConfigs = b.mediaConfigs
    val dataChannel = b.dataChannel
    val videoHwAcceleration = b.videoHwAcceleration
    val simulcast = b.simulcast
    val clientType = b.clientType
    val enableLogger = b.enableLogger
    val enableBWE = b.enableBWE
    val audioProximity = b.audioProximity
    val speakerLouder = b.speakerLouder

    class Builder {
        internal var mode = AMRTCMediaConnectionMode.AMRTCMediaConnectionModeDefault
        internal var captureToTexture = false
        internal var enableBeautify = false
        internal var context: Context? = null
        internal var isOutSide = false
        internal var okHttpClient: OkHttpClient? = null
        internal var eglBase: AMRTCEglBase? = null
        internal var mediaConfigs: String? = null
        internal var dataChannel = false
        internal var videoHwAcceleration = false
        internal var simulcast = false
        internal var clientType: String? = null
        internal var enableLogger = false
        internal var enableBWE = false
        internal var audioProximity = false
        internal var speakerLouder = false

        fun mediaConnectionMode(mode: AMRTCMediaConnectionMode) = apply { this.mode = mode }
        fun captureToTexture(enable: Boolean) = apply { captureToTexture = enable }
        fun enableBeautify(enable: Boolean) = apply { enableBeautify = enable }
        fun context(context: Context?) = apply { this.context = context }
        fun isOutSide(outSide: Boolean) = apply { isOutSide = outSide }
        fun okHttpClient(client: OkHttpClient?) = apply { okHttpClient = client }
        fun eglBase(eglBase: AMRTCEglBase?) = apply { this.eglBase = eglBase }
        fun mediaConfigs(configs: String?) = apply { mediaConfigs = configs }
        fun dataChannelFlag(enable: Boolean) = apply { dataChannel = enable }
        fun enableVideoHwAcceleration(enable: Boolean) = apply { videoHwAcceleration = enable }
        fun useSimulcast(enable: Boolean) = apply { simulcast = enable }
        fun clientType(type: String?) = apply { clientType = type }
        fun enableLogger(enable: Boolean) = apply { enableLogger = enable }
        fun enableBWE(enable: Boolean) = apply { enableBWE = enable }
        fun enableAudioProximity(enable: Boolean) = apply { audioProximity = enable }
        /** The audio starts on the speaker when true, on the earpiece otherwise. */
        fun useSpeakerLouder(enable: Boolean) = apply { speakerLouder = enable }
        fun build() = AMRTCMediaConnectionConfig(this)
    }

    companion object {
        // The capture format of the local camera stream.
        @JvmStatic
        fun getConfigVideoWidth() = 640

        @JvmStatic
        fun getConfigVideoHeight() = 480

        @JvmStatic
        fun getConfigVideoFps() = 15
    }
}

// Stands in for the media engine's audio manager (com.obravex.mediasdk is not served): no audio is
// played; it keeps the selected output, routes the platform speakerphone and holds the audio focus.
package com.obravex.mediasdk.stream.audio

import android.content.Context
import android.media.AudioManager

class AMRTCAudioManager(context: Context?, useSpeaker: Boolean) {

    enum class AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH
    }

    interface AudioManagerEvents {
        fun onAudioDeviceChanged(selectedAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>)
    }

    private val platform = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private val defaultDevice = if (useSpeaker) AudioDevice.SPEAKER_PHONE else AudioDevice.EARPIECE
    private val events = ArrayList<AudioManagerEvents>()
    private var focusListener: AudioManager.OnAudioFocusChangeListener? = null

    var selectedAudioDevice: AudioDevice? = null
        private set

    /** Speaker and earpiece, and a wired headset while the platform reports one. */
    val availableAudioDevices: Set<AudioDevice>
        get() = if (platform?.isWiredHeadsetOn == true) {
            setOf(AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE, AudioDevice.WIRED_HEADSET)
        } else {
            setOf(AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE)
        }

    init {
        select(defaultDevice)
    }

    /** A listener added is told the current devices at once, later on each change. */
    fun addAudioManagerEvents(listener: AudioManagerEvents) {
        events.add(listener)
        listener.onAudioDeviceChanged(selectedAudioDevice, availableAudioDevices)
    }

    fun removeAudioManagerEvents(listener: AudioManagerEvents) {
        events.remove(listener)
    }

    /** Asks the platform for the call's audio focus; its changes go to the listener. */
    fun setAudioFocusChangeListener(listener: AudioManager.OnAudioFocusChangeListener) {
        focusListener?.let { platform?.abandonAudioFocus(it) }
        focusListener = listener
        platform?.requestAudioFocus(listener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
    }

    /** null selects the default output. */
    fun select(device: AudioDevice?) {
        val target = device ?: defaultDevice
        selectedAudioDevice = target
        platform?.isSpeakerphoneOn = target == AudioDevice.SPEAKER_PHONE
        events.toList().forEach { it.onAudioDeviceChanged(target, availableAudioDevices) }
    }

    fun close() {
        focusListener?.let { platform?.abandonAudioFocus(it) }
        focusListener = null
        events.clear()
    }
}

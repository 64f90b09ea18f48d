package com.obravex.meeting.api.device

/**
 * Where the audio output goes.
 */
enum class AMSDKAudioOutputDevicePort {
    SPEAKER_PHONE,
    EARPIECE,
    WIRED_HEADSET,
    BLUETOOTH
}

/*
 * Kind of media device: audio input, audio output or camera.
 */
package com.obravex.meeting.api.device

enum class AMSDKMediaDeviceType {
    TYPE_AUDIO_INPUT,
    TYPE_AUDIO_OUTPUT,
    TYPE_VIDEO_INPUT
}

package com.obravex.meeting.impl.member

/**
 * One device of a member. deviceType: 0 WebRTC, 1 SIP/phone (FreeSWITCH), 2 MCU, 3 local placeholder.
 */
class AMSDKMeetingDevice(val deviceType: Int, var hasVideo: Boolean, var phoneNum: String?) {
    var isTalking = false
    var mute = false
    var vmute = false
    var streamReady = false

    override fun toString(): String {
        return "Device{type:$deviceType video:$hasVideo phone:$phoneNum talking:$isTalking mute:$mute vmute:$vmute ready:$streamReady}"
    }

    /**
     * Stream ids: a member's stream carries its uuid; a screen share "<uuid>$SCREEN_SUFFIX"; an MCU
     * mix starts with "$MCU_PREFIX".
     */
    companion object {
        const val SCREEN_SUFFIX = "-screen"
        const val MCU_PREFIX = "mcu-"

        fun isSharingScreen(streamId: String?): Boolean {
            return streamId?.endsWith(SCREEN_SUFFIX) == true
        }

        fun isMcuStream(streamId: String?): Boolean {
            return streamId?.startsWith(MCU_PREFIX) == true
        }

        fun isNotValidateUser(streamId: String?): Boolean {
            return streamId.isNullOrEmpty() || isSharingScreen(streamId) || isMcuStream(streamId)
        }
    }
}

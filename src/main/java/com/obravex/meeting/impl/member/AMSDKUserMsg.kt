package com.obravex.meeting.impl.member

import com.obravex.meeting.impl.AMSDKMemberType
import com.obravex.meeting.impl.status.AMSDKUserState

/**
 * A member as a user message carries it. deviceType is the room kind: "normal" or "mcu".
 */
class AMSDKUserMsg(
    val uuid: String?,
    val memberType: AMSDKMemberType = AMSDKMemberType.MEMBER_INNER,
    val deviceType: String = "normal",
    val userState: AMSDKUserState? = null,
    // the member's device state that comes with the member list, applied before the list event
    val devices: List<AMSDKDeviceMsg> = emptyList()
) {
    companion object {
        // user message types: 0 the full member list, 1 removed, 2 added, 3 updated
        fun msgToString(type: Int): String {
            return when (type) {
                0 -> "init"
                1 -> "remove"
                2 -> "add"
                3 -> "update"
                else -> "unknown($type)"
            }
        }
    }
}

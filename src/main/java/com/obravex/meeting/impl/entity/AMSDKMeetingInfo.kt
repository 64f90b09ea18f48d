package com.obravex.meeting.impl.entity

import com.obravex.meeting.impl.host.AMSDKPermissionEntity
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.io.Serializable

/**
 * The meeting as the server describes it to a joining member (parsed with fastjson).
 * mcuAppointmentId > 0 means an MCU meeting; memberInfo is the joining member itself.
 */
class AMSDKMeetingInfo : Serializable, AMSDKProguardKeep {
    var appointmentId: Long? = null
    var roomid: Long? = null
    var mcuAppointmentId: Long = 0
    var masterEnableFlag: Boolean = false
    var masterOnlineFlag: Boolean = false
    var appointmentLockFlag: Boolean = false
    var videoMixingFlag: Boolean = false
    var masterUserId: String? = null
    var masterMemberUUID: String? = null
    var memberInfo: MemberInfo = MemberInfo()
    var masterMemberInfoList: List<MemberInfo>? = null
    var appointmentPrivilege: AMSDKPermissionEntity? = null

    class MemberInfo : Serializable, AMSDKProguardKeep {
        var memberUUID: String = ""
        var empId: String? = null
        var displayName: String? = null
    }
}

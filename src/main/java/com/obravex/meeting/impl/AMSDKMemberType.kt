/*
 * Lists the kinds of meeting member, each tied to a fixed integer code held in innerCode.
 */
package com.obravex.meeting.impl

import com.obravex.meeting.impl.utils.AMSDKProguardKeep

enum class AMSDKMemberType(val innerCode: Int) : AMSDKProguardKeep {
    /**
     * DING 用户
     */
    MEMBER_INNER(1),
    /**
     * 会议室
     * >memberAccount:会议室号
     */
    MEMBER_MEETING_ROOM(2),
    /**
     * 外部用户
     */
    MEMBER_OUTER(3),

}

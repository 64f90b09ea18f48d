package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.io.Serializable

/**
 * A member (origin) asks another (target) to mute or unmute.
 */
class AMSDKMuteRequest : Serializable, AMSDKProguardKeep {
    var targetMemberUUID: String? = null
    var originMemberUUID: String? = null
    var mute: Boolean = false
}

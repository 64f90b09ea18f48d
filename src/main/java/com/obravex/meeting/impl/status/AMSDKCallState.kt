package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.io.Serializable

/**
 * A call to a member who is not in the meeting: its status ("calling") and the number called.
 */
class AMSDKCallState : Serializable, AMSDKProguardKeep {
    var status: String? = null
    var callNumber: String? = null
    var type: String? = null
}

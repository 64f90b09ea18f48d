package com.obravex.meeting.impl.host

import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.io.Serializable

/**
 * Privileges of a meeting or a member: each flag means allowed; a missing one counts as allowed.
 */
class AMSDKPermissionEntity : Serializable, AMSDKProguardKeep {
    var unAudioMute: Boolean = true
    var unVideoMute: Boolean = true
    var share: Boolean = true
    var chat: Boolean = true
}

/*
 * Mutable, serializable record of one meeting member, covering identity, contact, department,
 * avatar, privileges, the masterFlag and creatorFlag, room placement and call state. Most fields
 * start as null, false or zero. roomId and roomName start as empty strings, so they are never
 * null.
 */
package com.obravex.meeting.impl.status

import com.alibaba.fastjson.JSON
import com.obravex.meeting.impl.host.AMSDKPermissionEntity
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.io.Serializable

class AMSDKUserState : Serializable, AMSDKProguardKeep {
    var memberUUID: String? = null
    var cellphone: String? = null
    var email: String? = null
    var empId: String? = null
    var jobDesc: String? = null
    var extensionPhone: String? = null
    var screenCode: String? = null
    var deptName: String? = null
    var deptNameSplit: String? = null
    var userAvatarUrl: String? = null
    var memberSource: String? = null
    var originalJsonStr: String? = null
    var memberPrivilege: AMSDKPermissionEntity? = null
    var masterFlag: Boolean = false
    var creatorFlag: Boolean = false
    var memberType = 0
    var displayName: String? = null
    var roomId: String = ""
    var roomName: String = ""
    var roomType = 0
    var callState: AMSDKCallState? = null

    /**
     * Produces "AMSDKUserState:" followed by fastjson's JSON of this object, so the serialized
     * fields, such as originalJsonStr, appear in the string.
     */
    override fun toString(): String {
        return "AMSDKUserState:" + JSON.toJSONString(this)
    }
}

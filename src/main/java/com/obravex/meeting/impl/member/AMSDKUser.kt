package com.obravex.meeting.impl.member

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.impl.AMSDKMemberType
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A member's profile (from its user message) and its devices. getAttribute reads any key of the
 * member as the server sent it.
 */
class AMSDKUser(userMsg: AMSDKUserMsg, val deviceList: MutableList<AMSDKMeetingDevice>? = CopyOnWriteArrayList()) {
    private val state = userMsg.userState
    val uuid: String? = userMsg.uuid
    val userId: String? = state?.empId
    val name: String? = state?.displayName
    val memberType: AMSDKMemberType? = userMsg.memberType
    val roomType: String? = userMsg.deviceType
    val jobDesc: String? = state?.jobDesc
    val avatarUrl: String? = state?.userAvatarUrl
    val deptName: String? = state?.deptName
    val deptNameSplit: String? = state?.deptNameSplit
    val cellPhone: String? = state?.cellphone
    val roomId: String? = state?.roomId
    val extensionPhone: String? = state?.extensionPhone
    val screenCode: String? = state?.screenCode
    private val attributes: JSONObject? = try {
        state?.originalJsonStr?.let { JSON.parseObject(it) }
    } catch (e: Exception) {
        null
    }

    fun getAttribute(key: String): String? {
        return attributes?.getString(key)
    }

    /**
     * A null phoneNum matches any device of the type.
     */
    fun getDeviceByType(deviceType: Int, phoneNum: String?): AMSDKMeetingDevice? {
        return deviceList?.firstOrNull { it.deviceType == deviceType && (phoneNum == null || phoneNum == it.phoneNum) }
    }
}

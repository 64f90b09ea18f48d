package com.obravex.meeting.impl.host

import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.host.AMSDKClientPermission
import com.obravex.meeting.api.host.AMSDKClientPermissionCallBack
import com.obravex.meeting.api.host.AMSDKHostCallBack
import com.obravex.meeting.api.host.AMSDKHostManager
import com.obravex.meeting.api.host.AMSDKMeetingPermission
import com.obravex.meeting.api.host.AMSDKMeetingPermissionCallBack
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.host.AMSDKPermissionCheckCallBack
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The hosts of the meeting as the meeting info names them, and the meeting's privileges. Requests
 * to the server (co-hosts, lock, permissions) are not sent yet: they fail with INVALID_INVOCATION.
 */
class AMSDKHostManagerImpl(private val manager: AMSDKMeetingManagerImpl) : AMSDKHostManager {
    private val hostUuids = CopyOnWriteArraySet<String>()
    @Volatile
    private var meetingPrivilege: AMSDKPermissionEntity? = null
    @Volatile
    private var hostCallBack: AMSDKHostCallBack? = null

    fun initHostInfo(appointmentPermission: AMSDKPermissionEntity?, hostMemberInfoList: List<AMSDKMeetingInfo.MemberInfo>?) {
        meetingPrivilege = appointmentPermission
        hostUuids.clear()
        hostMemberInfoList?.forEach { hostUuids.add(it.memberUUID) }
    }

    fun isHostClient(uuid: String): Boolean = hostUuids.contains(uuid)

    fun onMeetingJoined() {
    }

    fun release() {
        hostCallBack = null
    }

    override fun setHostCallBack(callBack: AMSDKHostCallBack) {
        hostCallBack = callBack
    }

    override fun hasHostJoined(): Boolean = hostUuids.any { manager.getClient(it)?.isOnline == true }

    /**
     * From the privileges of the meeting info: a flag is forbidden when the privilege does not allow it.
     */
    override fun getMeetingPermission(callBack: AMSDKMeetingPermissionCallBack) {
        val privilege = meetingPrivilege ?: AMSDKPermissionEntity()
        callBack.onSuccess(AMSDKMeetingPermission(!privilege.unAudioMute, !privilege.unVideoMute, !privilege.share, !privilege.chat))
    }

    private fun notSent(callBack: AMSDKActionCallBack?) {
        callBack?.onFailed(AMSDKErrorCode.INVALID_INVOCATION.name, NOT_SENT)
    }

    override fun setMeetingPermission(permission: AMSDKPermission, granted: Boolean, callBack: AMSDKActionCallBack) = notSent(callBack)

    override fun setClientPermission(clientUuid: String, permission: AMSDKPermission, granted: Boolean, callBack: AMSDKActionCallBack?) = notSent(callBack)

    override fun setClientPermission(clientUuid: String, permission: AMSDKClientPermission, callBack: AMSDKActionCallBack?) = notSent(callBack)

    override fun requestPermission(permission: AMSDKPermission, callBack: AMSDKActionCallBack?) = notSent(callBack)

    override fun lockMeeting(callBack: AMSDKActionCallBack) = notSent(callBack)

    override fun unlockMeeting(callBack: AMSDKActionCallBack) = notSent(callBack)

    override fun makeCoHost(memberUuid: String, callBack: AMSDKActionCallBack) = notSent(callBack)

    override fun removeCoHost(clientUuid: String, callBack: AMSDKActionCallBack) = notSent(callBack)

    override fun checkClientPermission(permission: AMSDKPermission, callBack: AMSDKPermissionCheckCallBack) {
        callBack.onFailed(permission, AMSDKErrorCode.INVALID_INVOCATION.name, NOT_SENT)
    }

    override fun getClientPermission(clientUuid: String, callBack: AMSDKClientPermissionCallBack) {
        callBack.onFailed(AMSDKErrorCode.INVALID_INVOCATION.name, NOT_SENT)
    }

    companion object {
        private const val NOT_SENT = "host requests are not supported yet"
    }
}

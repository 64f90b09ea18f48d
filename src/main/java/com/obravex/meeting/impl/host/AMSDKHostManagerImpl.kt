/*
 * Holds three pieces of host state: the host uuid set, the meeting-wide privilege and per-member
 * privileges. initHostInfo seeds them from the meeting info, and onHostMessage updates them.
 * Requests pass through request, which needs the bridge's channel and parses the reply as JSON;
 * action adapts that to an action callback. getMeetingPermission and getClientPermission answer at
 * once from the stored state, on the caller's thread. Events reach the host callback through post,
 * which drops them when no callback is set.
 */
package com.obravex.meeting.impl.host

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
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
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.host.AMSDKHostEvent.ACTION_CHECK_PERMISSION
import com.obravex.meeting.impl.host.AMSDKHostEvent.ACTION_LOCK_MEETING_STATUS
import com.obravex.meeting.impl.host.AMSDKHostEvent.ACTION_UPDATE_MEETING_PERMISSION
import com.obravex.meeting.impl.host.AMSDKHostEvent.ACTION_UPDATE_MEMBER_PERMISSION
import com.obravex.meeting.impl.host.AMSDKHostEvent.BROADCAST_HOST_MEETING_PERMISSION
import com.obravex.meeting.impl.host.AMSDKHostEvent.BROADCAST_HOST_ONLINE
import com.obravex.meeting.impl.host.AMSDKHostEvent.NOTIFY_HOST_ADDED
import com.obravex.meeting.impl.host.AMSDKHostEvent.NOTIFY_HOST_ONLINE_STATUS_CHANGE
import com.obravex.meeting.impl.host.AMSDKHostEvent.NOTIFY_HOST_RECYCLED
import com.obravex.meeting.impl.host.AMSDKHostEvent.NOTIFY_MEETING_LOCK_STATUS
import com.obravex.meeting.impl.host.AMSDKHostEvent.NOTIFY_MEETING_PERMISSION_CHANGE
import com.obravex.meeting.impl.host.AMSDKHostEvent.NOTIFY_MEMBER_PERMISSION_CHANGE
import com.obravex.meeting.impl.host.AMSDKHostEvent.REQUEST_APPLY_AS_HOST
import com.obravex.meeting.impl.host.AMSDKHostEvent.REQUEST_APPLY_PERMISSION
import com.obravex.meeting.impl.host.AMSDKHostEvent.REQUEST_CANCEL_MEETING_HOST
import com.obravex.meeting.impl.host.AMSDKHostEvent.REQUEST_SET_MEETING_HOST
import com.obravex.meeting.impl.loggor.AMSDKEventConstant
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient
import com.obravex.meeting.impl.status.AMSDKChannelMsgBody
import com.obravex.meeting.impl.status.AMSDKMessageCallBack
import com.obravex.meeting.impl.utils.AMSDKActionMainThreadCallBack
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils
import com.obravex.meeting.impl.utils.json
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The hosts of the meeting, its privileges and the members' privileges, as the meeting info names
 * them and the host notifications change them. Requests go on the bridge's channel (topic
 * meeting_control, the AMSDKHostEvent string as message type); their callbacks and the host
 * callback run on the main thread.
 */
class AMSDKHostManagerImpl(private val manager: AMSDKMeetingManagerImpl) : AMSDKHostManager {
    /**
     * Copy-on-write, because notifications update the set while hasHostJoined iterates it.
     */
    private val hostUuids = CopyOnWriteArraySet<String>()
    /**
     * Replaced whole by initHostInfo and by permission notifications; null reads as a default
     * AMSDKPermissionEntity.
     */
    @Volatile
    private var meetingPrivilege: AMSDKPermissionEntity? = null
    /**
     * Member privileges from member permission notifications, keyed by member uuid; in
     * getClientPermission they take precedence over the client's own attribute.
     */
    private val clientPrivileges = ConcurrentHashMap<String, AMSDKPermissionEntity>()
    @Volatile
    private var hostCallBack: AMSDKHostCallBack? = null

    /**
     * Replaces the host set rather than merging into it, and a null list leaves no hosts. The
     * meeting privilege is overwritten even with null.
     */
    fun initHostInfo(appointmentPermission: AMSDKPermissionEntity?, hostMemberInfoList: List<AMSDKMeetingInfo.MemberInfo>?) {
        meetingPrivilege = appointmentPermission
        hostUuids.clear()
        hostMemberInfoList?.forEach { hostUuids.add(it.memberUUID) }
    }

    fun isHostClient(uuid: String): Boolean = hostUuids.contains(uuid)

    /**
     * Only logs; no state changes.
     */
    fun onMeetingJoined() {
        AMSDKLogger.debug(TAG, "meeting joined, hosts:$hostUuids locked:${manager.meetingLocked} hostJoined:${hasHostJoined()}")
    }

    /**
     * meetingPrivilege stays as it is until initHostInfo replaces it.
     */
    fun release() {
        hostCallBack = null
        hostUuids.clear()
        clientPrivileges.clear()
    }

    /**
     * Replaces any earlier callback; release clears it.
     */
    override fun setHostCallBack(callBack: AMSDKHostCallBack) {
        hostCallBack = callBack
    }

    /**
     * A uuid counts only if the manager knows that client and reports it online.
     */
    override fun hasHostJoined(): Boolean = hostUuids.any { manager.getClient(it)?.isOnline == true }

    /**
     * From the privileges of the meeting info: a flag is forbidden when the privilege does not allow it.
     */
    override fun getMeetingPermission(callBack: AMSDKMeetingPermissionCallBack) {
        // Answers synchronously on the caller's thread; nothing is posted to the main thread.
        callBack.onSuccess(meetingPermission())
    }

    private fun meetingPermission(): AMSDKMeetingPermission {
        val privilege = meetingPrivilege ?: AMSDKPermissionEntity()
        // Each forbidden flag negates the matching allowed privilege; with no stored privilege,
        // the defaults of AMSDKPermissionEntity decide.
        return AMSDKMeetingPermission(!privilege.unAudioMute, !privilege.unVideoMute, !privilege.share, !privilege.chat)
    }

    /**
     * A failed request is also reported to the monitor as hostWarn.
     */
    private fun request(type: String, content: JSONObject, onFailed: (String, String) -> Unit, onSuccess: (JSONObject) -> Unit) {
        // Without a bridge or channel, the failure is returned synchronously on the caller's
        // thread, and no monitor event is sent.
        val channel = manager.clientMessageBridge?.msgChannel()
            ?: return onFailed(AMSDKErrorCode.INVALID_INVOCATION.name, "not in a meeting")
        channel.sendMessage(AMSDKChannelMsgBody(AMSDKChannelMsgBody.MSG_TOPIC_CONTROL, type, content), object : AMSDKMessageCallBack {
            override fun onSuccess(responseBody: String?) {
                // A null body becomes an empty JSONObject, so handlers read defaults such as
                // false.
                onSuccess(responseBody?.let { JSON.parseObject(it) } ?: JSONObject())
            }

            override fun onFailed(errCode: String, errMsg: String) {
                AMSDKMonitor.event(AMSDKEventConstant.MODULE_MEETING, AMSDKEventConstant.HOST_WARN, mapOf("type" to type, "code" to errCode, "msg" to errMsg))
                onFailed(errCode, errMsg)
            }
        })
    }

    /**
     * Adapts a request to an action callback; the reply body is discarded.
     */
    private fun action(type: String, content: JSONObject, callBack: AMSDKActionCallBack?) {
        val back = AMSDKActionMainThreadCallBack(callBack)
        request(type, content, { code, msg -> back.onFailed(code, msg) }) { back.onSuccess() }
    }

    override fun setMeetingPermission(permission: AMSDKPermission, granted: Boolean, callBack: AMSDKActionCallBack) =
        action(ACTION_UPDATE_MEETING_PERMISSION, json {
            to("permission", permission.name)
            to("granted", granted)
        }, callBack)

    override fun setClientPermission(clientUuid: String, permission: AMSDKPermission, granted: Boolean, callBack: AMSDKActionCallBack?) =
        action(ACTION_UPDATE_MEMBER_PERMISSION, json {
            to("memberUUID", clientUuid)
            to("permission", permission.name)
            to("granted", granted)
        }, callBack)

    /**
     * Sends all three flags of the client permission in one message; chat is not among them.
     */
    override fun setClientPermission(clientUuid: String, permission: AMSDKClientPermission, callBack: AMSDKActionCallBack?) =
        action(ACTION_UPDATE_MEMBER_PERMISSION, json {
            to("memberUUID", clientUuid)
            to("unAudioMute", permission.unMuteAudio)
            to("unVideoMute", permission.unMuteVideo)
            to("share", permission.share)
        }, callBack)

    override fun requestPermission(permission: AMSDKPermission, callBack: AMSDKActionCallBack?) =
        action(REQUEST_APPLY_PERMISSION, json { to("permission", permission.name) }, callBack)

    /**
     * Lock and unlock share one message type and differ only in the lock flag. This class updates
     * manager.meetingLocked only when NOTIFY_MEETING_LOCK_STATUS arrives.
     */
    override fun lockMeeting(callBack: AMSDKActionCallBack) = action(ACTION_LOCK_MEETING_STATUS, json { to("lock", true) }, callBack)

    override fun unlockMeeting(callBack: AMSDKActionCallBack) = action(ACTION_LOCK_MEETING_STATUS, json { to("lock", false) }, callBack)

    override fun makeCoHost(memberUuid: String, callBack: AMSDKActionCallBack) =
        action(REQUEST_SET_MEETING_HOST, json { to("memberUUID", memberUuid) }, callBack)

    override fun removeCoHost(clientUuid: String, callBack: AMSDKActionCallBack) =
        action(REQUEST_CANCEL_MEETING_HOST, json { to("memberUUID", clientUuid) }, callBack)

    override fun checkClientPermission(permission: AMSDKPermission, callBack: AMSDKPermissionCheckCallBack) {
        // Unlike action, both outcomes are scheduled here directly.
        request(ACTION_CHECK_PERMISSION, json { to("permission", permission.name) },
            { code, msg -> AMSDKSchedulerUtils.scheduleMain({ callBack.onFailed(permission, code, msg) }) }) {
            // getBooleanValue returns false for a missing field, so an absent granted means
            // denied.
            val granted = it.getBooleanValue("granted")
            AMSDKSchedulerUtils.scheduleMain({ callBack.onSuccess(permission, granted) })
        }
    }

    /**
     * What the member may do: everything for a host; otherwise what the meeting allows or the
     * member's own privilege allows despite the meeting's ban.
     */
    override fun getClientPermission(clientUuid: String, callBack: AMSDKClientPermissionCallBack) {
        // An unknown uuid fails synchronously with ILLEGAL_PARAMETERS.
        val client = manager.getClient(clientUuid)
            ?: return callBack.onFailed(AMSDKErrorCode.ILLEGAL_PARAMETERS.name, "no client $clientUuid")
        if (isHostClient(clientUuid)) return callBack.onSuccess(AMSDKClientPermission(true, true, true))
        val meeting = meetingPrivilege ?: AMSDKPermissionEntity()
        // A privilege stored from a notification wins over the client's memberPrivilege attribute,
        // which is parsed as JSON on every call.
        val own = clientPrivileges[clientUuid] ?: (client as? AMSDKInternalMeetingClient)?.user?.getAttribute("memberPrivilege")
            ?.let { JSON.parseObject(it, AMSDKPermissionEntity::class.java) }
        // Each flag ORs the meeting and the member: if the meeting bans audio but the member's
        // privilege allows it, audio is true. Share follows the same rule.
        callBack.onSuccess(AMSDKClientPermission(meeting.unAudioMute || own?.unAudioMute == true,
            meeting.unVideoMute || own?.unVideoMute == true, meeting.share || own?.share == true))
    }

    /**
     * A host notification from the bridge (any thread). State changes here; the host callback gets
     * the event on the main thread.
     */
    fun onHostMessage(type: String, data: JSONObject) {
        when (type) {
            NOTIFY_HOST_ADDED, NOTIFY_HOST_RECYCLED -> {
                // A message without memberUUID is dropped.
                val uuid = data.getString("memberUUID") ?: return
                val hosts = data.getJSONArray("masterMemberUUIDs")?.map { it.toString() }
                // A full list replaces the set, since addAll then retainAll leaves exactly the
                // list: set {a, b} with list {b, c} gives {b, c}. Without a list, the single uuid
                // is added or removed according to the message type.
                if (hosts != null) {
                    hostUuids.addAll(hosts)
                    hostUuids.retainAll(hosts)
                } else if (type == NOTIFY_HOST_ADDED) hostUuids.add(uuid) else hostUuids.remove(uuid)
                // The set is updated even when the client is unknown; only the callback is
                // skipped, and a hostWarn is logged.
                client(type, uuid)?.let { post { onHostChanged(it) } }
            }
            NOTIFY_HOST_ONLINE_STATUS_CHANGE, BROADCAST_HOST_ONLINE -> {
                val uuid = data.getString("memberUUID") ?: return
                // Any online-status message marks the uuid as a host, even one that reports
                // offline.
                hostUuids.add(uuid)
                // A missing online field counts as online, since only an explicit false is
                // excluded.
                if (data.getBoolean("online") != false) client(type, uuid)?.let { post { onHostJoined(it) } }
            }
            NOTIFY_MEETING_LOCK_STATUS -> {
                val lock = data.getBooleanValue("lock")
                // Stored on the manager before posting, so readers see the new state before the
                // callback runs.
                manager.meetingLocked = lock
                post { onMeetingLockStatusChanged(lock) }
            }
            NOTIFY_MEETING_PERMISSION_CHANGE, BROADCAST_HOST_MEETING_PERMISSION -> {
                // Without appointmentPrivilege the stored privilege stays, and the callback still
                // fires with the current permission.
                data.getJSONObject("appointmentPrivilege")?.let { meetingPrivilege = it.toJavaObject(AMSDKPermissionEntity::class.java) }
                // Computed here rather than in the posted lambda, so the callback sees the state
                // as of this message.
                val permission = meetingPermission()
                post { onMeetingPermissionChanged(permission) }
            }
            REQUEST_APPLY_AS_HOST -> {
                val client = client(type, data.getString("memberUUID")) ?: return
                val permission = permission(type, data.getString("permission")) ?: return
                // A missing timeStamp reads as 0.
                val timeStamp = data.getLongValue("timeStamp")
                post { onPermissionRequested(client, permission, timeStamp) }
            }
            // Hosts get it too, to keep the member's privilege; only the member itself is told.
            NOTIFY_MEMBER_PERMISSION_CHANGE -> {
                val uuid = data.getString("memberUUID") ?: return
                data.getJSONObject("memberPrivilege")?.let { clientPrivileges[uuid] = it.toJavaObject(AMSDKPermissionEntity::class.java) }
                if (uuid != manager.publisherClient?.uuid) return
                val client = client(type, uuid) ?: return
                val permission = permission(type, data.getString("permission")) ?: return
                // A missing granted reads as false.
                val granted = data.getBooleanValue("granted")
                post { onClientPermissionChanged(client, permission, granted) }
            }
            else -> AMSDKLogger.debug(TAG, "unhandled host message $type $data")
        }
    }

    /**
     * A null or unknown uuid logs a hostWarn with the message type and returns null, so the caller
     * drops the event.
     */
    private fun client(type: String, uuid: String?): AMSDKMeetingClient? = manager.getClient(uuid) ?: run {
        AMSDKMonitor.event(AMSDKEventConstant.MODULE_MEETING, AMSDKEventConstant.HOST_WARN, mapOf("type" to type, "memberUUID" to uuid))
        null
    }

    /**
     * Names must match an AMSDKPermission constant exactly, case included; an unknown or null name
     * logs a hostWarn and returns null.
     */
    private fun permission(type: String, name: String?): AMSDKPermission? = AMSDKPermission.values().firstOrNull { it.name == name } ?: run {
        AMSDKMonitor.event(AMSDKEventConstant.MODULE_MEETING, AMSDKEventConstant.HOST_WARN, mapOf("type" to type, "permission" to name))
        null
    }

    /**
     * The callback is taken when the event is posted, so a release before it runs does not lose it.
     */
    private fun post(event: AMSDKHostCallBack.() -> Unit) {
        // With no callback set, the event is dropped, not queued.
        val callBack = hostCallBack ?: return
        AMSDKSchedulerUtils.scheduleMain({ callBack.event() })
    }

    companion object {
        private const val TAG = "AMSDKHostManager"
    }
}

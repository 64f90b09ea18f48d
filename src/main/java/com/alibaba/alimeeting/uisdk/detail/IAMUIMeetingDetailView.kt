/*
 * Callback contract for the meeting detail screen, covering meeting lifecycle, member, stream,
 * permission, audio device, chat and timer events. Member list and online-status callbacks pass
 * the online and offline totals along with the event, so implementers need not count clients
 * themselves. Only onMeetingStatusChanged and onWhistlingNoiseStatusChange have empty default
 * bodies, so implementers must override every other method.
 */
package com.alibaba.alimeeting.uisdk.detail

import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.permission.PermissonResult

interface IAMUIMeetingDetailView {


    /**
     * 已入会
     */
    fun onMeetingJoined()

    /**
     * 发生错误
     */
    fun onError(errorMsg: String?, roomFull: Boolean)

    /**
     * 会议结束
     */
    fun onMeetingFinish(finishNotice: String?, userAction: Boolean)

    /**
     * 完成权限检查，返回权限授权结果
     */
    fun onPermissionCheckResult(
        grantedPermission: List<PermissonResult>,
        deniedPermission: List<PermissonResult>
    )

    /**
     * 成员状态变化
     */
    fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent)

    /**
     * Online or offline change for one client, passed with the current online and offline totals.
     */
    fun onClientOnlineStatusChange(
        client: AMSDKMeetingClient,
        event: AMSDKStatusEvent,
        onlineCount: Int,
        offlineCount: Int
    )

    /**
     * Member list change described by event, with the online and offline totals passed alongside.
     */
    fun onClientListChange(
        list: List<AMSDKMeetingClient>,
        event: AMSDKClientListEvent,
        onlineCount: Int,
        offlineCount: Int
    )

    /**
     * 主持人入会
     */
    fun onHostJoined(client: AMSDKMeetingClient)

    /**
     * 流状态变化
     */
    fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean)

    /**
     * 会议锁定状态变化
     */
    fun onMeetingLockStatusChanged(meetingLocked: Boolean)

    /**
     * 收到主持人的权限变更通知
     */
    fun onClientPermissionChanged(permission: AMSDKPermission, granted: Boolean)

    /**
     * 属性被主持人拒绝
     */
    fun onPropertyDeniedByHost(audioDenied: Boolean, videoDenied: Boolean)

    /**
     * 主持人权限发生变化
     */
    fun onHostPermissionChanged(client: AMSDKMeetingClient)

    /**
     * 音频输出设备变化
     */
    fun onAudioOutputChanged(audioDeviceType: AMUIAudioDeviceType, firstTime: Boolean)

    /**
     * Chat message callback, paired with the related meeting client.
     */
    fun onChatMessage(msg: AMSDKChatMessage, client: AMSDKMeetingClient)

    /**
     * 其他页面转到会议页面
     */
    fun onBackgroundToForeground(saveFlowOpen: Boolean, videoOnBeforeBK: Boolean)

    /**
     * 更新会议开始到现在的运行时间
     */
    fun updateMeetingTime(timeInSeconds: Long)

    /**
     * 结束当前页面
     */

    fun finishView()

    /**
     * 当前会议状态变化
     */
    fun onMeetingStatusChanged(status: AMSDKMeetingStatus) {}

    /**
     * 啸叫噪音
     */
    fun onWhistlingNoiseStatusChange(){

    }
}

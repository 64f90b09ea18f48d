package com.alibaba.alimeeting.uisdk

import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * 会中需要监听会议的一些信息及状态可以添加此回调
 */
abstract class AMUIMeetingCallBack {

    /**
     * 加会失败，接口会返回错误码和错误说明
     * @param code 错误码
     * @param msg 错误描述
     */
    abstract fun onJoinMeetingError(code: AMUIErrorCode, msg: String?)

    /**
     * 加入会议成功后回调
     */
    abstract fun onMeetingJoined()

    /**
     * 会议结束后回调，会返回导致会议结束的原因和一些描述信息
     * @param code 错误码
     * @param msg 错误详细描述
     */
    abstract fun onMeetingFinished(code: AMUIFinishCode, msg: String?);


    /**
     * 用户点击离开会议后回调
     */
    open fun onUserLeaveMeeting() {

    }

    /**
     * 如果是主持人，点击结束会议后回调
     */
    open fun onUserFinishMeeting() {

    }

    /**
     * sdk的导出的各种状态变化
     * @param client： 导出的实例
     * @param event：  状态变化事件
     */
    open fun onClientStatusChanged(client: AMSDKMeetingClient, event: AMUIClientStatusEvent) {

   }

}

package com.obravex.meeting.api.member

import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKNetworkQuality
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.render.AMSDKVideoCanvas

/**
 * 会议成员的接口
 *
 */
interface AMSDKMeetingClient {

    /**
     * 成员ID
     */
    val uuid: String

    /**
     * 用户 id
     */
    val userId: String?

    /**
     * 成员名称
     */
    val name: String?

    /**
     * 获取客户端 type
     */
    val clientType: AMSDKClientType

    /**
     * 获取用户附带的额外信息
     */
    fun getAttribute(key: String): String?

    /**
     * 是否是主持人
     */
    val isHost: Boolean

    /**
     * 是否是创建人
     */
    val isCreator: Boolean

    /**
     * 用户视频订阅流是否连接成功
     */
    val isVideoStreamEnabled: Boolean

    /**
     * 是否在线
     */
    val isOnline: Boolean

    /**
     * 是否正在讲话
     */
    val isTalking: Boolean

    /**
     * 是否是主讲人
     */
    val isMainSpeaker: Boolean

    /**
     * 用户音频是开启的
     */
    val isAudioOn: Boolean

    /**
     * 用户视频是开启的
     */
    val isVideoOn: Boolean


    /**
     * 是否已经被邀请, 已振铃
     */
    val isRinging: Boolean

    /**
     * 是否可以发布音视频
     */
    val isPublisher: Boolean


    /**
     * 网络质量(默认3级)
     */
    val networkQuality: AMSDKNetworkQuality

    /**
     * 网络状态结果
     */
    val networkStatus: AMSDKNetworkStatus

    /**
     * 加入会议时间
     */
    val joinTime: Long

    /**
     * 当前客户端是否已进入RTC房间
     * @return true：RTC流已建立；false：RTC流未建立
     */
    val isStreamReady: Boolean

    /**
     * 绑定到此成员的自定义数据
     */
    var extraData: Any?

    /**
     * 增加渲染视图
     * @param canvas [AMSDKVideoCanvas]
     */
    fun addRenderView(canvas: AMSDKVideoCanvas?)

    /**
     * 移除渲染视图
     * @param canvas [AMSDKVideoCanvas]
     */
    fun removeRenderView(canvas: AMSDKVideoCanvas?)

    /**
     * 移除所有的渲染视图
     */
    fun removeAllRenderView()

    /**
     * 外呼
     * @param type [AMSDKCallType] 呼叫类型
     * @param callback 异步结果回调
     */
    fun call(type: AMSDKCallType, callback: AMSDKActionCallBack?)

    /**
     * 挂断
     * @param callback 异步结果回调
     */
    fun hangup(callback: AMSDKActionCallBack?)


    /**
     * 静音音频
     * @param mute true：静音   false：解除静音
     * @param callback 异步结果回调
     */
    fun muteAudio(mute: Boolean, callback: AMSDKActionCallBack?)

    /**
     * 静音/解除静音视频
     * @param mute true：静音   false：解除静音
     * @param callback 异步结果回调
     */
    fun muteVideo(mute: Boolean, callback: AMSDKActionCallBack?)

    /**
     * 设置视频订阅是否开启
     */
    fun enableVideo(enable: Boolean, callback: AMSDKActionCallBack?)

    /**
     * 设置用户是否静音
     * 这个方法接口是用来让主持人控制用户是否静音
     * @param mute true:禁言   false：解除禁言
     * @param callback 异步结果回调
     */
    fun requestAudioMute(mute: Boolean, callback: AMSDKActionCallBack?)

    /**
     * 判断是否是主持人
     */
    @Deprecated("判断是否是主持人请使用isHost, 判断是否是创建人请使用 isCreator")
    val isMaster: Boolean

    /**
     * Default network quality, grade three, matching the default stated on networkQuality. It sits
     * in the interface companion, so callers can read it as
     * AMSDKMeetingClient.DEFAULT_NETWORK_QUALITY without holding a member instance.
     */
    companion object {
        /**
         * 目前默认三格
         */
        val DEFAULT_NETWORK_QUALITY = AMSDKNetworkQuality.GRADE_THREE
    }
}

/*
 * Holds the string leave codes a meeting session can report when it ends or fails to start. They
 * cover join timeouts, removal or hang-up, phone-call failures, a full, locked or missing room,
 * and media, ICE, signalling and status-sync failures. Values are not in declaration order: 100 to
 * 111 come first, then 432, 431 and 434, then 123 to 125, 120 to 122, 126 and 150. No two
 * constants share a value, so a new code must check all of them.
 */
package com.obravex.meeting.impl

/**
 * leaveCode 内部使用的代码
 */
object InternalLeaveCode {

    /**
     * 入会超时
     */
    @JvmField
    val CODE_JOIN_TIMEOUT = "100"

    /**
     * 网络错误
     */
    @JvmField
    val CODE_NETWORK_ERROR = "101"

    /**
     * 房间销毁
     */
    @JvmField
    val CODE_ROOM_DESTROYED = "102"

    /**
     * 主讲人将你踢出会议
     */
    @JvmField
    val CODE_HANGUP_BY_MASTER = "103"

    /**
     * 获取会议信息失败
     */
    @JvmField
    val CODE_FAILED_GET_MEETING_INFO = "104"

    /**
     * 您已被主持人移除会议
     */
    @JvmField
    val CODE_REMOVED_FROM_MEETING = "105"

    /**
     * 自己主动挂断
     */
    @JvmField
    val CODE_HANGUP_BY_SELF = "106"

    /**
     * 没有room的实例
     */
    @JvmField
    val CODE_QUIT_CONFERENCE = "107"

    /**
     * Code 108 has no description. It sits between 107 and 109 among the 10x join and leave codes,
     * so that number is already taken.
     */
    @JvmField
    val CODE_JOIN_ROOM_FAILED_BY_INTERNAL = "108"

    /**
     * 拨打电话失败
     */
    @JvmField
    val CODE_FAILED_FOR_PHONE_FAILED = "109"

    /**
     * 手机端无人接听
     */
    @JvmField
    val CODE_FAILED_FOR_PHONE_NO_ANSWER = "110"

    /**
     * 人列表更新失败，重新拉流
     */
    @JvmField
    val CODE_FAILED_RE_JOIN= "111"

    /**
     * 空间满人
     */
    @JvmField
    val CODE_FULL_ROOM = "432"


    /**
     * 房间配置已加锁无法加入
     */
    @JvmField
    val CODE_ROOM_LOCKED = "431"

    /**
     * 视频房间不存在
     */
    @JvmField
    val CODE_ROOM_NOT_EXIST = "434"

    /**
     * ICE CHECKING失败
     */
    @JvmField
    val CODE_ICE_CHECKING_FAILED = "123"

    /**
     * ICE DTLS失败
     */
    @JvmField
    val CODE_ICE_DTLS_FAILED = "124"

    /**
     * ICE 没有媒体
     */
    @JvmField
    val CODE_ICE_MEDIA_TIMEOUT = "125"


    /**
     * 媒体连接失败
     */
    @JvmField
    val CODE_MEDIA_CONNECT_FAILED = "120"

    /**
     * 信令协同服务建立连接失败
     */
    @JvmField
    val CODE_SIGNALING_CONNECT_FAILED = "121"

    /**
     * 状态同步,协同服务ws连接中断
     */
    @JvmField
    val CODE_STATUS_WS_ERROR = "122"

    /**
     * 状态同步协同服务注册失败
     */
    @JvmField
    val CODE_STATUS_REGISTER_ERROR = "126"

    /**
     * 被队长挂断
     */
    @JvmField
    val CODE_HANGUP_BY_HID = "150"

}

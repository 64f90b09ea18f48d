/*
 * Holds the string codes reported during initialization: the CODE_WARN_ constants use 1101 to
 * 1105, and the other constants use 1120 to 1123.
 */
package com.obravex.meeting.impl

object InitErrorCode {

    /**
     * 获取媒体相关IP列表失败
     */
    @JvmField
    val CODE_WARN_ICE_LIST_FAILED = "1101"

    /**
     * 获取端侧的媒体配置失败
     */
    @JvmField
    val CODE_WARN_MEDIA_CONFIG = "1102"

    /**
     * ICE穿透失败
     */
    @JvmField
    val CODE_WARN_ICE_DETECTED_FAILED = "1103"

    /**
     * 获取SLS信息失败
     */
    @JvmField
    val CODE_WARN_GET_SLS_INFO_FAILED = "1104"

    /**
     * 会议内部状态异常
     */
    @JvmField
    val CODE_WARN_INTERNAL_STATUS_NOT_CORRECT = "1105"

    /**
     * 参数错误
     */
    @JvmField
    val CODE_ERROR_PARAMS = "1120"

    /**
     * 会议内部状态异常
     */
    @JvmField
    val CODE_ERROR_STATUS = "1121"

    /**
     * 权限不足
     */
    @JvmField
    val CODE_PERMISSION_NOT_GRANTED = "1122"

    /**
     * Code 1123 has no description and ends the 1120 to 1123 run, so a new code should take
     * another value.
     */
    @JvmField
    val CODE_ERROR_UNKNOWN = "1123"

}

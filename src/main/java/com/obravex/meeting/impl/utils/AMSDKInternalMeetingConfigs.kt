/*
 * Holds mutable meeting-wide settings that other SDK code reads and writes: mode flags, the local
 * and master member ids, room and appointment ids, context and initializer. Only the HTTP client
 * depends on the constructor argument, and commonConfig must be assigned before toString is
 * called.
 */
package com.obravex.meeting.impl.utils

import android.content.Context

import com.obravex.meeting.impl.entity.AMSDKMeetingInfo
import com.obravex.meeting.impl.initialize.AMSDKCommonMeetingConfig
import com.obravex.meeting.impl.initialize.AMSDKMeetingInitializer

import okhttp3.OkHttpClient

/**
 * @description: 内部配置项
 * */
class AMSDKInternalMeetingConfigs(usePre: Boolean = false) {

    //场控： Ws 和 Mcu
    var isWebSocketMeetingController: Boolean = false

    //enable beauty
    var enableBeautify = false

    var wsUserToken: String? = null

    var meetingInfo: AMSDKMeetingInfo? = null
    /*
    * Mcu instead of ws
    * */
    var isMcu: Boolean = false

    //self uuid
    var selfUuid: String? = null

    //room id
    var roomId: Long? = null

    // Appointment id
    // 预约会议
    var appointmentId: Long? = null

    var meetingInfoStr: String? = null

    //monitor the camera status changes
    var monitorScreenStatusForCamera = true

    var masterUserId: String? = null
    var masterMemberUUID: String? = null


    var meetingInitializer: AMSDKMeetingInitializer? = null


    //上下文
    var appContext: Context? = null

    /**
     * Built once on first access by createOkHttpClient with the usePre flag given at construction;
     * later reads reuse that same client.
     */
    val okHttpClient: OkHttpClient? by lazy {
        createOkHttpClient(usePre)
    }

    //通用的Meeting Config
    lateinit var commonConfig: AMSDKCommonMeetingConfig


    /**
     * Reading commonConfig.meetingUuid throws UninitializedPropertyAccessException if commonConfig
     * was never assigned, so logging this object before setup fails.
     */
    override fun toString(): String {
        return "AMSDKMeetingConfigs(mcu=$isMcu, Uuid=$selfUuid, roomId=$roomId," +
                " appointmentId=$appointmentId" +
                ", meetingId=${commonConfig.meetingUuid}" +
                ",  monitorScreenForCamera=$monitorScreenStatusForCamera" +
                ",  masterId=$masterUserId, masterUUID=$masterMemberUUID" +
                "')"
    }
}

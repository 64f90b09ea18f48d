/*
 * Holds the options used to join a meeting, and can only be created through the nested Builder
 * because the constructor is private. Builder setters store values in internal mutable fields that
 * start from defaults. builder() passes the Builder to the constructor, which copies each field
 * into a property once. Only userId and meetingCode have no default and must be set before
 * builder() is called.
 */
package com.alibaba.alimeeting.uisdk

import java.io.Serializable

class AMUIMeetingJoinConfig private constructor(builder: Builder) : Serializable {

    /**
     * Named defaults for the two host-only permission flags; Builder uses them as the starting
     * values of onlyHostCanMuteAudio and onlyHostCanHangUpClient.
     */
    companion object {
        /** mute audio */
        const val DEFAULT_ONLY_MASTER_CAN_MUTE_AUDIO = false

        /** 主持人是否可以操作被人挂断 */
        const val DEFAULT_ONLY_MASTER_CAN_HANG_UP = false
    }

    /** app name */
    val appNameRes = builder.appNameRes

    /** notify圖標*/
    val appNotifyIconRes = builder.appNotifyIconRes

    /** 用戶id*/
    val userId = builder.userId!!

    /** 會議的code*/
    val meetingCode = builder.meetingCode!!

    /** app版本*/
    val appVersion: String? = builder.appVersion

    /** app標識*/
    val appIdentifier: String? = builder.appIdentifier

    /** 用戶名字*/
    val userName: String? = builder.userName

    /** 默認攝像頭是否開啓*/
    val openCameraDefault = builder.openCameraDefault

    /** 默認是否靜音*/
    val muteAudioDefault = builder.muteAudioDefault

    /** 會議是否加密*/
    val securityTransport = builder.securityTransport

    /** 是否只允許主持人執行麥克風操作*/
    val onlyHostCanMuteAudio = builder.onlyHostCanMuteAudio

    /** 是否只有主持人能掛斷會中人員操作*/
    val onlyHostCanHangUpClient = builder.onlyHostCanHangUpClient

    /** 默認是否開啓揚聲器*/
    val openSpeakerDefault = builder.openSpeakerDefault

    /** 默認是否打開了美顔*/
    val openBeautifyDefault = builder.openBeautifyDefault

    /** 视频能力开关*/
    val enableVideo = builder.enableVideo

    /** 服务端会议token,*/
    var meetingDetailConfig: AMUIMeetingDetailConfig? = builder.meetingDetailConfig

    /**
     * Null unless Builder.setMeetingDetail was called; the reference is stored as given, so the
     * built config holds the same object the caller passed in.
     */
    val meetingDetail: AMUIMeetingDetail? = builder.meetingDetail

    /**回调接口 */
    val meetingCallBack: AMUIMeetingCallBack? = builder.meetingCallBack

    /**  日志顯示的等級*/
    val loggerLevel = builder.loggerLevel

    /**
     * Each setter returns this same Builder through apply, so calls can be chained. A setter
     * called twice keeps only the last value, and any field that is never set keeps the default
     * declared below.
     */
    class Builder {
        /** 用戶id*/
        internal var userId: String? = null

        /** 會議的code*/
        internal var meetingCode: String? = null

        /** 用戶名字*/
        internal var userName: String? = null

        /** app版本*/
        internal var appVersion: String? = null

        /** app標識*/
        internal var appIdentifier: String? = null

        /** 默認攝像頭是否開啓--默認true*/
        internal var openCameraDefault: Boolean = true

        /** 默認是否靜音--默認false*/
        internal var muteAudioDefault: Boolean = false

        /** 會議是否加密-- 默認true*/
        internal var securityTransport: Boolean = true

        /** 是否只允許主持人執行麥克風操作-- 默認false*/
        internal var onlyHostCanMuteAudio: Boolean = DEFAULT_ONLY_MASTER_CAN_MUTE_AUDIO

        /** 是否只有主持人能掛斷會中人員操作 默认false*/
        internal var onlyHostCanHangUpClient: Boolean = DEFAULT_ONLY_MASTER_CAN_HANG_UP

        /** 默認是否開啓揚聲器*/
        internal var openSpeakerDefault: Boolean = true

        /** 视频能力开关*/
        internal var enableVideo: Boolean = true

        /** 默認是否打開美顔*/
        internal var openBeautifyDefault: Boolean = true

        /** app name */
        internal var appNameRes = R.string.meeting_default_app_name

        /** notify圖標*/
        internal var appNotifyIconRes = R.drawable.ic_meeting_notification

        /** 服务端会议token*/
        internal var meetingDetailConfig: AMUIMeetingDetailConfig? = null

        /**
         * Logging starts at NONE unless setLoggerLevel is called.
         */
        internal var loggerLevel: AMUILoggerLevel = AMUILoggerLevel.NONE

        internal var meetingDetail: AMUIMeetingDetail? = null

        /**
         * Without setMeetingCallBack this stays null and the built config carries no callback.
         */
        internal var meetingCallBack: AMUIMeetingCallBack? = null

        /**
         * Only null is rejected later, at builder(); an empty or blank id is stored and passes
         * through unchanged.
         */
        fun setUserId(userId: String) = apply {
            this.userId = userId
        }

        /**
         * Unlike setUserId, this accepts null, so a name set earlier can be cleared; userName
         * stays optional on the built config.
         */
        fun setUserName(userName: String?) = apply {
            this.userName = userName
        }

        /**
         * This code is kept apart from the meetingCode inside AMUIMeetingDetailConfig, and nothing
         * here checks that the two match.
         */
        fun setMeetingCode(meetingCode: String) = apply {
            this.meetingCode = meetingCode
        }

        /** 加入會議後，默認攝像頭是否開啓-- 默認true*/
        fun setOpenCameraDefault(open: Boolean) = apply {
            this.openCameraDefault = open
        }

        /** 加入會議後，默認是否靜音-- 默認false*/
        fun setMuteAudioDefault(mute: Boolean) = apply {
            this.muteAudioDefault = mute
        }

        /** 是否只允許主持人執行麥克風操作-- 默認false*/
        fun setOnlyMasterCanMuteAudio(only: Boolean) = apply {
            this.onlyHostCanMuteAudio = only
        }

        /** 是否只有主持人能掛斷會中人員操作 默认false*/
        fun setOnlyMasterCanHangUpClient(only: Boolean) = apply {
            this.onlyHostCanHangUpClient = only
        }


        fun setAppVersion(appVersion: String) = apply {
            this.appVersion = appVersion
        }

        fun setAppIdentifier(appIdentifier: String) = apply {
            this.appIdentifier = appIdentifier
        }

        /**
         * Stores the resource id without checking it; if this is never called,
         * R.string.meeting_default_app_name is used.
         */
        fun setAppResName(resId: Int) = apply {
            this.appNameRes = resId
        }

        fun setAppNotifyIconRes(resId: Int) = apply {
            this.appNotifyIconRes = resId
        }

        /** 設置會議詳情*/
        fun setMeetingDetail(detail: AMUIMeetingDetail) = apply {
            this.meetingDetail = detail
        }

        /**
         * 监听会中一些状态，信息
         */
        fun setMeetingCallBack(callBack: AMUIMeetingCallBack) = apply {
            this.meetingCallBack = callBack
        }

        /**
         * 会议加密性，默认true
         */
        fun setSecurityTransport(security: Boolean) = apply {
            this.securityTransport = security
        }

        /** 视频能力开关（默认true）*/
        fun setEnableVideo(enable: Boolean) = apply {
            this.enableVideo = enable
        }

        /** 开启扬声器（默认true）*/
        fun setOpenSpeakerDefault(open: Boolean) = apply {
            this.openSpeakerDefault = open
        }

        fun setLoggerLevel(level: AMUILoggerLevel) = apply {
            this.loggerLevel = level
        }

        /**
         * 开启美颜
         */
        fun setOpenBeautifyDefault(open: Boolean) = apply {
            this.openBeautifyDefault = open
        }

        /**
         * 设置会议鉴权，如果外部有会议鉴权直接调用该方法设置
         */
        fun setMeetingDetailConfig(
            meetingAppId: String,
            meetingToken: String,
            meetingDomain: String,
            meetingCode: String,
            meetingUUID: String,
            memberUUID: String
        ) = apply {
            // The six strings are passed by position in the data class's declared order, so
            // swapping two arguments at a call site still compiles but fills the wrong fields.
            this.meetingDetailConfig = AMUIMeetingDetailConfig(
                meetingAppId,
                meetingToken,
                meetingDomain,
                meetingCode,
                meetingUUID,
                memberUUID
            )
        }

        /**
         * 设置会议鉴权，如果外部有会议鉴权直接调用该方法设置
         */
        fun setMeetingDetailConfig(config: AMUIMeetingDetailConfig) = apply {
            // Both overloads write the same field, so whichever one runs last wins.
            this.meetingDetailConfig = config
        }

        /**
         * Property initializers run in declaration order, so a missing userId throws
         * NullPointerException from its !! before meetingCode is checked. For example,
         * Builder().setUserId("u1").setMeetingCode("123").builder() yields openCameraDefault true,
         * muteAudioDefault false, securityTransport true and loggerLevel NONE. Calling builder()
         * again later captures the builder's values as they are at that moment.
         */
        fun builder(): AMUIMeetingJoinConfig {
            return AMUIMeetingJoinConfig(this)
        }
    }


}

package com.obravex.meeting.impl.initialize

import android.content.Context
import com.obravex.mediasdk.connection.AMRTCMediaConnectionMode
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.api.render.AMSDKEglBase

/**
 * Meeting Common Config info
 */
class AMSDKCommonMeetingConfig constructor(
    val context: Context,
    val meetingUuid: String, // 会议唯一ID,不可更改
    val meetingCode: String?, //会议code
    val eglBase: AMSDKEglBase, //eglbase对象
    val defaultSpeakerOpen: Boolean, //开启扬声器
    val supportVideo: Boolean, // 是否支持视频
    var defaultCameraOpen: Boolean, // 是否开启摄像头
    val enableAecDump: Boolean, // 是否开启AecDump
    val dataChannel: Boolean?, // 是否开启dataChannel
    val aecDumpFileLimitSize: Int, // aecDump文件大小限制
    val aecDumpFilePath: String?, // aecDump文件路径
    val channelType: Int, //通道类型
    val originalConfigs: Map<String, Any>, // 原始配置
    var connectionMode: AMRTCMediaConnectionMode, //初始化连接的类型
    val loggerPrinter: AMSDKLoggerPrinter?, //日志接口实现
    val usePre: Boolean,
    val autoAdjustAudioFocus: Boolean,
    var defaultMuteAudio: Boolean, //默认静音
    val clientType: String,
    val videoBitrate: Int?, //视频码率
    val securityTransPort: Boolean,  // 是否开启加密传输
    val enablePermission: Boolean,
    val forceVideoWidth: Int?,
    val forceVideoHeight: Int?
)

package com.alibaba.alimeeting.uisdk.detail

/**
 * 音频设备类型
 */
enum class AMUIAudioDeviceType {
    /**
     * 扬声器
     */
    SPEAKER_PHONE,

    /**
     * 有线头戴设备
     */
    WIRED_HEADSET,

    /**
     * 听筒
     */
    EARPIECE,

    /**
     * 蓝牙设备
     */
    BLUETOOTH
}

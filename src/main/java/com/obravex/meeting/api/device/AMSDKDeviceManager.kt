/*
 * Declares the device-control API and hands out one shared instance per process, created by
 * reflection from the implementation class on the first call. Callers register change callbacks,
 * list current devices, and switch cameras and audio routes through the abstract methods; the
 * deprecated mic and camera toggles point to the publisher client instead.
 */
package com.obravex.meeting.api.device

import android.content.Context

/**
 * 设备管理类
 */
abstract class AMSDKDeviceManager {

    companion object {
        /**
         * Volatile, so an instance stored under the lock is seen by threads that take the unlocked
         * null check.
         */
        @Volatile
        private var deviceManager: AMSDKDeviceManager? = null

        @JvmStatic
        @Synchronized
        fun getManager(context: Context?): AMSDKDeviceManager {
            if (deviceManager == null) {
                synchronized(AMSDKDeviceManager::class.java) {
                    if (deviceManager == null) {
                        // The implementation is looked up by name; if that class or its Context
                        // constructor is missing, the exception propagates, the field stays null
                        // and the next call tries again.
                        val implClass = Class.forName("com.obravex.meeting.impl.device.AMSDKDeviceManagerImpl")
                        val constructor = implClass.getConstructor(Context::class.java)
                        deviceManager = constructor.newInstance(context) as AMSDKDeviceManager
                    }
                }
            }
            // Non-null here, since any path reaching this line found or just stored an instance.
            return deviceManager!!
        }
    }

    /**
     * 添加设备变化回调
     * @param callback AMSDKMediaDeviceChangeCallback
     */
    abstract fun addMediaDeviceChangeCallBack(callback: AMSDKMediaDeviceChangeCallback)

    /**
     * 移除设备变化回调
     * @param callback AMSDKMediaDeviceChangeCallback
     */
    abstract fun removeMediaDeviceChangeCallBack(callback: AMSDKMediaDeviceChangeCallback)

    /**
     * 获取当前存在的设备列表
     * @return list AMSDKMediaDevice
     */
    abstract fun getExistDeviceList(): List<AMSDKMediaDevice>

    /**
     * 已废弃，请通过 AMSDKMeetingManager#getPublisherClient()#muteAudio 进行本地音频操作
     * 关闭麦克风
     * @param enable
     */
    @Deprecated("已废弃，请通过 AMSDKMeetingManager#getPublisherClient()#muteAudio 进行本地音频操作")
    abstract fun enableAudio(enable: Boolean)

    /**
     * 已废弃，请通过 AMSDKMeetingManager#getPublisherClient()#enableVideo 进行摄像头操作
     * 关闭摄像头
     * @param enable
     */
    @Deprecated("已废弃，请通过 AMSDKMeetingManager#getPublisherClient()#enableVideo 进行摄像头操作")
    abstract fun enableCamera(enable: Boolean)

    /**
     * 切换摄像头
     */
    abstract fun switchCamera()

    /**
     * 切换摄像头到指定朝向
     * @param facing AMSDKCameraDeviceFacing
     */
    abstract fun switchCamera(facing: AMSDKCameraDeviceFacing)

    /**
     * 开启扬声器
     *
     * @param enable
     */
    abstract fun enableSpeaker(enable: Boolean)

    /**
     * 切换音频输入设备
     * @param device  AMSDKMediaDevice
     */
    abstract fun changeAudioInputDevice(device: AMSDKMediaDevice)

    /**
     * 切换音频输出设备
     * @param device  AMSDKMediaDevice
     */
    abstract fun changeAudioOutputDevice(device: AMSDKMediaDevice)
    /**
     * 查询扬声器是否开启
     * @return boolean
     */
    abstract val isSpeakerEnabled: Boolean
    /**
     * 播放文件
     * @param filePath
     */
    abstract fun startPlayPath(filePath: String)
}

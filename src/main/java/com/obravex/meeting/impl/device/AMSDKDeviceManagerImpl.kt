/*
 * Tracks audio outputs from the media engine's change events and lists the platform's cameras
 * afresh on every request. Camera, speaker and output requests go to the meeting manager, which is
 * fetched from AMSDKInstanceHolder on each call, so calls made while no meeting is current do
 * nothing. Registered callbacks receive device additions, removals, output selections and camera
 * switches. Once started, a screen receiver ties the publisher's camera to the screen turning off
 * and on until it is stopped.
 */
package com.obravex.meeting.impl.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Camera
import com.obravex.mediasdk.stream.audio.AMRTCAudioManager
import com.obravex.meeting.api.device.AMSDKAudioOutputDevice
import com.obravex.meeting.api.device.AMSDKAudioOutputDevicePort
import com.obravex.meeting.api.device.AMSDKCameraDevice
import com.obravex.meeting.api.device.AMSDKCameraDeviceFacing
import com.obravex.meeting.api.device.AMSDKDeviceManager
import com.obravex.meeting.api.device.AMSDKMediaDevice
import com.obravex.meeting.api.device.AMSDKMediaDeviceChangeCallback
import com.obravex.meeting.api.device.AMSDKMediaDeviceTransportType
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.SwitchCameraCallBack
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The devices of the current meeting (AMSDKInstanceHolder.meetingManager): audio outputs as the
 * media engine reports them, the platform's cameras, and the publisher's microphone and camera.
 */
class AMSDKDeviceManagerImpl(private val context: Context?) : AMSDKDeviceManager() {
    /**
     * A copy-on-write list, so dispatch iterates a snapshot even if callbacks are added or removed
     * while it runs.
     */
    private val callbacks = CopyOnWriteArrayList<AMSDKMediaDeviceChangeCallback>()
    /**
     * The last available output set from the engine. The set is replaced whole and never mutated,
     * and it is volatile so that getExistDeviceList reads the latest one.
     */
    @Volatile
    private var outputs: Set<AMRTCAudioManager.AudioDevice> = emptySet()
    private var screenReceiver: BroadcastReceiver? = null
    /**
     * Read on each access, so this object acts on whichever meeting is current, or on none.
     */
    private val manager: AMSDKMeetingManagerImpl?
        get() = AMSDKInstanceHolder.meetingManager
    private val publisher: AMSDKInternalMeetingClient?
        get() = manager?.publisherClient as? AMSDKInternalMeetingClient

    /**
     * Added and removed outputs reach the callbacks as onMediaDeviceChange, the selected one as
     * onAudioOutputDeviceChanged.
     */
    val audioEvents = object : AMRTCAudioManager.AudioManagerEvents {
        override fun onAudioDeviceChanged(
            selectedAudioDevice: AMRTCAudioManager.AudioDevice?,
            availableAudioDevices: Set<AMRTCAudioManager.AudioDevice>
        ) {
            // Diffing the previous set against the new one yields the additions and removals. For
            // example, {EARPIECE, SPEAKER_PHONE} becoming {SPEAKER_PHONE, BLUETOOTH} reports
            // BLUETOOTH added and EARPIECE removed.
            val before = outputs
            outputs = availableAudioDevices
            (availableAudioDevices - before).forEach { d -> callbacks.forEach { it.onMediaDeviceChange(true, toDevice(d)) } }
            (before - availableAudioDevices).forEach { d -> callbacks.forEach { it.onMediaDeviceChange(false, toDevice(d)) } }
            // The selected device is reported on every event, even when unchanged; a null
            // selection reports nothing.
            selectedAudioDevice?.let { d -> callbacks.forEach { it.onAudioOutputDeviceChanged(toDevice(d)) } }
        }
    }

    /**
     * The id and the name are both the engine's enum name, and the port is looked up by that same
     * name. Every engine device therefore needs a matching AMSDKAudioOutputDevicePort constant, or
     * valueOf throws IllegalArgumentException.
     */
    private fun toDevice(device: AMRTCAudioManager.AudioDevice): AMSDKAudioOutputDevice {
        return AMSDKAudioOutputDevice(
            device.name, device.name,
            if (device == AMRTCAudioManager.AudioDevice.BLUETOOTH) AMSDKMediaDeviceTransportType.TRANSPORT_TYPE_BLUETOOTH
            else AMSDKMediaDeviceTransportType.TRANSPORT_TYPE_BUILT_IN,
            AMSDKAudioOutputDevicePort.valueOf(device.name)
        )
    }

    /**
     * Built anew on each call from the legacy Camera API. The id is the camera index, and any
     * facing other than front counts as back, so UNSPECIFIED never appears.
     */
    private fun cameras(): List<AMSDKCameraDevice> {
        return (0 until Camera.getNumberOfCameras()).map { index ->
            val info = Camera.CameraInfo().also { Camera.getCameraInfo(index, it) }
            AMSDKCameraDevice(
                index.toString(), "camera $index",
                facing = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) AMSDKCameraDeviceFacing.FRONT else AMSDKCameraDeviceFacing.BACK
            )
        }
    }

    /**
     * After a camera switch: the callbacks learn the camera now in use.
     */
    internal fun onCameraSwitched() {
        // The manager's current camera index selects from the same index-ordered list; with no
        // manager, or an index out of range, nothing is reported.
        val camera = cameras().getOrNull(manager?.getCurrentInputCameraIndex() ?: -1) ?: return
        callbacks.forEach { it.onVideoInputDeviceChanged(camera) }
    }

    override fun addMediaDeviceChangeCallBack(callback: AMSDKMediaDeviceChangeCallback) {
        // Duplicate registrations are ignored, so each callback hears an event once.
        if (!callbacks.contains(callback)) callbacks.add(callback)
    }

    override fun removeMediaDeviceChangeCallBack(callback: AMSDKMediaDeviceChangeCallback) {
        callbacks.remove(callback)
    }

    override fun getExistDeviceList(): List<AMSDKMediaDevice> {
        // Outputs come first, then cameras; no audio inputs are listed.
        return outputs.map { toDevice(it) } + cameras()
    }

    @Deprecated("已废弃，请通过 AMSDKMeetingManager#getPublisherClient()#muteAudio 进行本地音频操作")
    override fun enableAudio(enable: Boolean) {
        // enable=false becomes mute=true, so the flag is inverted.
        publisher?.muteAudioInternal(!enable, "enableAudio", null)
    }

    @Deprecated("已废弃，请通过 AMSDKMeetingManager#getPublisherClient()#enableVideo 进行摄像头操作")
    override fun enableCamera(enable: Boolean) {
        publisher?.enableVideoInternal(enable, "enableCamera", null)
    }

    override fun switchCamera() {
        manager?.let { it.switchCamera(SwitchCameraCallBack(it, null)) }
    }

    /**
     * UNSPECIFIED takes the next camera; a facing that no camera has changes nothing.
     */
    override fun switchCamera(facing: AMSDKCameraDeviceFacing) {
        // -1 stands for UNSPECIFIED. For example, with a back camera at index 0 and a front one at
        // index 1, FRONT gives 1.
        val index = if (facing == AMSDKCameraDeviceFacing.UNSPECIFIED) -1 else cameras().indexOfFirst { it.facing == facing }
        // A facing with no camera stops here, so -1 reaches the manager only for UNSPECIFIED.
        if (index == -1 && facing != AMSDKCameraDeviceFacing.UNSPECIFIED) {
            AMSDKLogger.warn(TAG, "no camera facing $facing")
            return
        }
        manager?.let { it.switchCamera(index, SwitchCameraCallBack(it, null)) }
    }

    override fun enableSpeaker(enable: Boolean) {
        // The monitor event is sent even when no meeting is current.
        AMSDKMonitor.event("conference", if (enable) "speakerUnmute" else "speakerMute", null)
        // Only speaker or earpiece: disabling the speaker requests the earpiece, not any other
        // output.
        manager?.changeAudioOutput(if (enable) AMRTCAudioManager.AudioDevice.SPEAKER_PHONE else AMRTCAudioManager.AudioDevice.EARPIECE)
    }

    /**
     * The media engine records from the platform's current input; it has no input to choose.
     */
    override fun changeAudioInputDevice(device: AMSDKMediaDevice) {
        AMSDKLogger.warn(TAG, "audio input is not selectable, ignored ${device.deviceId}")
    }

    override fun changeAudioOutputDevice(device: AMSDKMediaDevice) {
        // Only AMSDKAudioOutputDevice carries a port, so other devices are ignored. The port name
        // must match an engine AudioDevice name, or valueOf throws.
        val port = (device as? AMSDKAudioOutputDevice)?.outputPort ?: return
        manager?.changeAudioOutput(AMRTCAudioManager.AudioDevice.valueOf(port.name))
    }

    /**
     * False when no meeting is current.
     */
    override val isSpeakerEnabled: Boolean
        get() = manager?.isSpeakerEnabled() ?: false

    override fun startPlayPath(filePath: String) {
        manager?.startPlayAudio(filePath)
    }

    /**
     * While the screen is off the publisher's camera is off; it comes back on with the screen if
     * this turned it off.
     */
    fun startAutoCameraStatusHandle() {
        // Needs a context; a second start while the receiver is registered does nothing.
        if (context == null || screenReceiver != null) return
        screenReceiver = object : BroadcastReceiver() {
            // Records that this receiver turned video off. Video that the user had already turned
            // off stays off when the screen comes back on.
            private var turnedOff = false

            override fun onReceive(ctx: Context?, intent: Intent?) {
                // With no publisher the broadcast is dropped, and turnedOff keeps its value.
                val client = publisher ?: return
                if (intent?.action == Intent.ACTION_SCREEN_OFF && client.isVideoOn) {
                    turnedOff = true
                    client.enableVideoInternal(false, "screenStatusChange", null)
                } else if (intent?.action == Intent.ACTION_SCREEN_ON && turnedOff) {
                    turnedOff = false
                    client.enableVideoInternal(true, "screenStatusChange", null)
                }
            }
        }
        // One filter covers both screen actions; stopAutoCameraStatusHandle must be called to
        // unregister.
        context.registerReceiver(screenReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF).apply { addAction(Intent.ACTION_SCREEN_ON) })
    }

    fun stopAutoCameraStatusHandle() {
        // A later start builds a fresh receiver, so the earlier turnedOff is forgotten.
        screenReceiver?.let { context?.unregisterReceiver(it) }
        screenReceiver = null
    }

    companion object {
        private const val TAG = "AMSDKDeviceManager"
    }
}

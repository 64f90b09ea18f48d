/*
 * Turns microphone and camera toggle taps into publish-state changes on the current meeting
 * manager. When host mode is on and the local user lacks host rights, unmuting first needs a host
 * permission check. onAudioAction and onVideoAction send a mute straight to the trigger methods.
 * An unmute goes through triggerUnMute*, which either triggers directly, asks the host manager to
 * check permission asynchronously, or shows a dialog. The trigger methods flip the state through
 * the publisher client and record a page trace event under pageName; the audio path also shows a
 * toast. Meeting state is read from AMUIManagerHolder.curManager at call time, so publish calls
 * are skipped when it is null.
 */
package com.alibaba.alimeeting.uisdk.detail.utils

import androidx.fragment.app.FragmentActivity
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIAlertDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.host.AMSDKPermissionCheckCallBack

/**
 * activity supplies string resources and hosts every dialog; pageName tags each trace event this
 * helper records.
 */
internal class AMUIMeetingActionHelper(private val activity: FragmentActivity, private val pageName: String) {

    /**
     * isCurAudioEnabled is the state before the tap: true mutes at once with no permission check,
     * while false goes through the unmute gate.
     */
    fun onAudioAction(isCurAudioEnabled: Boolean) {
        if (isCurAudioEnabled) {
            triggerAudioAction(isCurAudioEnabled)
        } else {
            triggerUnMuteAudio()
        }
    }

    /**
     * Same split as onAudioAction: turning the camera off is never gated, turning it on may need
     * host permission.
     */
    fun onVideoAction(isCurVideoEnabled: Boolean) {
        if (isCurVideoEnabled) {
            triggerVideoAction(isCurVideoEnabled)
        } else {
            triggerUnMuteVideo()
        }
    }

    private fun triggerUnMuteAudio() {
        // The gate applies only when host mode is on and the local user is not a host. For
        // example, with host mode off the first test fails, hasHostPermission is not consulted,
        // and the else branch unmutes directly.
        if (AMUIMeetingConfigHelper.isHostEnabled() && !AMUIMeetingConfigHelper.hasHostPermission()) {
            //检查权限
            val host = AMUIManagerHolder.curManager?.hostManager
            // A permission check needs a joined host; if there is no manager, no host manager or
            // no joined host, the user gets an alert and the microphone stays muted.
            if (null != host && host.hasHostJoined()) {
                // The answer arrives later through the callback: onSuccess means the check
                // completed, and isGranted carries the verdict.
                host.checkClientPermission(
                    AMSDKPermission.UnMuteAudio,
                    object : AMSDKPermissionCheckCallBack {
                        override fun onSuccess(permission: AMSDKPermission, isGranted: Boolean) {
                            if (isGranted) {
                                // false is the pre-tap state, so triggerAudioAction turns the
                                // microphone on.
                                triggerAudioAction(false)
                            } else {
                                // On denial, the dialog's right button asks the host for
                                // UnMuteAudio with a null callback, so the outcome of that request
                                // is not handled here and audio is not unmuted by this path.
                                AMUIConfirmDialogFragment()
                                    .setTitle(activity.getString(R.string.meeting_permission_alert_no_unmute_audio_title))
                                    .setMessage(activity.getString(R.string.meeting_permission_alert_no_unmute_audio_summary))
                                    .setRightBtnText(
                                        activity.getString(
                                            R.string.meeting_permission_alert_apply_for
                                        )
                                    )
                                    .setLeftBtnText(
                                        activity.getString(
                                            R.string.meeting_permission_alert_ignore
                                        )
                                    )
                                    .setRightClickListener {
                                        AMUIManagerHolder.curManager?.hostManager?.requestPermission(
                                            AMSDKPermission.UnMuteAudio,
                                            null
                                        )
                                    }.safeShow(activity, "unmute_confirm")
                            }
                        }

                        override fun onFailed(
                            permission: AMSDKPermission,
                            code: String,
                            errMsg: String?,
                        ) {
                            // A failed check shows a generic system error toast and makes no
                            // publish call.
                            showMeetingToast(R.string.meeting_error_system)
                        }
                    })
            } else {
                AMUIAlertDialogFragment()
                    .setInfo(activity.getString(R.string.meeting_error_tips_unmute_audio_host_not_joined))
                    .setButtonText(activity.getString(R.string.meeting_common_confirm))
                    .safeShow(activity, "unmute_alert")
            }
        } else {
            triggerAudioAction(false)
        }
    }

    /**
     * The argument is the pre-tap state, so the new state is its inverse. For example, true leads
     * to enableAudio(false), then muteAudio(true), the mute tip toast and isOn "false" in the
     * trace.
     */
    private fun triggerAudioAction(isCurAudioEnabled: Boolean) {
        enableAudio(!isCurAudioEnabled)
        val isNeedMute = isCurAudioEnabled
        // The tip string takes the localized "you" text as its format argument.
        showMeetingToast(
            activity,
            activity.getString(
                if (isNeedMute) R.string.meeting_microphone_mute_tip else R.string.meeting_microphone_unmute_tip,
                activity.getString(R.string.meeting_you)
            )
        )
        // isOn records the state after the tap as the string "true" or "false", not the value that
        // was passed in.
        AMUIPageTrace.onPageEvent(pageName, "tapMicrophone", hashMapOf("isOn" to if (isCurAudioEnabled) "false" else "true"))
    }

    /**
     * Mirrors triggerUnMuteAudio step for step, but with the UnMuteVideo permission, the video
     * dialog strings and triggerVideoAction.
     */
    private fun triggerUnMuteVideo() {
        if (AMUIMeetingConfigHelper.isHostEnabled() && !AMUIMeetingConfigHelper.hasHostPermission()) {
            //检查权限
            val host = AMUIManagerHolder.curManager?.hostManager
            if (null != host && host.hasHostJoined()) {
                host.checkClientPermission(
                    AMSDKPermission.UnMuteVideo,
                    object : AMSDKPermissionCheckCallBack {
                        override fun onSuccess(permission: AMSDKPermission, isGranted: Boolean) {
                            if (isGranted) {
                                triggerVideoAction(false)
                            } else {
                                AMUIConfirmDialogFragment()
                                    .setTitle(
                                        activity.getString(
                                            R.string.meeting_permission_alert_no_unmute_video_title
                                        )
                                    )
                                    .setMessage(
                                        activity.getString(
                                            R.string.meeting_permission_alert_no_unmute_video_summary
                                        )
                                    )
                                    .setRightBtnText(
                                        activity.getString(
                                            R.string.meeting_permission_alert_apply_for
                                        )
                                    )
                                    .setLeftBtnText(
                                        activity.getString(
                                            R.string.meeting_permission_alert_ignore
                                        )
                                    )
                                    .setRightClickListener {
                                        AMUIManagerHolder.curManager?.hostManager?.requestPermission(
                                            AMSDKPermission.UnMuteVideo,
                                            null
                                        )
                                    }
                                    .safeShow(activity, "unmute_confirm")
                            }
                        }

                        override fun onFailed(
                            permission: AMSDKPermission,
                            code: String,
                            errMsg: String?,
                        ) {
                            // As with audio, a failed check only shows the system error toast and
                            // leaves the camera off.
                            showMeetingToast(R.string.meeting_error_system)
                        }
                    })
            } else {
                AMUIAlertDialogFragment()
                    .setInfo(activity.getString(R.string.meeting_error_tips_unmute_video_host_not_joined))
                    .setButtonText(activity.getString(R.string.meeting_common_confirm))
                    .safeShow(activity, "unmute_alert")
            }
        } else {
            triggerVideoAction(false)
        }
    }

    /**
     * Pre-tap true leads to enableCamera(false) and isOn "false". Unlike the microphone path, no
     * toast is shown.
     */
    private fun triggerVideoAction(isCurVideoEnabled: Boolean) {
        enableCamera(!isCurVideoEnabled)
        AMUIPageTrace.onPageEvent(pageName, "tapCamera", hashMapOf("isOn" to if (isCurVideoEnabled) "false" else "true"))
    }

    private fun enableCamera(isEnable: Boolean) {
        // enableVideo takes the desired on state directly; a null callback means the result is
        // ignored.
        AMUIManagerHolder.curManager?.publisherClient?.enableVideo(isEnable, null)
    }

    private fun enableAudio(isEnable: Boolean) {
        // muteAudio takes the opposite flag, so enableAudio(true) becomes muteAudio(false).
        AMUIManagerHolder.curManager?.publisherClient?.muteAudio(!isEnable, null)
    }

}

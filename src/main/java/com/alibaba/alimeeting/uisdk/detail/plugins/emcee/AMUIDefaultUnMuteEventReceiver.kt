/*
 * Observes unmute requests and shows a confirm dialog on a suitable activity, reusing the dialog
 * already recorded as showing. The held activity is only a fallback, and release clears it.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.emcee

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIMeetingChatActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIMeetingMemberListActivity
import com.alibaba.alimeeting.uisdk.event.AMUIUnMuteRequestEvent
import com.alibaba.alimeeting.uisdk.utils.AMUISDKAppStateMonitor

internal class AMUIDefaultUnMuteEventReceiver(var activity: FragmentActivity?) : Observer<AMUIUnMuteRequestEvent> {

    override fun onChanged(request: AMUIUnMuteRequestEvent?) {
        if (request == null) {
            return
        }
        // A meeting detail, chat or member list screen in front is preferred; any other top
        // activity, or none, gives way to the held activity.
        var topActivity = AMUISDKAppStateMonitor.getInstance().topActivity
        if (topActivity !is AMUIMeetingDetailActivity
                && topActivity !is AMUIMeetingChatActivity
                && topActivity !is AMUIMeetingMemberListActivity) {
            // After release this is null, so the cast below yields null and no dialog is shown.
            topActivity = this@AMUIDefaultUnMuteEventReceiver.activity
        }
        (topActivity as? FragmentActivity)?.let { activity ->
            val unMuteRequestConfirmDialogFragment =
                    AMUIUnMuteRequestConfirmFragment.currentShowingDialog
                            ?: AMUIUnMuteRequestConfirmFragment.create(activity, request.userName).apply {
                                // Recording the new dialog makes later requests reuse it instead
                                // of stacking another, until a button or cancel clears the record.
                                AMUIUnMuteRequestConfirmFragment.currentShowingDialog = this
                            }
            unMuteRequestConfirmDialogFragment.safeShow(activity, "unmute_confirm")
        }
    }

    fun release() {
        activity = null
    }
}

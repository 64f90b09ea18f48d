/*
 * Builds the unmute request confirm dialog and keeps the static record the receiver checks before
 * creating another.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.emcee

import android.annotation.SuppressLint
import android.content.Context
import android.view.View

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder

/**
 * 取消静音请求确认弹窗
 *
 */
internal class AMUIUnMuteRequestConfirmFragment {
    companion object {
        /**
         * Holds the dialog in use; every listener set in create resets it to null, so the next
         * request builds a fresh dialog.
         */
        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        var currentShowingDialog: AMUIConfirmDialogFragment? = null

        @JvmStatic
        fun create(context: Context, userName: String): AMUIConfirmDialogFragment {
            // The message template takes the requesting user's name; the right button unmutes
            // through the current manager's publisher client, skipped if either is null.
            return AMUIConfirmDialogFragment().setMessage(context.getString(R.string.meeting_ask_unmute_alert_content, userName))
                    .setLeftBtnText(context.getString(R.string.meeting_ask_unmute_alert_cancel))
                    .setRightBtnText(context.getString(R.string.meeting_ask_unmute_alert_confirm))
                    .setLeftClickListener(View.OnClickListener {
                        currentShowingDialog = null
                    })
                    .setRightClickListener(View.OnClickListener {
                        //选择同意，取消静音
                        AMUIManagerHolder.curManager?.publisherClient?.muteAudio(false, null)
                        currentShowingDialog = null
                    })
                    .setOnCancelListener(View.OnClickListener {
                        currentShowingDialog = null
                    })
        }
    }
}

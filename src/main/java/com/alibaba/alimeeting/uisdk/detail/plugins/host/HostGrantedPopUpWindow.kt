/*
 * A wrap-content popup that inflates layout_meeting_host_granted_pop_up as its content, with a
 * transparent background, and can be set to dismiss itself after a delay.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.host

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.utils.AMUISchedulerUtils

class HostGrantedPopUpWindow(context: Context) : PopupWindow(context) {

    private val showView: View =
        LayoutInflater.from(context).inflate(R.layout.layout_meeting_host_granted_pop_up, null, false)

    private var hideTask: AMUISchedulerUtils.Task? = null

    init {
        contentView = showView
        isFocusable = true
        isOutsideTouchable = false
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        setBackgroundDrawable(ColorDrawable(0))
    }


    fun scheduleHide(delay: Long = 5_000L) {
        // Cancelling the earlier task means only the latest call's timer dismisses the window.
        // With the default delay, calls at 0 s and 3 s dismiss at 8 s.
        hideTask?.cancel()
        hideTask = AMUISchedulerUtils.scheduleMain({
            dismiss()
        }, delay)
    }
}

/*
 * A chat alert popup with a transparent background and a width between a fixed minimum and
 * maximum. updateContent sets the text and returns an estimated width the caller can use to place
 * the popup. scheduleHide starts or restarts the timer that dismisses it.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.utils.AMUISchedulerUtils
import com.alibaba.alimeeting.uisdk.utils.dpToPx

class AMUIChatMessageAlertWindow(context: Context) : PopupWindow(context) {

    /**
     * Public, so callers can reserve this height when placing the popup; nothing here applies it
     * to the window.
     */
    val showHeight = context.dpToPx(48)
    private val showView : View
    /**
     * The pending dismiss job, kept so that the next scheduleHide call can cancel it.
     */
    private var hideTask : AMUISchedulerUtils.Task? = null
    private val MAX_WIDTH = context.dpToPx(180)
    private val MIN_WIDTH = context.dpToPx(100)


    init {
        showView = LayoutInflater.from(context).inflate(R.layout.layout_meeting_chat_alert, null, false)
        contentView = showView
        isFocusable = true
        isOutsideTouchable = false
        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        showView.findViewById<TextView>(R.id.alertContent).maxWidth = MAX_WIDTH
        showView.findViewById<TextView>(R.id.alertContent).minWidth = MIN_WIDTH
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Estimated width is root padding plus measured text width plus TextView padding, capped at
     * MAX_WIDTH; MIN_WIDTH is not applied to the returned value.
     */
    fun updateContent(text: String?) : Int {
        showView.findViewById<TextView>(R.id.alertContent).text = text
        var width = (showView.paddingStart + showView.paddingEnd).toFloat()
        width += showView.findViewById<TextView>(R.id.alertContent).paint.measureText(text)
        width += showView.findViewById<TextView>(R.id.alertContent).paddingStart +
                showView.findViewById<TextView>(R.id.alertContent).paddingEnd
        return Math.min(width.toInt(), MAX_WIDTH)
    }

    fun scheduleHide(delay: Long = 3000) {
        // Cancelling first means repeated calls restart the countdown rather than queueing several
        // dismissals.
        hideTask?.cancel()
        hideTask = AMUISchedulerUtils.scheduleMain(Runnable {
            dismiss()
        }, delay)
    }
}

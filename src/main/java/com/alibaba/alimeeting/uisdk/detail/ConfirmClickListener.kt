/*
 * Click listener that ignores the clicked view and just runs the wrapped Runnable.
 */
package com.alibaba.alimeeting.uisdk.detail

import android.view.View

/**
 * 确认按钮回调行为
 *
 */
class ConfirmClickListener(private val runnable: Runnable) : View.OnClickListener {

    override fun onClick(view: View) {
        runnable.run()
    }
}

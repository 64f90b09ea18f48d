/*
 * Draws a centered row of page dots; the caller sets the count and the highlighted index. A count
 * change remeasures, because the width depends on it, while a selection change only redraws.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.alibaba.alimeeting.uisdk.utils.dpToPx

/**
 * Page dots: one per page, the selected one opaque. Nothing is drawn for a single page.
 */
class AMUIUIIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private val dotSize = dpToPx(context, 6)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var itemCount = 0
    private var selection = 0

    fun setItemCount(count: Int) {
        if (count == itemCount) return
        itemCount = count
        requestLayout()
        invalidate()
    }

    fun setSelection(index: Int) {
        selection = index
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Each dot and each gap is dotSize wide, so n dots need 2n-1 slots: 3 dots take 5 dot
        // widths, and 0 dots clamp to a width of 0.
        val width = paddingLeft + paddingRight + maxOf(itemCount * 2 - 1, 0) * dotSize
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(paddingTop + paddingBottom + dotSize, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        if (itemCount <= 1) return
        val radius = dotSize / 2f
        // Centers the 2n-1 slots in the view and moves to the first dot's center; each later dot
        // sits two slots further on.
        val startX = (width - (itemCount * 2 - 1) * dotSize) / 2f + radius
        for (i in 0 until itemCount) {
            paint.color = if (i == selection) Color.WHITE else 0x66FFFFFF
            canvas.drawCircle(startX + i * 2 * dotSize, height / 2f, radius, paint)
        }
    }
}

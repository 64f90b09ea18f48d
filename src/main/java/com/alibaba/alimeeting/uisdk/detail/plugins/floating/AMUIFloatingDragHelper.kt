/*
 * Makes a floating window draggable and clickable: the constructor puts a touch listener on the
 * layout's content view. On ACTION_DOWN it records the finger and window start points; on
 * ACTION_MOVE it moves the window by the finger's total offset; on ACTION_UP it treats a short,
 * nearly still touch as a click, and otherwise snaps the window to the nearer side. Every position
 * passes through checkViewPosition, which clamps it inside the screen minus the insets.
 * layoutParams must be assigned before the first touch or orientation update, and a null window
 * manager skips the update.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.floating

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.alibaba.alimeeting.uisdk.AMUIEdgeInsets
import com.alibaba.alimeeting.uisdk.AMUIFloatingShowConfig
import com.alibaba.alimeeting.uisdk.IAMUIFloatingLayout
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.getScreenHeight
import com.alibaba.alimeeting.uisdk.utils.getScreenWith
import kotlin.jvm.JvmStatic

class AMUIFloatingDragHelper(floatingLayout: IAMUIFloatingLayout,
                             floatingEdgeInsets: AMUIEdgeInsets,
                             floatingShowDetail: AMUIFloatingShowConfig,
                             clickListener: View.OnClickListener?) {

    private val floatingLayout: IAMUIFloatingLayout
    private val floatingEdgeInsets: AMUIEdgeInsets
    private val floatingShowDetail: AMUIFloatingShowConfig
    /**
     * Called only from ACTION_UP when the touch counts as a tap.
     */
    private var clickListener: View.OnClickListener? = null

    /**
     * Window position at ACTION_DOWN; each move adds the finger's total displacement from the
     * start, so rounding errors do not build up across events.
     */
    private var windowStartX = 0
    private var windowStartY = 0

    private var lastDownTime: Long = 0
    private var isMoving = false
    private var startRawX = 0f
    private var startRawY = 0f

    init {
        this.floatingLayout = floatingLayout
        this.floatingEdgeInsets = floatingEdgeInsets
        this.floatingShowDetail = floatingShowDetail
        this.clickListener = clickListener
        // The listener returns true for every event, so the content view consumes all touches.
        this.floatingLayout.contentView().setOnTouchListener { _, event -> onTouchEvent(event) }
    }

    /**
     * Being lateinit, it throws if read before the owner assigns it, which the first ACTION_DOWN
     * would do.
     */
    internal lateinit var layoutParams: WindowManager.LayoutParams

    companion object {
        /**
         * Example: screen width 1080, insets 20, window width 270; suggestX 900 fails 900+270+20 ≤
         * 1080, so x = 1080−20−270 = 790; with adsorb its centre 925 > 540 keeps it at 790, while
         * suggestX 100 (centre 235) snaps to 20.
         */
        @JvmStatic
        internal fun checkViewPosition(context: Context,floatingEdgeInsets: AMUIEdgeInsets, showDetail: AMUIFloatingShowConfig, suggestX: Int, suggestY: Int, adsorb: Boolean = false): Point {
            var screenWith = getScreenWith()
            var screenHeight = getScreenHeight()
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The apply block sets screenHeight to the old width and returns the old height,
                // which is assigned to screenWith, so the two values swap in landscape.
                screenWith = screenHeight.apply { screenHeight = screenWith }
            }
            /**
             * 计算x
             */
            val x: Int
            // Any x left of the left inset is pinned to it; if the right side plus the right inset
            // would pass the screen width, the window sits flush against that inset.
            if (suggestX - floatingEdgeInsets.left < 0) {
                x = floatingEdgeInsets.left
            } else if (suggestX + showDetail.with + floatingEdgeInsets.right > screenWith) {
                x = screenWith - floatingEdgeInsets.right - showDetail.with
            } else {
                x = suggestX
            }
            /**
             * 计算y
             */
            val y: Int
            // Same clamping vertically, using the top and bottom insets and the window height.
            if (suggestY - floatingEdgeInsets.top < 0) {
                y = floatingEdgeInsets.top
            } else if (showDetail.height + suggestY + floatingEdgeInsets.bottom > screenHeight) {
                y = screenHeight - floatingEdgeInsets.bottom - showDetail.height
            } else {
                y = suggestY
            }

            // Snapping is horizontal only and keeps the clamped y; a centre exactly at mid-screen
            // goes to the left side.
            if (adsorb) {
                return if (x + showDetail.with / 2 <= screenWith / 2) {
                    Point(floatingEdgeInsets.left, y)
                } else {
                    Point(screenWith - floatingEdgeInsets.right - showDetail.with, y)
                }
            }
            return Point(x, y)
        }
    }

    /**
     * Re-clamps the current position with the current orientation's screen size and snaps to a
     * side edge; the flag argument is not read.
     */
    internal fun updateLandSpaceStatus(isLandSpace: Boolean) {
        val params = layoutParams
        val windowManager = AMUIFloatingWindowManager.getWindowManager()
        windowManager?.let {
            val checkViewPosition = checkViewPosition(
                floatingLayout.contentView().context,
                floatingEdgeInsets,
                floatingShowDetail,
                params.x,
                params.y,
                true
            )
            params.x = checkViewPosition.x
            params.y = checkViewPosition.y
            // floatingLayout must itself be a View, or this cast throws ClassCastException.
            windowManager.updateViewLayout(floatingLayout as View, params)
        }
    }

    private fun onTouchEvent(event: MotionEvent): Boolean {

        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                val eventX = event.rawX
                val eventY = event.rawY
                //将手指按下和抬起的坐标点之间的距离 和 按下抬起之间的时间 作为点击判断的依据

                if (System.currentTimeMillis() - lastDownTime < 800 && Math.abs(startRawX - eventX) < 10 && Math.abs(startRawY - eventY) < 10) {
                    // A tap returns here before updateViewPosition, so the window neither moves
                    // nor snaps.
                    clickListener?.onClick(floatingLayout as? View)
                    AMUISDKLogger.d(
                        this, AMUIVideoFloatingLayout.TAG,
                        "onItemClicked"
                    )
                    return true
                }
                // Any other release ends the drag by snapping the window to the nearer side edge.
                updateViewPosition(event, true)
            }
            MotionEvent.ACTION_DOWN -> {
                startRawX = event.rawX
                startRawY = event.rawY
                // Reads the lateinit layoutParams, so it must be assigned before the first touch.
                windowStartX = layoutParams.x
                windowStartY = layoutParams.y
                lastDownTime = System.currentTimeMillis()
                isMoving = false
            }
            MotionEvent.ACTION_MOVE -> {
                updateViewPosition(event)
                isMoving = true
            }
        }
        return true
    }


    private fun updateViewPosition(ev: MotionEvent, adsorb: Boolean = false) {
        val params = layoutParams
        // Without a window manager the position is left unchanged.
        val windowManager = AMUIFloatingWindowManager.getWindowManager() ?: return
        // Example: window at x 300 on DOWN at rawX 500, finger now at 560.7; (60.7).toInt() gives
        // 60, so x 360 goes into clamping.
        val x = windowStartX + (ev.rawX - startRawX).toInt()
        val y = windowStartY + (ev.rawY - startRawY).toInt()
        val checkViewPosition = checkViewPosition(
            floatingLayout.contentView().context,
            floatingEdgeInsets,
            floatingShowDetail,
            x,
            y,
            adsorb
        )
        params.x = checkViewPosition.x
        params.y = checkViewPosition.y
        windowManager.updateViewLayout(floatingLayout as View, params)
    }
}

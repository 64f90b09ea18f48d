/*
 * Keeps all floating state in this object's fields, and a non-null floatingLayout means the window
 * is showing. show builds the layout, its size, its position and the edge insets from
 * AliMeetingUIManager.uiController, or from the defaults here. It adds the layout to the
 * WindowManager, attaches the drag helper and an orientation listener, then finishes the activity.
 * hideFloating undoes those steps, and checkAndClearFloatingRequest lets the page learn that a
 * permission prompt was opened.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.floating

import android.app.Activity
import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.alibaba.alimeeting.uisdk.AMUIEdgeInsets
import com.alibaba.alimeeting.uisdk.AMUIFloatingShowConfig
import com.alibaba.alimeeting.uisdk.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.IAMUIFloatingLayout
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailActivity
import com.alibaba.alimeeting.uisdk.utils.dpToPx
import com.alibaba.alimeeting.uisdk.utils.getScreenWith
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.api.render.AMSDKEglBase

/**
 * Shows one floating layout over other apps while the meeting page is closed. A tap on it reopens
 * the page; the page hides it when it comes back.
 */
object AMUIFloatingWindowManager {

    /**
     * Set before the activity is finished, so the presenter's onDestroy sees isShowing true and
     * keeps the meeting.
     */
    private var floatingLayout: IAMUIFloatingLayout? = null
    private var dragHelper: AMUIFloatingDragHelper? = null
    private var windowManager: WindowManager? = null
    private var configCallbacks: ComponentCallbacks? = null
    /**
     * Set when the overlay permission page was opened; cleared by checkAndClearFloatingRequest.
     */
    private var floatingRequest = false

    @JvmStatic
    fun defaultFloatingViewShowConfig(context: Context, baseConfig: AMUIFloatingShowConfig?): AMUIFloatingShowConfig {
        // A given config is returned unchanged.
        if (baseConfig != null) return baseConfig
        val width = dpToPx(context, 90)
        val insets = defaultFloatingEdgeInsets()
        // Places the window at the top right inside the insets. For example, at density 2 with a
        // 1080 px screen: width 180 px, x = 1080 − 24 − 180 = 876, y = 160.
        return AMUIFloatingShowConfig(
            width, dpToPx(context, 120), dpToPx(context, 8).toFloat(),
            getScreenWith() - insets.right - width, insets.top
        )
    }

    @JvmStatic
    fun defaultFloatingEdgeInsets(): AMUIEdgeInsets {
        val context = AliMeetingUIManager.appContext
        // Left 12 dp, top 80 dp, right 12 dp, bottom 40 dp.
        return AMUIEdgeInsets(dpToPx(context, 12), dpToPx(context, 80), dpToPx(context, 12), dpToPx(context, 40))
    }

    @JvmStatic
    fun isShowing(): Boolean = floatingLayout != null

    @JvmStatic
    fun getWindowManager(): WindowManager? = windowManager

    /**
     * True once after showFloating had to ask for the overlay permission.
     */
    @JvmStatic
    fun checkAndClearFloatingRequest(): Boolean {
        // Read and reset, so a single permission prompt is reported only once.
        val request = floatingRequest
        floatingRequest = false
        return request
    }

    /**
     * Without the overlay permission the user is sent to grant it; the page retries on resume.
     */
    @JvmStatic
    fun showFloating(activity: Activity, client: AMSDKMeetingClient, eglBase: AMSDKEglBase) {
        if (!canDrawOverlays(activity)) {
            floatingRequest = true
            // Opens the system overlay settings for this package and shows nothing now.
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
            )
            return
        }
        show(activity, client, eglBase)
    }

    @JvmStatic
    fun tryShowFloatingWindow(activity: Activity, client: AMSDKMeetingClient, eglBase: AMSDKEglBase) {
        // Never prompts; without the permission it does nothing.
        if (canDrawOverlays(activity)) {
            show(activity, client, eglBase)
        }
    }

    /**
     * Below API 23 the permission is granted at install, so this is always true there.
     */
    private fun canDrawOverlays(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)

    @Suppress("DEPRECATION")
    private fun show(activity: Activity, client: AMSDKMeetingClient, eglBase: AMSDKEglBase) {
        // A second show is ignored while one window is up.
        if (isShowing()) return
        val context = activity.applicationContext
        val controller = AliMeetingUIManager.uiController
        // The UI controller, when set, supplies the layout and config; otherwise the video layout
        // and defaults are used.
        val layout = controller?.createFloatingView(context) ?: AMUIVideoFloatingLayout(context)
        val config = controller?.getFloatingViewShowConfig(context) ?: defaultFloatingViewShowConfig(context, null)
        val insets = controller?.getFloatingEdgeInsets() ?: defaultFloatingEdgeInsets()
        layout.initLayout(config)
        layout.showClient(client, eglBase)
        // TYPE_APPLICATION_OVERLAY is the overlay type on API 26 and later; older versions use
        // TYPE_PHONE.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // FLAG_NOT_FOCUSABLE leaves key input and focus with whatever is under the window.
        val params = WindowManager.LayoutParams(
            config.with, config.height, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply {
            // Top-start gravity makes x and y offsets from the top-left corner.
            gravity = Gravity.TOP or Gravity.START
            x = config.startX
            y = config.startY
        }
        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        manager.addView(layout.contentView(), params)
        windowManager = manager
        floatingLayout = layout
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context.
        dragHelper = AMUIFloatingDragHelper(layout, insets, config, View.OnClickListener {
            context.startActivity(
                Intent(context, AMUIMeetingDetailActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }).apply { layoutParams = params }
        configCallbacks = object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                // Lets the drag helper switch between portrait and landscape.
                dragHelper?.updateLandSpaceStatus(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            }

            override fun onLowMemory() {
            }
        }.also { context.registerComponentCallbacks(it) }
        // The page closes once the window is up.
        activity.finish()
    }

    @JvmStatic
    fun hideFloating() {
        val layout = floatingLayout ?: return
        // Cleared first, so isShowing is already false during teardown.
        floatingLayout = null
        dragHelper = null
        val context = layout.contentView().context.applicationContext
        configCallbacks?.let { context.unregisterComponentCallbacks(it) }
        configCallbacks = null
        // windowManager itself is kept, so getWindowManager still returns it afterwards.
        windowManager?.removeView(layout.contentView())
        layout.release()
    }

    /**
     * The shown member's state, and the main speaker when more than two are online.
     */
    internal fun onClientStatusChanged(
        client: AMSDKMeetingClient,
        event: AMSDKStatusEvent,
        onlineCounts: Int,
        eglBase: AMSDKEglBase
    ) {
        // Does nothing while no window is showing.
        val layout = floatingLayout ?: return
        layout.onClientStatusChanged(client, event, onlineCounts)
        // Switches the shown member when a main-speaker event names the client that is now main
        // speaker; the online count goes to the layout.
        if (event == AMSDKStatusEvent.STATUS_MAIN_SPEAKER && client.isMainSpeaker) {
            layout.onMainSpeakerChanged(client, eglBase, onlineCounts)
        }
    }
}

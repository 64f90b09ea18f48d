/*
 * Holds process-wide SDK state and is the entry point for starting a meeting UI. initManager sets
 * up the notification, app-state and permission helpers once. joinMeeting checks the join config,
 * stores the application context and runs initManager if it has not run yet. It then applies the
 * logger level and screen size and launches the meeting detail activity. The host may set
 * uiController and pageTracker to plug in its own invite, detail, chat, avatar and floating-window
 * behaviour and its analytics; these are plain static fields that other code reads when it needs
 * them.
 */
package com.alibaba.alimeeting.uisdk

import android.app.Application
import android.content.Context
import android.view.View

import androidx.annotation.MainThread
import androidx.fragment.app.FragmentActivity

import com.alibaba.alimeeting.uisdk.core.IAMUIPageTrackerAdapter
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIFloatingWindowManager
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIVideoFloatingLayout
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingNotificationUtils
import com.alibaba.alimeeting.uisdk.utils.initScreenSize
import com.alibaba.alimeeting.uisdk.utils.AMUISDKAppStateMonitor
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.permission.PermissionUtil

@Suppress("MemberVisibilityCanBePrivate")
object AliMeetingUIManager {
    /**
     * Set only after all three helpers are initialised, so later initManager calls, including the
     * one inside joinMeeting, do nothing.
     */
    private var isInit = false
    @JvmStatic
    val sdkVersion = "1.0.1.2"
    @JvmStatic
    var appContext: Context? = null
    @JvmStatic
    var uiController: IAMUIMeetingUIController? = null
    @JvmStatic
    var pageTracker: IAMUIPageTrackerAdapter? = null

    /**
     * False when AMUIManagerHolder holds no current detail presenter; otherwise the presenter's
     * own answer is returned.
     */
    fun isInMeeting() = AMUIManagerHolder.curDetailPresenter?.isMeetingJoined() ?: false

    /**
     * 初始化流程 分为三个阶段
     * 1. UI 组件层初始化，使用 applicationContext
     * 2. 加入会议之前，配置外部会议环境信息
     * 3. 通过 [joinMeeting] 加入会议
     */
    @JvmStatic
    fun initManager(context: Application) {
        if (!isInit) {
            // 初始化UI层需要的内部工具
            AMUIMeetingNotificationUtils.init(context)
            AMUISDKAppStateMonitor.getInstance().init(context)
            PermissionUtil.initialize(context)
            isInit = true
        }
    }

    /**
     * 加入会议
     */
    @JvmStatic
    fun joinMeeting(
        context: Context,
        config: AMUIMeetingJoinConfig
    ) {
        // Checked first, so a missing detail config throws before appContext, the logger level or
        // the screen size are touched.
        config.meetingDetailConfig ?: throw AMUIMeetingException(
            "加入会议失败，未设置会议详情，请通过 AMUIMeetingJoinConfig.Builder#setMeetingDetailConfig 提供，适用场景：入会之前已经获取到会议详情信息"
        )
        appContext = context.applicationContext
        // applicationContext is typed as Context, so initManager runs here only when it is an
        // Application; otherwise the helpers stay uninitialised unless the host called initManager
        // itself.
        if (appContext is Application) {
            initManager(appContext as Application)
        }
        // The logger level is global, so each join overwrites the level set by the previous one.
        AMUISDKLogger.loggerLevel = config.loggerLevel
        initScreenSize(context)
        AMUIMeetingDetailActivity.launchMeeting(context, config)
    }

    /**
     * Every hook has a default: the Boolean ones return false, and the floating-window ones fall
     * back to AMUIFloatingWindowManager defaults and AMUIVideoFloatingLayout, so a subclass
     * overrides only what it needs.
     */
    abstract class IAMUIMeetingUIController {
        /**
         * 邀请操作
         */
        @MainThread
        open fun onInviteAction(
            view: View,
            activity: FragmentActivity,
            detail: AMUIMeetingDetail?
        ): Boolean = false

        /**
         * 显示会议详情
         */
        @MainThread
        open fun showMeetingDetail(
            view: View,
            activity: FragmentActivity,
            detail: AMUIMeetingDetail?
        ): Boolean = false

        /**
         * 加载会议聊天
         */
        open fun loadMeetingChat(
            view: View,
            activity: FragmentActivity,
            chatPermissionGranted: Boolean
        ): Boolean = false

        /**
         * 自定义加载图像
         */
        @MainThread
        open fun loadAvatar(
            view: AMUIAvatarLayout,
            url: String?,
            client: AMSDKMeetingClient,
            userName: String?
        ): Boolean = false

        /**
         * 获取浮窗尺寸
         */
        @MainThread
        open fun getFloatingViewShowConfig(context: Context): AMUIFloatingShowConfig =
            AMUIFloatingWindowManager.defaultFloatingViewShowConfig(context, null)

        /**
         * 获取浮窗边界调整大小
         */
        @MainThread
        open fun getFloatingEdgeInsets(): AMUIEdgeInsets =
            AMUIFloatingWindowManager.defaultFloatingEdgeInsets()

        /**
         * 创建默认浮窗View（支持自定义实现）
         */
        open fun createFloatingView(context: Context): IAMUIFloatingLayout =
            AMUIVideoFloatingLayout(context)
    }
}

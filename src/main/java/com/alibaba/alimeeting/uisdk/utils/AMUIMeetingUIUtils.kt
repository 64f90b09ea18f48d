/*
 * Top-level helpers for the meeting UI cover converting dp to pixels, sizing bottom sheets against
 * rotation and navigation bar height, styling the status bar, showing centered toasts from any
 * thread, and resolving participant names, avatars and clipboard text. Several entry points
 * (avatar, chat, invite, detail) first offer the work to the optional uiController on
 * AliMeetingUIManager. They fall back to built-in behaviour only when there is no controller or it
 * returns false. Screen sizes and the navigation bar height are cached in file-level variables.
 * The screen getters return 0 until initScreenSize has run.
 */
package com.alibaba.alimeeting.uisdk.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Display
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.annotation.IntRange
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.alibaba.alimeeting.uisdk.AMUIMeetingDetail
import com.alibaba.alimeeting.uisdk.AMUIMeetingJoinConfig
import com.alibaba.alimeeting.uisdk.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUIMeetingInviteFragment
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingUtils
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient

import java.util.Locale

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 尺寸转换
 */
fun dpToPx(context: Context?, dps: Float): Int {
    // With no context, the top activity's application is used. The result is dps × density
    // rounded, e.g. 10 dp at density 3.0 gives 30 px.
    val ctx = context
            ?: AMUISDKAppStateMonitor.getInstance().getTopActivity().application
    if (ctx != null) {
        val scale: Float = ctx.resources.displayMetrics.density
        return (scale * dps).roundToInt()
    }
    // This is reached only when no context was found at all: a fixed factor of 1.5 is used, so 10
    // dp gives 15 px.
    return (dps * 1.5f).roundToInt()
}

/**
 * The receiver compiles to a first Context parameter, so this has the same JVM signature as
 * dpToPx(Context?, Int). The JvmName is what keeps the two from clashing.
 */
@JvmName("dpToPxOf") fun Context.dpToPx(dps: Int): Int = dpToPx(this, dps)

/**
 * 尺寸转换
 */
fun dpToPx(context: Context?, dps: Int): Int {
    // Same resolution and fallback as the Float overload, applied to an Int dp value.
    val ctx = context
            ?: AMUISDKAppStateMonitor.getInstance().getTopActivity().application
    if (ctx != null) {
        val scale: Float = ctx.resources.displayMetrics.density
        return (scale * dps).roundToInt()
    }
    return (dps * 1.5f).roundToInt()
}

fun getBottomSheetHeight(context: Context, expectDpHeight: Int): BottomSheetParam {
    // Uses the navigation bar height as measured now, which also refreshes the cached value.
    return getBottomSheetHeight(context, expectDpHeight, getVirtualBarHeight())
}

fun getBottomSheetHeight(
    context: Context,
    expectDpHeight: Int,
    navigationBarHeight: Int
): BottomSheetParam {
    // The bar height is added on top of the requested dp height, so the sheet extends over the
    // bar.
    val expectHeight = dpToPx(context, expectDpHeight) + navigationBarHeight
    val orientation = getWindowDisplayOrientation()
    // A rotated display (90, 180 or 270) caps the height at four fifths of the screen height plus
    // the bar. With 1080 px height, no bar and 1000 px requested, the cap is 864 and the flag is
    // true. Rotation 0 returns the request uncapped.
    if (orientation != 0 && orientation != 360) {
        val maxHeight =
            (context.resources.displayMetrics.heightPixels * 4f / 5f + navigationBarHeight).toInt()
        val height = min(maxHeight, expectHeight)
        // The flag is true only when the cap actually cut the requested height.
        return BottomSheetParam(height, height != expectHeight)
    }
    return BottomSheetParam(expectHeight, false)
}

/**
 * Returns 0 until initScreenSize has stored the display metrics.
 */
fun getScreenMinPixels(): Int {
    return screenMinPixels
}

fun getScreenMaxPixels(): Int {
    return screenMaxPixels
}

fun getScreenHeight(): Int {
    return screenHeight
}

fun getScreenWith(): Int {
    return screenWith
}

fun initScreenSize(context: Context) {
    // If the window service is unavailable, nothing is written and earlier values stay.
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    if (windowManager != null) {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenHeight = displayMetrics.heightPixels
        screenWith = displayMetrics.widthPixels
        // Min and max do not depend on rotation: 1080×2340 gives min 1080 and max 2340 in either
        // orientation.
        screenMinPixels =
            if (displayMetrics.widthPixels > displayMetrics.heightPixels) displayMetrics.heightPixels else displayMetrics.widthPixels
        screenMaxPixels =
            if (displayMetrics.widthPixels > displayMetrics.heightPixels) displayMetrics.widthPixels else displayMetrics.heightPixels
    }
}

fun getVirtualBarHeight(): Int {
    // Re-measured on every call when the app context is set. Otherwise the last cached value is
    // returned, starting at 0.
    val appContext = AliMeetingUIManager.appContext
    if (appContext != null) {
        virtualBarHeight = checkVirtualBarHeight(appContext)
    }
    return virtualBarHeight
}

fun getStatusBarHeight(context: Context): Int {
    // Looks up the platform dimen resource by name. When it is not found, getIdentifier returns 0,
    // which getDimensionPixelSize rejects by throwing.
    val statusBarHeightId: Int =
        context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return context.resources.getDimensionPixelSize(statusBarHeightId)
}

@SuppressLint("PrivateApi")
private fun checkVirtualBarHeight(context: Context): Int {
    val windowManager: WindowManager =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val defaultDisplay: Display = windowManager.defaultDisplay
    var virtualBarHeight = 0
    try {
        // getRealMetrics is invoked by reflection. Real full height minus defaultDisplay.height,
        // which excludes system decorations, gives the bar height, e.g. 2340 − 2214 = 126.
        val displayHolder = Class.forName("android.view.Display")
        val method =
            displayHolder.getMethod("getRealMetrics", DisplayMetrics::class.java)
        method.isAccessible = true
        val displayMetrics = DisplayMetrics()
        method.invoke(defaultDisplay, displayMetrics)
        val realHeight: Int = displayMetrics.heightPixels
        virtualBarHeight = realHeight - defaultDisplay.height
    } catch (e: Throwable) {
        e.printStackTrace()
    }
    return virtualBarHeight
}

fun showMeetingToast(@StringRes resId: Int) {
    // Without an app context, no toast is shown.
    val appContext = AliMeetingUIManager.appContext
    if (appContext != null) {
        showMeetingToast(appContext, resId)
    }
}

fun showMeetingToast(context: Context, @StringRes resId: Int) {
    val tips: String = context.getString(resId)
    showMeetingToast(context, tips)
}

fun showMeetingToast(context: Context, throwable: Throwable?) {
    // The throwable is not inspected: the no-network message is shown for every error.
    val tips: String = context.getString(R.string.meeting_error_no_network)
    showMeetingToast(context, tips)
}

fun setFullScreen(activity: Activity) {
    val activityWindow: Window? = activity.window
    if (activityWindow != null) {
        // On Lollipop and later, content is laid out under a transparent status bar. On KitKat
        // only the translucent status flag is set, and older versions are left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activityWindow.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            // This assigns the whole visibility value, so any flags set earlier on the decor view
            // are replaced.
            activityWindow.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            activityWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            activityWindow.statusBarColor = Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activityWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }
}

fun setColor(activity: Activity, @ColorInt color: Int) {
    // The default alpha of 112 darkens the colour through calculateStatusColor.
    setColor(activity, color, 112)
}

fun setColor(activity: Activity, @ColorInt color: Int, @IntRange(from = 0, to = 255) statusBarAlpha: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // statusBarColor takes effect only when system bar backgrounds are drawn and translucent
        // status is off. Hence the flag changes come before the colour, and versions below
        // Lollipop are unchanged.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        activity.window.statusBarColor = calculateStatusColor(color, statusBarAlpha)
    }
}

/**
 * 显示Toast消息
 */
fun showMeetingToast(context: Context, tips: String) {
    // On the main thread the toast is shown directly, otherwise it is posted through scheduleMain.
    // It is centered either way.
    if (AMUISchedulerUtils.isInMainThread) {
        Toast.makeText(context, tips, Toast.LENGTH_SHORT).apply { setGravity(Gravity.CENTER, 0, 0) }
            .show()
    } else {
        AMUISchedulerUtils.scheduleMain {
            Toast.makeText(context, tips, Toast.LENGTH_SHORT)
                .apply { setGravity(Gravity.CENTER, 0, 0) }.show()
        }
    }
}

/**
 * JvmName avoids a JVM signature clash with bindClientAvatar(client, view).
 */
@JvmName("bindAvatarOf") fun AMSDKMeetingClient.bindClientAvatar(view: AMUIAvatarLayout) = bindClientAvatar(this, view)

fun bindClientAvatar(client: AMSDKMeetingClient, view: AMUIAvatarLayout) {
    var hasLoad = false
    val uiController = AliMeetingUIManager.uiController
    if (uiController != null) {
        // The controller reports whether it loaded the avatar. Any false or absent result falls
        // through to the default image.
        hasLoad =
            uiController.loadAvatar(view, getClientAvatarUrl(client), client, getClientName(client))
    }
    if (!hasLoad) {
        (view.contentView() as? ImageView)?.let { bindDefaultUserAvatar(client, it) }
    }
}


/**
 * 会中Chat（自行封装，需要自行处理逻辑）
 * @param view ChatIconView
 * @param activity Activity
 * @param chatPermission 是否显示Chat入口
 * @param meetingDetail 参会详情
 * @return true检测到外部Chat业务，不再使用SDK内部Chat
 */
fun loadMeetingChat(
    view: View, activity: FragmentActivity, chatPermission: Boolean,
    meetingDetail: AMUIMeetingDetail?
): Boolean {
    var hasLoad = false
    val uiController = AliMeetingUIManager.uiController
    if (uiController != null) {
        // Without a controller this returns false.
        hasLoad = uiController.loadMeetingChat(
            view, activity, chatPermission
        )
    }
    return hasLoad
}


/**
 * 会中邀请业务（会议详情、邀请参会等）
 * @param activity Activity
 * @param detail 参会详情，外部未处理时用于展示SDK内部详情
 */
fun onInviteAction(view: View, activity: FragmentActivity, detail: AMUIMeetingDetail?) {
    var hasLoad = false
    val uiController = AliMeetingUIManager.uiController
    if (uiController != null) {
        // The controller receives the detail from the current join config, while the detail
        // argument is used only for the built-in fallback.
        hasLoad = uiController.onInviteAction(view, activity, AMUIManagerHolder.curJoinConfig?.meetingDetail )
    }

    if (!hasLoad) {
        showMeetingDetailInternal(activity, detail)
    }
}

/**
 * @param activity Activity
 * @param detail 参会详情，外部未处理时用于展示SDK内部详情
 */
fun showMeetingDetail(view: View, activity: FragmentActivity, detail: AMUIMeetingDetail?) {
    var hasLoad = false
    val uiController = AliMeetingUIManager.uiController
    if (uiController != null) {
        hasLoad =
            uiController.showMeetingDetail(view, activity, AMUIManagerHolder.curJoinConfig?.meetingDetail)
    }

    if (!hasLoad) {
        showMeetingDetailInternal(activity, detail)
    }
}

private fun showMeetingDetailInternal(
    context: FragmentActivity,
    meetingDetail: AMUIMeetingDetail?
) {
    // With a null detail nothing is shown. Otherwise the invite fragment is shown under the tag
    // "meeting_detail".
    meetingDetail?.let { AMUIMeetingInviteFragment.create(context, it) }
        ?.safeShow(context, "meeting_detail")
}

/**
 * JvmName keeps this nullable-receiver extension distinct from getClientName(client) on the JVM.
 */
@JvmName("clientNameOf") fun AMSDKMeetingClient?.getClientName(): String? = getClientName(this)

fun getClientName(client: AMSDKMeetingClient?): String? {
    // Although the type is nullable, the result is never null: a missing name becomes "".
    return getClientNameByLan(client)
}

private fun isZh(): Boolean {
    val local: Locale = Locale.getDefault()
    val language: String = local.language
    // Only the language code is compared, so every Chinese region counts as Chinese.
    return language == Locale.CHINESE.language
}

private fun getClientNameByLan(client: AMSDKMeetingClient?): String {
    var name: String?
    if (isZh()) {
        name = client?.name
    } else {
        // Non-Chinese locales prefer the "displayNamePinYin" attribute and fall back to name when
        // it is null or empty.
        name = client?.getAttribute("displayNamePinYin")
        if (TextUtils.isEmpty(name)) {
            name = client?.name
        }
    }
    return name ?: ""
}

private fun getClientAvatarUrl(client: AMSDKMeetingClient?): String? {
    return client?.getAttribute("avatarUrl")
}

/**
 * 设置默认头像
 * @param client 参会对象
 * @param imageView 头像视图
 */
private fun bindDefaultUserAvatar(
    client: AMSDKMeetingClient?,
    imageView: ImageView
) {
    // External users get the people icon whatever their client type.
    if (AMUIMeetingUtils.isExternalUser(client)) {
        imageView.setImageResource(R.drawable.ic_meeting_new_meeting_people)
        return
    }
    // A null client or an unlisted type falls to the default user avatar.
    when (client?.clientType) {
        AMSDKClientType.TYPE_SCREEN_SHARE -> {
            imageView.setImageDrawable(
                ContextCompat.getDrawable(
                    imageView.context,
                    R.drawable.ic_meeting_screen_share_default_avatar
                )
            )
        }
        AMSDKClientType.TYPE_MEETING_ROOM -> {
            imageView.setImageDrawable(
                ContextCompat.getDrawable(
                    imageView.context,
                    R.drawable.ic_meeting_room_default_avatar
                )
            )
        }
        else -> {
            imageView.setImageDrawable(
                ContextCompat.getDrawable(
                    imageView.context,
                    R.drawable.ic_meeting_user_default_avator
                )
            )
        }
    }
}

fun setClipboardText(context: Context?, clipboardText: CharSequence?) {
    // The label is always "text".
    setClipboardText(context, "text", clipboardText)
}

private fun setClipboardText(
    context: Context?,
    clipboardLabel: String?,
    clipboardText: CharSequence?
) {
    // A null context is ignored without copying anything.
    if (context == null) {
        return
    }
    val cm: ClipboardManager =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // A null or empty label is replaced by "text".
    val realClipLabel = if (TextUtils.isEmpty(clipboardLabel)) "text" else clipboardLabel
    val clipData: ClipData = ClipData.newPlainText(realClipLabel, clipboardText)
    cm.setPrimaryClip(clipData)
}

fun getWindowDisplayOrientation(): Int {
    val context = AliMeetingUIManager.appContext
    // Without an app context or window manager, the rotation is null and 0 is returned.
    val manager = context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    val rotation = manager?.defaultDisplay?.rotation
    return when (rotation) {
        Surface.ROTATION_0 -> 0
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }
}

fun getUnifyAppName(context: Context, joinConfig: AMUIMeetingJoinConfig?): String {
    val res = joinConfig?.appNameRes
    // A null config or a resource id of 0 selects the default app name.
    return if (res == null || res == 0) {
        context.getString(R.string.meeting_default_app_name)
    } else {
        context.getString(res)
    }
}

fun shouldMuteAllClient(): Boolean {
    val currentRTCMeetingSDKManager = AMUIManagerHolder.curManager
    val allClient = currentRTCMeetingSDKManager?.allClients
    allClient?.let {
        // An empty list or a missing manager gives false.
        if (it.isEmpty()) return false
        it.forEach { client ->
            if (!client.isPublisher && (client.clientType == AMSDKClientType.TYPE_USER || client.clientType == AMSDKClientType.TYPE_MEETING_ROOM)
                && client.isAudioOn
            )
                return true
        }
    }
    return false
}


/**
 * Cached display metrics written by initScreenSize and read by the getters.
 */
private var screenHeight: Int = 0

private var screenWith: Int = 0

private var screenMinPixels: Int = 0

private var screenMaxPixels: Int = 0

/**
 * Last measured navigation bar height, refreshed by getVirtualBarHeight.
 */
private var virtualBarHeight: Int = 0

/**
 * @param color         状态栏颜色值
 * @param alpha 透明值
 * @return 最终的状态栏颜色
 */
private fun calculateStatusColor(@ColorInt color: Int, alpha: Int): Int {
    // With alpha 0, the input colour, including its own alpha, is returned unchanged.
    if (alpha == 0) {
        return color
    }
    // Each RGB channel is scaled by 1 − alpha/255 and rounded half up. With alpha 112 the factor
    // is about 0.561, so red 200 becomes 112.
    val a = 1 - alpha / 255f
    var red = color shr 16 and 0xff
    var green = color shr 8 and 0xff
    var blue = color and 0xff
    red = (red * a + 0.5).toInt()
    green = (green * a + 0.5).toInt()
    blue = (blue * a + 0.5).toInt()
    // The result is always opaque, and the input's alpha byte is discarded.
    return 0xff shl 24 or (red shl 16) or (green shl 8) or blue
}

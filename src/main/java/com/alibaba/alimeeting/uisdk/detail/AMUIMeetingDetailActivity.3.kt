package com.alibaba.alimeeting.uisdk.detail

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIMeetingBaseActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUILeaveMeetingFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.AMUIChatEmojiShowHelper
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.IAMUIEmojiSelectListener
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIBeautifySwitcher
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMeetingVideoRenderController
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIRenderListAdapter
import com.alibaba.alimeeting.uisdk.utils.bindClientAvatar
import com.alibaba.alimeeting.uisdk.utils.dpToPx
import com.alibaba.alimeeting.uisdk.utils.getClientName
import com.alibaba.alimeeting.uisdk.utils.getUnifyAppName
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.render.AMSDKRendererEvents
import com.obravex.meeting.api.render.AMSDKScalingType
import com.obravex.meeting.api.render.AMSDKTextureRenderView
import com.obravex.permission.PermissonResult

class AMUIMeetingDetailActivity : AMUIMeetingBaseActivity(),
    IAMUIMeetingDetailView,
    IAMUIMeetingControlClickListener,
    AMUIRenderListAdapter.IAMUIRenderListClickListener, AMUILeaveMeetingFragment.IAMUILeaveMeetingListener, AMUIBeautifySwitcher.IAMUISwitchStateChangeListener, IAMUIEmojiSelectListener {

    private var mAudioCtrlBtn: View? = null
    private var mFSToolbar: View? = null
    private var mFSBottomCtrls: View? = null

    // full screen 的视频显示view
    private var mFSRenderView: AMSDKTextureRenderView? = null
    private var mFSSpeakerName: TextView? = null
    private var mFSSpeakerCtrl: ImageView? = null
    private var mFSCameraSwitchCtrl: View? = null

    // vns信号指示相关的View
    private var mFSSignalIndicator: ImageView? = null

    private var mFSQuitBtn: View? = null
    private var mFSEmojiCtrl: View? = null
    private var mFSChatCtrl: View? = null
    private var mFSHangupBtn: View? = null
    private var mFSCameraCtrl: View? = null
    private var mFsCameraCtrlTxt: TextView? = null
    private var mFSAudioCtrl: View? = null
    private var mFsAudioCtrlTxt: TextView? = null
    private var mFSAvatarContainer: View? = null
    private var mFSAvatarView: AMUIAvatarLayout? = null

    private lateinit var meetingDetailPresenter: AMUIMeetingDetailPresenter
    private var mFSMeetingTime: TextView? = null
    private var mFSMeetingTimeCenter: TextView? = null

    private var mBeautySwitcher: AMUIBeautifySwitcher? = null
    private var mRenderListAdapter: AMUIRenderListAdapter? = null
    private var mEmojiShowHelper: AMUIChatEmojiShowHelper? = null

    /**
     * FS模式下render view的渲染事件
     */
    private val mFSRenderEvents: AMSDKRendererEvents = FSRenderEvents(this)

    private var mFullScreenClient: AMSDKMeetingClient? = null
    /**
     * This value is sent as "orientation" in the full-screen trace event.
     */
    var mFullScreenMode = ""
    private var mFullScreenStartTimestamp: Long = 0
    /**
     * This stays true unless the user declines camera access in the permission dialog.
     */
    private var mHasCameraPermission = true

    /**
     * 当前全屏显示 runnable
     */
    private var mCurrentScheduleRunnable: FSToolsHideRunnable? = null

    private var mCameraCtrlBtn: ImageView? = null
    private var mWakeLock: PowerManager.WakeLock? = null

    /**
     * 主动收起工具栏的Runnable
     */
    private inner class FSToolsHideRunnable : Runnable {
        override fun run() {
            // Leaving full screen does not cancel a pending task, so this check turns a late run
            // into a no-op. It also skips the run when the toolbar is already hidden.
            if (findViewById<View>(R.id.singleFullScreenLayout).visibility == View.VISIBLE &&
                mFSToolbar!!.visibility == View.VISIBLE
            ) {
                hideFSToolbar()
                hideStatusBar()
            }
        }
    }

    /**
     * 初始化全屏模式下的View
     */
    private fun initFullScreenViews() {
        mFSToolbar = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.single_full_toolbar)
        mFSBottomCtrls = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.single_full_controls)
        mFSQuitBtn = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.quit_fs)
        mFSSignalIndicator = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.signal_indicator)
        mFSCameraCtrl = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.icActionCamera)
        mFsCameraCtrlTxt = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.txtActionCamera)
        mFSAudioCtrl = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.icActionAudio)
        mFsAudioCtrlTxt = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.txtActionAudio)
        mFSHangupBtn = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.icActionHangup)
        mFSCameraSwitchCtrl = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.statusCamera)
        mFSSpeakerCtrl = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.statusSpeaker)
        mFSEmojiCtrl = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.actionLayoutEmoji)
        mFSChatCtrl = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.actionLayoutChat)
        mFSSpeakerName = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.name_info)
        mFSMeetingTime = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.fullscreen_duration)
        mFSMeetingTimeCenter = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.meeting_duration_only)

        mBeautySwitcher = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.beautySwitcher)
        mBeautySwitcher?.setSwitchStateChangeListener(this)
        mFSAvatarContainer = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.user_avatar_container)
        mFSAvatarView = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.user_avatar)
        val avatarLayoutParams = mFSAvatarView?.layoutParams
        // The 80 dp size is applied only when the avatar sits in a FrameLayout. Otherwise the
        // layout's own size stays.
        if (avatarLayoutParams is FrameLayout.LayoutParams) {
            val avatarSize = dpToPx(this, 80)
            avatarLayoutParams.width = avatarSize
            avatarLayoutParams.height = avatarSize
            mFSAvatarView?.layoutParams = avatarLayoutParams
        }
    }

    /**
     * 退出全屏模式
     */
    private fun quitFullscreen() {
        val renderView = mFSRenderView
        // The view is taken out of the layout and off the client before it is released.
        renderView?.let {
            (findViewById<View>(R.id.singleFullScreenLayout) as ViewGroup).removeView(it)
            mFullScreenClient?.removeRenderView(it)
            it.release()
        }
        // Clearing the field stops initRenderView from releasing this view a second time.
        mFSRenderView = null
        setPortraitLayout()
        findViewById<View>(R.id.singleFullScreenLayout).visibility = View.GONE
        mEmojiShowHelper?.show()

        // HD video is turned off while mFullScreenClient is still set. It is cleared only
        // afterwards.
        mFullScreenClient?.run {
            // 退出FS时，取消高清视频
            AMUIManagerHolder.getCurManager()?.enableHDVideo(this, false)
        }
        mFullScreenClient = null
        mRenderListAdapter?.onClientFullScreen(null)
        // The duration is now minus the start time in ms: a start at 1000 and a quit at 61000
        // report "60000". The mode is sent as "orientation".
        AMUIPageTrace.onCustomEvent(getPageName(), "fullScreen",
            hashMapOf("duration" to (System.currentTimeMillis() - mFullScreenStartTimestamp).toString(), "orientation" to mFullScreenMode))
    }

    private fun initWakeLock() {
        // If the power service is missing, no wake lock is created and mWakeLock stays null.
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (pm != null) {
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AliCloudMeeting:meeting")
        }
    }

    private fun willShowFullScreenSession(client: AMSDKMeetingClient?) {
        // A null client changes nothing and schedules no hide task.
        if (client == null) {
            return
        }
        mFSSpeakerName?.text = client.getClientName()

        // audio
        updateAudioStatus(!mAudioCtrlBtn!!.isSelected)
        updateCameraStatus(mCameraCtrlBtn!!.isSelected)
        updateFullScreenNetIndicator(client)
        checkBeautifyConfig(client)

        // video
        if (client.isStreamReady && client.isVideoOn) {
            // A new render view is built on every call, so the client never reuses a released one.
            initRenderView()
            mFSRenderView?.run {
                client.addRenderView(this)
                mFSAvatarContainer!!.visibility = View.GONE
            }
        } else {
            mFSRenderView?.visibility = View.GONE
            mFSAvatarView?.let { client.bindClientAvatar(it) }
            mFSAvatarContainer?.visibility = View.VISIBLE
            setPortraitLayout()
        }
        startHideFSMenuTask()
    }

    /**
     * 更新VNS信号更新指示
     */
    private fun updateFullScreenNetIndicator(client: AMSDKMeetingClient?) {
        if (client == null) {
            return
        }
        // 必须不是publisher自己
        if (client.isOnline && !client.isPublisher) {
            mFSSignalIndicator!!.visibility = View.VISIBLE
            mFSSignalIndicator!!.setImageDrawable(ContextCompat.getDrawable(this, AMUIMeetingVideoRenderController.getSignalDrawableRes(
                client)))
        } else {
            mFSSignalIndicator!!.visibility = View.GONE
        }
    }

    /**
     * 开始执行待隐藏信息
     */
    private fun startHideFSMenuTask() {
        val runnable = FSToolsHideRunnable()
        // Only one hide task is pending at a time. Each call restarts the 5000 ms countdown from
        // now instead of keeping the earlier deadline.
        if (mCurrentScheduleRunnable != null) {
            // 如果已经有待执行隐藏任务则清除
            findViewById<View>(R.id.singleFullScreenLayout).removeCallbacks(mCurrentScheduleRunnable)
        }
        findViewById<View>(R.id.singleFullScreenLayout).postDelayed(runnable, 5000)
        mCurrentScheduleRunnable = runnable
    }

    private fun initRenderView() {
        // Any previous render view is detached and released first, so the layout never holds two
        // of them.
        if (mFSRenderView != null) {
            val parent = findViewById<View>(R.id.singleFullScreenLayout)
            if (parent is ViewGroup) {
                parent.removeView(mFSRenderView)
            }
            mFSRenderView!!.release()
            mFSRenderView = null
        }
        // A fresh id is needed because ConstraintSet addresses views by id. Pinning all four edges
        // to the parent makes the video fill the layout.
        val viewId = View.generateViewId()
        mFSRenderView = AMSDKTextureRenderView(this)
        mFSRenderView?.run {
            init(meetingDetailPresenter.getEglBase(), mFSRenderEvents)
            setMirror(false)
            setScalingType(AMSDKScalingType.SCALE_ASPECT_FIT)
            setId(viewId)

            val parent = this@AMUIMeetingDetailActivity.findViewById<View>(R.id.singleFullScreenLayout)
            (parent as? ConstraintLayout)?.run {
                // Index 0 puts the video beneath the toolbar and controls that are already in this
                // layout, so they draw on top of it.
                addView(mFSRenderView, 0)
                val constraintSet = ConstraintSet()
                constraintSet.clone(this)
                constraintSet.connect(viewId, ConstraintSet.LEFT,
                    ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                constraintSet.connect(viewId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                constraintSet.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                constraintSet.applyTo(this)
            }
        }
    }

    /**
     * 检查相关权限
     */
    private fun permissionCheck() {
        // This throws when there is no current join config. Video permission is asked for only if
        // that config enables video.
        val curJoinConfig = AMUIManagerHolder.getCurJoinConfig()!!
        meetingDetailPresenter.meetingPermissionCheck(curJoinConfig.enableVideo)
    }

    /**
     * 处理权限检查结果
     */
    private fun handlePermissionResult(
        grantedPerm: List<PermissonResult>,
        denyPerm: List<PermissonResult>
    ) {
        // An empty deny list means everything was granted, and setup goes on at once.
        if (denyPerm.isEmpty()) {
            initData()
            return
        }
        // Audio is checked before camera. When both are denied, only the audio dialog appears.
        if (isPermissionInList(Manifest.permission.RECORD_AUDIO, denyPerm)) {
            var unifyAppName = getUnifyAppName(this, AMUIManagerHolder.getCurJoinConfig())
            AMUIConfirmDialogFragment().setTitle(
                getString(R.string.meeting_permission_audio_not_allow_title, unifyAppName))
                .setMessage(getString(R.string.meeting_permission_audio_not_allow_tip))
                .setLeftBtnText(getString(R.string.meeting_audio_perm_cancel))
                .setRightBtnText(getString(R.string.meeting_enter_permission_setting))
                .setLeftClickListener(object : View.OnClickListener {
                    // Without audio the meeting is not entered, so cancelling closes the page.
                    override fun onClick(v: View?) {
                        finish()
                    }
                })
                .setRightClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Both dialogs close this page after opening settings. The user has to
                        // come back in once access is granted.
                        gotoPermSetting()
                        finish()
                    }
                })
                .safeShow(this@AMUIMeetingDetailActivity, "confirm_dialog")
        } else if (isPermissionInList(Manifest.permission.CAMERA, denyPerm)) {
            var unifyAppName = getUnifyAppName(this, AMUIManagerHolder.getCurJoinConfig())
            AMUIConfirmDialogFragment().setTitle(
                getString(R.string.meeting_permission_video_not_allow_title, unifyAppName))
                .setMessage(getString(R.string.meeting_permission_video_not_allow_tip))
                .setLeftBtnText(getString(R.string.meeting_video_perm_cancel))
                .setRightBtnText(getString(R.string.meeting_enter_permission_setting))
                .setLeftClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Without camera the user may go on. Cancelling records the denial and
                        // still runs initData.
                        mHasCameraPermission = false
                        initData()
                    }
                })
                .setRightClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        gotoPermSetting()
                        finish()
                    }
                })
                .safeShow(this@AMUIMeetingDetailActivity, "confirm_dialog")
        }
    }

    private fun gotoPermSetting() {
        // The "package:" URI opens this app's own details page in system settings.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.packageName))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // NEW_TASK starts the settings page in its own task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun isPermissionInList(
        target: String?,
        denyPerm: List<PermissonResult>?
    ): Boolean {
        // Returns false for an empty name or an empty or null list. Names are compared ignoring
        // case.
        if (TextUtils.isEmpty(target) || denyPerm.isNullOrEmpty()) {
            return false
        }
        for (perm in denyPerm) {
            if (target.equals(perm.permissionName, true)) {
                return true
            }
        }
        return false
    }

    /**
     * 远端用户列表变化
     */
    override fun onClientListChange(list: List<AMSDKMeetingClient>,
                                    event: AMSDKClientListEvent, onlineCount: Int, offlineCount: Int) {
        // INIT and ADD share one handler. The flag is true only for INIT. Every other event is
        // ignored.
        when (event) {
            AMSDKClientListEvent.EVENT_ADD -> {
                onInitOrAddUserList(list, event == AMSDKClientListEvent.EVENT_INIT)
            }
            AMSDKClientListEvent.EVENT_INIT -> {
                onInitOrAddUserList(list, event == AMSDKClientListEvent.EVENT_INIT)
            }
            AMSDKClientListEvent.EVENT_REMOVE -> {
                onUserListRemoved(list)
            }
            else -> {
            }
        }
    }

}

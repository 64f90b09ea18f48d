package com.alibaba.alimeeting.uisdk.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.alibaba.alimeeting.uisdk.AMUIMeetingJoinConfig
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIAlertDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseBottomSheetFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIMeetingBaseActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUILeaveMeetingFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatMsgManager
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIMeetingChatActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.emcee.AMUIDefaultUnMuteEventReceiver
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.AMUIChatEmojiShowHelper
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.AMUIMeetingEmojiSelectFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.IAMUIEmojiSelectListener
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIFloatingWindowManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIClientPermissionApplyManager
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingActionHelper
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingUtils
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIBeautifySwitcher
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMeetingTipsView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPageRecyclerView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPagerGridLayoutManager
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIRenderListAdapter
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIUIIndicator
import com.alibaba.alimeeting.uisdk.event.AMUILeaveConferenceEvent
import com.alibaba.alimeeting.uisdk.event.AMUIQuitMeetingEvent
import com.alibaba.alimeeting.uisdk.utils.loadMeetingChat
import com.alibaba.alimeeting.uisdk.utils.setFullScreen
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.render.AMSDKRendererEvents
import com.obravex.meeting.api.render.AMSDKTextureRenderView

class AMUIMeetingDetailActivity : AMUIMeetingBaseActivity(), IAMUIMeetingDetailView,
    IAMUIMeetingControlClickListener, AMUIRenderListAdapter.IAMUIRenderListClickListener,
    AMUILeaveMeetingFragment.IAMUILeaveMeetingListener, AMUIBeautifySwitcher.IAMUISwitchStateChangeListener,
    IAMUIEmojiSelectListener {

    private var mWakeLock: PowerManager.WakeLock? = null
    private lateinit var meetingDetailPresenter: AMUIMeetingDetailPresenter
    private var mRenderListAdapter: AMUIRenderListAdapter? = null
    private var mVideoRenderGrid: AMUIPageRecyclerView? = null
    private var mMeetingToolbar: View? = null
    private var mOngoingHangupBtn: View? = null
    private lateinit var mMeetingTopTipView: AMUIMeetingTipsView
    private var mMainSpeakerLy: ConstraintLayout? = null
    private var mMainSpeakerTxt: TextView? = null
    private var mMeetingBotomCtrls: View? = null
    private var mAudioCtrlBtn: View? = null
    private var mCameraCtrlBtn: ImageView? = null
    private var mAudioCtrlTxt: TextView? = null
    private var mCameraCtrlTxt: TextView? = null
    private var btnActionMore: View? = null
    private var btnFloatingWindow: View? = null
    private var mCameraSwitchBtn: View? = null
    private var mSpeakerCtrlBtn: ImageView? = null
    private var actionLayoutChat: View? = null
    private var btnMemberListEntry: View? = null
    private var mFSToolbar: View? = null
    private var mFSQuitBtn: View? = null
    private var mMemberCount: TextView? = null
    private var mFSMeetingTime: TextView? = null
    private var mFSMeetingTimeCenter: TextView? = null
    private var mFSSignalIndicator: ImageView? = null
    private var mFSBottomCtrls: View? = null
    private var mFSAudioCtrl: View? = null
    private var mFSCameraCtrl: View? = null
    private var mFSCameraSwitchCtrl: View? = null
    private var mFSChatCtrl: View? = null
    private var mFSEmojiCtrl: View? = null
    private var mFSHangupBtn: View? = null
    private var mFSSpeakerCtrl: ImageView? = null
    private var mFsAudioCtrlTxt: TextView? = null
    private var mFsCameraCtrlTxt: TextView? = null
    private var mFSAvatarContainer: View? = null
    private var mFSRenderView: AMSDKTextureRenderView? = null
    private var mFSAvatarView: AMUIAvatarLayout? = null
    private var mFSSpeakerName: TextView? = null
    private var mPageIndicator: AMUIUIIndicator? = null
    private var mFullScreenMode: String = ""
    private var mBeautySwitcher: AMUIBeautifySwitcher? = null
    private var txtMeetingInfo: TextView? = null
    private var txtMeetingDuration: TextView? = null
    private var mFullScreenClient: AMSDKMeetingClient? = null
    private var mMainSpeaker: AMSDKMeetingClient? = null
    private var mRcntPrgDlgShowing = false
    private var mHasCameraPermission: Boolean = true
    private var mScreenWidth: Int = 0
    private var mPstnDialog: AMUIConfirmDialogFragment? = null
    private var mWhistlingNoiseDialog: AMUIConfirmDialogFragment? = null
    private var mEmojiShowHelper: AMUIChatEmojiShowHelper? = null
    private var mCurrentScheduleRunnable: FSToolsHideRunnable? = null
    private var needMackCoHostAlert: AMUIAlertDialogFragment? = null
    private var mShowRatePage = false
    private var mFullScreenStartTimestamp: Long = 0
    private var showingBottomSheet: AMUIBaseBottomSheetFragment? = null
    private var mMeetingJoinTimestamp: Long = 0
    private var mUnmuteRequestEventReceiver: AMUIDefaultUnMuteEventReceiver? = null
    private var mMeetingQuitReceiver: Observer<AMUIQuitMeetingEvent>? = null
    private var mIsInMeetingChat = false
    private var isLeaveFragmentShowing = false
    private var isMeetingFinishing = false
    private var meetingActionHelper = AMUIMeetingActionHelper(this, getPageName())
    private val mSpeakerTriggerListener = View.OnClickListener {
        // This reads the current speaker state and sets the opposite. The trace records the new
        // value.
        val isSpeakerOn = meetingDetailPresenter.isSpeakerOn(this)
        meetingDetailPresenter.enableSpeaker(this, !isSpeakerOn)
        AMUIPageTrace.onPageEvent(getPageName(), "tapSpeaker", "isOn", "${!isSpeakerOn}")
    }

    private val mVideoTriggerListener = View.OnClickListener {
        // The selected state of the camera button stands for "video currently on". The helper gets
        // the current state and decides the toggle.
        val isCurrentVideoOn = mCameraCtrlBtn!!.isSelected
        meetingActionHelper.onVideoAction(isCurrentVideoOn)
    }

    private val mAudioTriggerListener: View.OnClickListener = View.OnClickListener {
        // A missing audio button is treated as audio off.
        val isCurrentAudioOn = mAudioCtrlBtn?.isSelected ?: false
        meetingActionHelper.onAudioAction(isCurrentAudioOn)
    }

    private val mCameraSwitchListener = View.OnClickListener {
        meetingDetailPresenter.switchCamera(this)
        AMUIPageTrace.onPageEvent(getPageName(), "tapSwitchCamera")
    }

    private val mHangupClickListener = View.OnClickListener {
        AMUIPageTrace.onPageEvent(getPageName(), "tapLeaveMeeting")
        showLeaveFragment()
    }

    private val mEmojiClickListener = View.OnClickListener {
        val fragment = AMUIMeetingEmojiSelectFragment(this).setEmojiSelectListener(this)
        fragment.safeShow(this, "emoji_dialog")
        // A reference to the emoji sheet is kept as the currently showing bottom sheet.
        showingBottomSheet = fragment
        AMUIPageTrace.onPageEvent(getPageName(), "tapMeetingEmoj")
    }

    private val mChatClickListener = View.OnClickListener { v ->
        val presenter = meetingDetailPresenter
        // Taps are ignored until the meeting is joined, so chat never opens without a meeting
        // detail.
        if (!presenter.isMeetingJoined()) {
            return@OnClickListener
        }
        // The new-message flag is cleared first, so the badge refresh below shows no unread
        // marker.
        AMUIChatMsgManager.clearNewMessageFlag()
        // A false result means loadMeetingChat did not open chat itself. In that case the built-in
        // chat activity is started. A true result only records that chat is open.
        if (!loadMeetingChat(v, this, presenter.hasMeetingChatPermission(), presenter.getMeetingDetail())) {
            checkChatMsgState(AMUIChatMsgManager.hasNewMessage)
            startActivity(Intent(this, AMUIMeetingChatActivity::class.java))
            AMUIPageTrace.onPageEvent(getPageName(), "tapMeetingChat")
        } else {
            mIsInMeetingChat = true
        }
    }

    private val mFSRenderEvents: AMSDKRendererEvents = object : AMSDKRendererEvents {
        override fun onFirstFrameRendered() {
        }

        override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        }
    }

    private val mPageListener: AMUIPagerGridLayoutManager.IAMUIPageListener =
        object : AMUIPagerGridLayoutManager.IAMUIPageListener {
            override fun onPageSelect(pageIndex: Int) {
                // The adapter and the indicator are given the same page index so that the visible
                // page and the dot stay in step.
                mRenderListAdapter!!.setCurrentVisiblePageIndex(pageIndex)
                mPageIndicator!!.setSelection(pageIndex)
            }

            override fun onPageSizeChanged(pageSize: Int) {
            }
        }

    private val mLeaveConfEventReceiver = Observer<AMUILeaveConferenceEvent> {
        // A leave-conference event closes this page.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These flags let the meeting page show over the lock screen and turn the screen on when
        // it opens.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        setContentView(R.layout.layout_meeting_detail)

        // launchJoinConfig is a static that only launchMeeting sets. If it is null here, the page
        // was started some other way or the static was lost. The page then shows a toast and
        // finishes before any presenter or view is set up.
        val config = launchJoinConfig
        if (config == null) {
            showMeetingToast(this@AMUIMeetingDetailActivity, R.string.meeting_tips_detail_failed)
            finish()
            return
        } else {
            // The floating window is hidden only once a valid config is confirmed.
            AMUIFloatingWindowManager.hideFloating()
        }
        AMUIMeetingUtils.updateLand(resources)
        // The presenter comes from createOrUpdatePresenter rather than a constructor, and this
        // page attaches to it as its view.
        meetingDetailPresenter = AMUIMeetingDetailPresenter.createOrUpdatePresenter(config)
        meetingDetailPresenter.attachView(this@AMUIMeetingDetailActivity)
        // The tips view must exist before initView, because initTipsView adds it to its container
        // and it is a lateinit.
        mMeetingTopTipView = AMUIMeetingTipsView(this@AMUIMeetingDetailActivity)
        initView()
        findViewById<View>(R.id.meetingInitialLayout).keepScreenOn = true
        initViewClickListeners()
        permissionCheck()
        registerLeftEventListener()
        /**
         * 保持屏幕常亮，但是页面显示的时候才生效
         */
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        initWakeLock()
    }

    private fun initView() {
        setFullScreen(this)
        initInitialViews()
        initOngoingViews()
        initFullScreenViews()
        initTipsView()
        checkChatMsgState(AMUIChatMsgManager.hasNewMessage)
        adjustStatusHeight()
        // The screen width is read once, in pixels, from the default display.
        mScreenWidth = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).run {
            val metrics = DisplayMetrics().apply {
                defaultDisplay.getMetrics(this)
            }
            metrics.widthPixels
        }
    }

    private fun initTipsView() {
        val param = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        findViewById<LinearLayout>(R.id.meetingTipsContainer).run {
            addView(mMeetingTopTipView, param)
            visibility = View.VISIBLE
        }
        // The container is made visible, but the tip view stays hidden until a tip needs showing.
        mMeetingTopTipView.visibility = View.GONE
    }

    /**
     * Hides the full-screen toolbar and the status bar if both are still showing.
     */
    private inner class FSToolsHideRunnable : Runnable {
        /**
         * This does nothing unless both the full-screen layout and its toolbar are still visible.
         * A run that fires after the user left full screen or already hid the toolbar has no
         * effect.
         */
        override fun run() {
            val info = findViewById<View>(R.id.singleFullScreenLayout)
            if (info.visibility == View.VISIBLE && mFSToolbar!!.visibility == View.VISIBLE) {
                hideFSToolbar()
                hideStatusBar()
            }
        }
    }

    companion object {
        private const val TAG = "AMUIMeetingDetailPage"
        /**
         * Only one pending config is held. A second launchMeeting call overwrites it before the
         * activity reads it, so the last caller's config is the one used.
         */
        private var launchJoinConfig: AMUIMeetingJoinConfig? = null

        fun launchMeeting(context: Context, config: AMUIMeetingJoinConfig) {
            // Any failure here is only printed, so the caller gets no signal. launchJoinConfig may
            // already have been assigned.
            try {
                launchJoinConfig = config
                // The permission apply manager is initialized again on every launch, before the
                // activity starts.
                AMUIClientPermissionApplyManager.initManager()
                Intent(context, AMUIMeetingDetailActivity::class.java).run {
                    // startActivity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                    // Activities launch into their own task without it.
                    if (context !is Activity) {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(this)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}

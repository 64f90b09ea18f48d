/*
 * Runs the in-meeting screen. The companion's launchMeeting stores the join config in a static
 * field, and onCreate reads it, creates and attaches the presenter, and builds three view layers:
 * the loading layout, the ongoing grid layout and the single-client full-screen layout. A
 * permission check then calls back into onPermissionCheckResult, and only a clean result leads to
 * initData and joinMeeting. From there the presenter drives the page through the view callbacks,
 * which update the render list adapter, the mirrored ongoing and full-screen buttons, the top tip
 * and the full-screen render view. onDestroy removes the event-bus observers and leaves the
 * meeting unless the floating window is still showing.
 */
package com.alibaba.alimeeting.uisdk.detail

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.alimeeting.uisdk.AMUIMeetingJoinConfig
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIAlertDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseBottomSheetFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIMeetingBaseActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUILeaveMeetingFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUIMeetingMoreActionFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatMessageAlertWindow
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatMessageWrapper
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatMsgManager
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatType
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIMeetingChatActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.emcee.AMUIDefaultUnMuteEventReceiver
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.AMUIChatEmojiShowHelper
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.AMUIMeetingEmojiSelectFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.IAMUIEmojiSelectListener
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIFloatingWindowManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIClientPermissionApplyManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.HostGrantedPopUpWindow
import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIMeetingMemberListActivity
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIAnimateUtils
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingActionHelper
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingConfigHelper
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingUtils
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIBeautifySwitcher
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMeetingEntryTextView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMeetingTipsView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMeetingVideoRenderController
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPageRecyclerView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPagerGridLayoutManager
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPagerGridSnapHelper
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIRenderListAdapter
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIUIIndicator
import com.alibaba.alimeeting.uisdk.event.AMUIEventBus
import com.alibaba.alimeeting.uisdk.event.AMUILeaveConferenceEvent
import com.alibaba.alimeeting.uisdk.event.AMUIQuitMeetingEvent
import com.alibaba.alimeeting.uisdk.utils.AMUINetworkUtils
import com.alibaba.alimeeting.uisdk.utils.AMUISDKAppStateMonitor
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.AMUISchedulerUtils
import com.alibaba.alimeeting.uisdk.utils.bindClientAvatar
import com.alibaba.alimeeting.uisdk.utils.dpToPx
import com.alibaba.alimeeting.uisdk.utils.getClientName
import com.alibaba.alimeeting.uisdk.utils.getScreenWith
import com.alibaba.alimeeting.uisdk.utils.getUnifyAppName
import com.alibaba.alimeeting.uisdk.utils.loadMeetingChat
import com.alibaba.alimeeting.uisdk.utils.setFullScreen
import com.alibaba.alimeeting.uisdk.utils.showMeetingDetail
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.AMSDKNetworkStatus
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.api.render.AMSDKRendererEvents
import com.obravex.meeting.api.render.AMSDKScalingType
import com.obravex.meeting.api.render.AMSDKTextureRenderView
import com.obravex.permission.PermissonResult
import java.util.HashMap

/**
 * One object receives every callback the page needs: presenter view callbacks, bottom-sheet action
 * clicks, grid tile clicks, the leave sheet, the beauty switcher and emoji selection. It registers
 * itself as the listener in initRecyclerView, initFullScreenViews, showLeaveFragment and the click
 * handlers.
 */
class AMUIMeetingDetailActivity : AMUIMeetingBaseActivity(), IAMUIMeetingDetailView,
    IAMUIMeetingControlClickListener, AMUIRenderListAdapter.IAMUIRenderListClickListener,
    AMUILeaveMeetingFragment.IAMUILeaveMeetingListener, AMUIBeautifySwitcher.IAMUISwitchStateChangeListener,
    IAMUIEmojiSelectListener {

    /**
     * Created in initWakeLock, acquired in onResume and released in onDestroy; it stays null when
     * the power service cannot be obtained.
     */
    private var mWakeLock: PowerManager.WakeLock? = null
    // Presenter
    private lateinit var meetingDetailPresenter: AMUIMeetingDetailPresenter
    /**
     * Stays null until initData calls initRecyclerView after the permission check passes. Many
     * callbacks below use it with !!, so they rely on the join having started through initData.
     */
    private var mRenderListAdapter: AMUIRenderListAdapter? = null
    /**
     * Horizontally paged grid of video tiles inside the ongoing layout; its height is rewritten by
     * initRecyclerView and adjustViewLayoutParams.
     */
    private var mVideoRenderGrid: AMUIPageRecyclerView? = null
    private var mMeetingToolbar: View? = null
    private var mOngoingHangupBtn: View? = null
    // 以下是UI相关成员变量-------------------------
    // 单一顶部状态条
    private lateinit var mMeetingTopTipView: AMUIMeetingTipsView
    // main speaker
    private var mMainSpeakerLy: ConstraintLayout? = null
    private var mMainSpeakerTxt: TextView? = null
    private var mMeetingBotomCtrls: View? = null
    // left bottom
    private var mAudioCtrlBtn: View? = null
    /**
     * The isSelected flags of the ongoing camera button and the ongoing audio button hold the
     * page's view of its own state. Selected means camera on or microphone unmuted, and both the
     * click listeners and willShowFullScreenSession read these flags back.
     */
    private var mCameraCtrlBtn: ImageView? = null
    private var mAudioCtrlTxt: TextView? = null
    private var mCameraCtrlTxt: TextView? = null
    // Toolbar
    private var btnActionMore: View? = null
    private var btnFloatingWindow: View? = null
    // right bottom
    private var mCameraSwitchBtn: View? = null
    // speaker status btn
    private var mSpeakerCtrlBtn: ImageView? = null
    private var actionLayoutChat: View? = null
    // meeting ongoing layout
    private var btnMemberListEntry: View? = null
    private var mFSToolbar: View? = null
    private var mFSQuitBtn: View? = null
    private var mMemberCount: TextView? = null
    private var mFSMeetingTime: TextView? = null
    private var mFSMeetingTimeCenter: TextView? = null
    // vns信号指示相关的View
    private var mFSSignalIndicator: ImageView? = null
    private var mFSBottomCtrls: View? = null
    // full screen controls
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
    // full screen 的视频显示view
    private var mFSRenderView: AMSDKTextureRenderView? = null
    private var mFSAvatarView: AMUIAvatarLayout? = null
    private var mFSSpeakerName: TextView? = null
    private var mPageIndicator: AMUIUIIndicator? = null
    /**
     * Sent as the "orientation" value of the fullScreen trace event in quitFullscreen.
     */
    var mFullScreenMode = ""
    private var mBeautySwitcher: AMUIBeautifySwitcher? = null
    // Toolbar
    private var txtMeetingInfo: TextView? = null
    // Toolbar timer
    private var txtMeetingDuration: TextView? = null
    /**
     * The client shown in the full-screen layer. makeClientFullScreen sets it and quitFullscreen
     * clears it, and syncFullScreenViews compares incoming status events against its uuid.
     */
    private var mFullScreenClient: AMSDKMeetingClient? = null
    /**
     * Last client reported by STATUS_MAIN_SPEAKER. It serves the floating window, the network tips
     * and the main-speaker label; when that client goes offline only the label is hidden and the
     * field keeps its value.
     */
    private var mMainSpeaker: AMSDKMeetingClient? = null
    /**
     * Keeps STATUS_REJOINING from opening a second reconnect progress dialog; STATUS_JOINED resets
     * it.
     */
    private var mReconnectingDialogShowing = false
    /**
     * Starts true and becomes false only when the user keeps going after denying the camera, so
     * populateViewContent then sets the page up as voice-only.
     */
    private var mHasCameraPermission: Boolean = true
    /**
     * Window width in pixels, measured once in initView and used by the portrait grid height
     * calculation in adjustViewLayoutParams.
     */
    private var mScreenWidth: Int = 0
    // PSTN入会失败提示弹窗
    private var mPstnDialog: AMUIConfirmDialogFragment? = null
    /**
     * Non-null while the whistling-noise prompt is up, so repeated callbacks do not stack dialogs.
     * Each button and cancel clear it.
     */
    private var mWhistlingNoiseDialog: AMUIConfirmDialogFragment? = null
    /**
     * Shows floating emoji messages in the emojiMessageList recycler. It is hidden or shown
     * together with the full-screen layer and released in onDestroy.
     */
    private var mEmojiShowHelper: AMUIChatEmojiShowHelper? = null
    /**
     * 当前全屏显示 runnable
     */
    private var mCurrentScheduleRunnable: FSToolsHideRunnable? = null
    /**
     * Non-null while the "make a co-host before leaving" alert is showing; its button clears it so
     * a later leave attempt can show it again.
     */
    private var needMackCoHostAlert: AMUIAlertDialogFragment? = null
    /**
     * Latches to true the first time adjustViewLayoutParams sees more than one online member;
     * nothing here sets it back.
     */
    private var mShowRatePage = false
    /**
     * Set when a client goes full screen; quitFullscreen subtracts it to report how long full
     * screen lasted.
     */
    private var mFullScreenStartTimestamp: Long = 0
    /**
     * Last bottom sheet opened (the emoji picker or the more-actions sheet), kept so a rotation
     * can dismiss it.
     */
    private var showingBottomSheet: AMUIBaseBottomSheetFragment? = null
    // 入会时间戳
    private var mMeetingJoinTimestamp: Long = 0
    /**
     * Registered with observeForever once per activity in onMeetingJoined. Forever observers are
     * not tied to a lifecycle, so onDestroy must release and remove it by hand.
     */
    private var mUnmuteRequestEventReceiver: AMUIDefaultUnMuteEventReceiver? = null
    private var mMeetingQuitReceiver: Observer<AMUIQuitMeetingEvent>? = null
    /**
     * True after the chat button opened chat, and reset in the next onResume. While it is true,
     * incoming text messages do not pop the alert window.
     */
    private var mIsInMeetingChat = false
    /**
     * Created on the first chat alert and reused, so later messages update the same popup.
     */
    private var mChatAlertWindow: AMUIChatMessageAlertWindow? = null
    /**
     * Set by showLeaveFragment and cleared only by the onLeaveFragmentDismiss callback, so the
     * leave sheet cannot be opened twice.
     */
    private var isLeaveFragmentShowing = false
    // 正在收尾状态
    private var isMeetingFinishing = false
    /**
     * Built during construction and given this page's name; getPageName returns a constant, so
     * calling it this early is fine.
     */
    private var meetingActionHelper = AMUIMeetingActionHelper(this, getPageName())
    /**
     * Reads the current speaker state from the presenter, asks for the opposite and traces the new
     * value. The ongoing and full-screen speaker buttons share this listener.
     */
    private val mSpeakerTriggerListener = View.OnClickListener {
        val isSpeakerOn = meetingDetailPresenter.isSpeakerOn(this)
        meetingDetailPresenter.enableSpeaker(this, !isSpeakerOn)
        AMUIPageTrace.onPageEvent(getPageName(), "tapSpeaker", "isOn", "${!isSpeakerOn}")
    }

    /**
     * Both the ongoing and the full-screen camera buttons use this listener, and both pass the
     * ongoing button's selected state as the current camera state. That is why updateCameraStatus
     * always keeps the two buttons in step.
     */
    private val mVideoTriggerListener = View.OnClickListener {
        val isCurrentVideoOn = mCameraCtrlBtn!!.isSelected
        meetingActionHelper.onVideoAction(isCurrentVideoOn)
    }

    /**
     * Treats a missing audio button as "currently off".
     */
    private val mAudioTriggerListener: View.OnClickListener = View.OnClickListener {
        val isCurrentAudioOn = mAudioCtrlBtn?.isSelected ?: false
        meetingActionHelper.onAudioAction(isCurrentAudioOn)
    }

    private val mCameraSwitchListener = View.OnClickListener {
        meetingDetailPresenter.switchCamera(this)
        AMUIPageTrace.onPageEvent(getPageName(), "tapSwitchCamera")
    }

    /**
     * Hang-up does not leave right away; it opens the leave sheet, whose listener callbacks decide
     * between leaving and ending the meeting.
     */
    private val mHangupClickListener = View.OnClickListener {
        AMUIPageTrace.onPageEvent(getPageName(), "tapLeaveMeeting")
        showLeaveFragment()
    }

    /**
     * The picker is remembered as the showing bottom sheet so that a rotation dismisses it; the
     * selected emoji returns through onEmojiSelected.
     */
    private val mEmojiClickListener = View.OnClickListener {
        val fragment = AMUIMeetingEmojiSelectFragment().setEmojiSelectListener(this)
        fragment.safeShow(this, "emoji_dialog")
        showingBottomSheet = fragment
        AMUIPageTrace.onPageEvent(getPageName(), "tapMeetingEmoj")
    }

    private val mChatClickListener = View.OnClickListener { v ->
        val presenter = meetingDetailPresenter
        // Taps before the join completes are ignored, so chat cannot open without a meeting.
        if (!presenter.isMeetingJoined()) {
            return@OnClickListener
        }
        // The unread flag is cleared before either chat path opens, so the unread icon resets no
        // matter who handles chat.
        AMUIChatMsgManager.clearNewMessageFlag()
        // A false result means loadMeetingChat did not open chat itself. In that case the built-in
        // chat activity is started. Either way the page records that chat is open.
        if (!loadMeetingChat(v, this, presenter.hasMeetingChatPermission(), presenter.meetingDetail)) {
            // Runs right after the flag was cleared, which returns both chat icons to the plain
            // drawable.
            checkChatMsgState(AMUIChatMsgManager.hasNewMessage)
            startActivity(Intent(this, AMUIMeetingChatActivity::class.java))
            AMUIPageTrace.onPageEvent(getPageName(), "tapMeetingChat")
        }
        // Set even when loadMeetingChat handled the tap itself; onResume clears it when the page
        // comes back to the foreground.
        mIsInMeetingChat = true
    }

    /**
     * FS模式下render view的渲染事件
     */
    private val mFSRenderEvents: AMSDKRendererEvents = FrameRenderEvents(this)

    /**
     * Keeps the adapter's visible page and the page indicator in step whenever the pager settles
     * on a page.
     */
    private val mPageListener: AMUIPagerGridLayoutManager.IAMUIPageListener =
        object : AMUIPagerGridLayoutManager.IAMUIPageListener {
            // Uses both adapter and indicator with !!; pages only change once initRecyclerView has
            // created the adapter.
            override fun onPageSelect(pageIndex: Int) {
                mRenderListAdapter!!.setCurrentVisiblePageIndex(pageIndex)
                mPageIndicator!!.setSelection(pageIndex)
            }

            override fun onPageSizeChanged(pageSize: Int) {
            }
        }

    /**
     * Any leave-conference event closes the page. It is registered in registerLeftEventListener
     * and removed in onDestroy.
     */
    private val mLeaveConfEventReceiver = Observer<AMUILeaveConferenceEvent> {
        finish()
    }

    /**
     * The order here matters: the presenter must exist before initView, because initInitialViews
     * reads its meeting detail and the lateinit field would throw if read earlier. Permission
     * checking comes last, because joining starts only from its result.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on and lets the page turn the screen on and appear over the lock
        // screen, so the meeting can show without unlocking.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        setContentView(R.layout.layout_meeting_detail)

        // Null when the activity was not started through launchMeeting in this process, for
        // example after the system recreated it. The page then shows a failure toast and closes.
        val config = launchJoinConfig
        if (config == null) {
            showMeetingToast(this@AMUIMeetingDetailActivity, R.string.meeting_tips_detail_failed)
            finish()
            return
        } else {
            // The full page takes over from any floating meeting window.
            AMUIFloatingWindowManager.hideFloating()
        }
        AMUIMeetingUtils.updateLand(resources)
        // The presenter is built from the join config and attached before any view code asks it
        // for data.
        meetingDetailPresenter = AMUIMeetingDetailPresenter.createOrUpdatePresenter(config)
        meetingDetailPresenter.attachView(this@AMUIMeetingDetailActivity)
        // Created before initView because initTipsView adds it to the tips container.
        mMeetingTopTipView = AMUIMeetingTipsView(this@AMUIMeetingDetailActivity)
        initView()
        findViewById<View>(R.id.meetingInitialLayout).keepScreenOn = true
        initViewClickListeners()
        // The result comes back asynchronously through onPermissionCheckResult, which decides
        // whether initData runs.
        permissionCheck()
        registerLeftEventListener()
        /**
         * 保持屏幕常亮，但是页面显示的时候才生效
         */
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Only creates the lock; the first acquire happens in onResume.
        initWakeLock()
    }

    /**
     * The ongoing and full-screen views must be looked up before checkChatMsgState, which tints
     * both chat icons, and before adjustStatusHeight, which uses both toolbars with !!.
     */
    private fun initView() {
        setFullScreen(this)
        initInitialViews()
        initOngoingViews()
        initFullScreenViews()
        initTipsView()
        checkChatMsgState(AMUIChatMsgManager.hasNewMessage)
        adjustStatusHeight()
        // Window width from the default display's metrics; for example a 1080 px wide phone stores
        // 1080.
        mScreenWidth = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).run {
            val metrics = DisplayMetrics().apply {
                defaultDisplay.getMetrics(this)
            }
            metrics.widthPixels
        }
    }

    /**
     * The container is made visible here, but the tip view inside it starts GONE, so nothing shows
     * until a tip is set.
     */
    private fun initTipsView() {
        val param = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        findViewById<LinearLayout>(R.id.meetingTipsContainer).run {
            addView(mMeetingTopTipView, param)
            visibility = View.VISIBLE
        }
        mMeetingTopTipView.visibility = View.GONE
    }

    /**
     * The ongoing and full-screen chat buttons each hold a child with id icActionChat. Both switch
     * together between the unread-note drawable and the plain one.
     */
    private fun checkChatMsgState(newMsg: Boolean) {
        AMUISDKLogger.d(this, TAG, "checkChatMsgState $newMsg")
        if (newMsg) {
            actionLayoutChat?.findViewById<View>(R.id.icActionChat)?.setBackgroundResource(R.drawable.ic_meeting_action_chat_note)
            mFSChatCtrl?.findViewById<View>(R.id.icActionChat)?.setBackgroundResource(R.drawable.ic_meeting_action_chat_note)
        } else {
            actionLayoutChat?.findViewById<View>(R.id.icActionChat)?.setBackgroundResource(R.drawable.ic_meeting_action_chat)
            mFSChatCtrl?.findViewById<View>(R.id.icActionChat)?.setBackgroundResource(R.drawable.ic_meeting_action_chat)
        }
    }

    /**
     * Starts the loading animation, shows the meeting subject and wires the hang-up button of the
     * loading layout.
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun initInitialViews() {
        // loading animation
        val initialView = findViewById<View>(R.id.meetingInitialLayout).findViewById<ImageView>(R.id.initialLoadingAnimation)
        val loadingAnimation = ContextCompat.getDrawable(this, R.drawable.bg_meeting_video_loading) as? AnimationDrawable
        // setBackground exists from API 16; older devices fall back to the deprecated
        // setBackgroundDrawable. If the drawable is not an AnimationDrawable, the safe cast gives
        // null and the background is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            initialView.background = loadingAnimation
        } else {
            initialView.setBackgroundDrawable(loadingAnimation)
        }
        // Starts the animation only if it is not already running.
        if (loadingAnimation != null && !loadingAnimation.isRunning) {
            loadingAnimation.start()
        }

        val meetingDetail = meetingDetailPresenter.meetingDetail
        // The title is left as laid out when the presenter has no meeting detail yet.
        if (meetingDetail != null) {
            findViewById<View>(R.id.meetingInitialLayout).findViewById<TextView>(R.id.initialMeetingTitle).text = meetingDetail.subject
        }
        // hangup meeting
        findViewById<View>(R.id.meetingInitialLayout).findViewById<ImageView>(R.id.initialHangUp).setOnClickListener{
            // On the loading screen hang-up skips the leave sheet: it hangs up through the
            // presenter and closes the page at once.
            meetingDetailPresenter.hangup()
            finish()
        }
    }

    /**
     * Looks up every ongoing-layout control, then hides the layout until checkMeetingJoinedUI
     * reveals it.
     */
    private fun initOngoingViews() {
        btnMemberListEntry = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.btnMemberListEntry)

        btnFloatingWindow = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.imgFloatingWindow)

        btnActionMore = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.btnActionMore)

        txtMeetingInfo = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.txtMeetingInfo)
        txtMeetingDuration = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.txtMeetingDuration)

        actionLayoutChat = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.actionLayoutChat)

        mVideoRenderGrid = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.video_grid)

        // left side
        mAudioCtrlBtn = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.icActionAudio)
        mAudioCtrlTxt = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.txtActionAudio)
        mCameraCtrlBtn = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.icActionCamera)
        mCameraCtrlTxt = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.txtActionCamera)
        // center
        mOngoingHangupBtn = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.icActionHangup)
        // right side
        mSpeakerCtrlBtn = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.statusSpeaker)

        mCameraSwitchBtn = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.statusCamera)
        mMeetingToolbar = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.ongoing_toolbar)
        mMeetingBotomCtrls = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.ongoing_controls)
        mPageIndicator = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.page_indicator)

        mMemberCount = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.txtOnlineCount)

        mMainSpeakerLy = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.main_speaker_layout)
        mMainSpeakerTxt = findViewById<View>(R.id.meetingOngoingLayout)?.findViewById(R.id.main_speaker_txt)

        // The main-speaker label starts hidden; showMainSpeaker reveals it once there is more than
        // one tile.
        mMainSpeakerLy?.visibility = View.GONE
        val screenWidth = resources.displayMetrics.widthPixels
        // Caps the label width at the screen width minus 48 dp. For example, if dpToPx returns 144
        // px on a 1080 px wide screen, the label is at most 936 px wide.
        val fixedWidth = screenWidth - dpToPx(this, 48)
        mMainSpeakerLy?.maxWidth = fixedWidth

        // Hidden until checkMeetingJoinedUI swaps it in for the loading layout.
        findViewById<View>(R.id.meetingOngoingLayout)?.visibility = View.GONE

        // Default button state: camera on, unmuted, speaker selected. The full-screen controls are
        // still null at this point, so only the ongoing buttons change; populateViewContent and
        // onMeetingJoined later correct the state.
        updateCameraStatus(true)
        updateAudioStatus(false)
        mSpeakerCtrlBtn?.isSelected = true

        // The cast throws if emojiMessageList is not a RecyclerView.
        mEmojiShowHelper = AMUIChatEmojiShowHelper(this)
        mEmojiShowHelper?.bindRecyclerView(findViewById<View>(R.id.emojiMessageList) as RecyclerView)
    }

    /**
     * Keeps the ongoing and full-screen camera buttons, their labels and their camera-switch
     * buttons in step. Switching camera is enabled only while the camera is shown as on, and each
     * half is skipped while its button is still null.
     */
    private fun updateCameraStatus(open: Boolean) {
        if (open) {
            mFSCameraCtrl?.let { fsCameraCtrl ->
                fsCameraCtrl.isSelected = true
                mFSCameraSwitchCtrl?.isEnabled = true
                mFsCameraCtrlTxt?.setText(R.string.meeting_action_close_camera)
                fsCameraCtrl.setBackgroundResource(R.drawable.ic_meeting_action_camera)
            }
            mCameraCtrlBtn?.let { cameraCtrlBtn ->
                cameraCtrlBtn.isSelected = true
                mCameraSwitchBtn?.isEnabled = true;
                cameraCtrlBtn.setBackgroundResource(R.drawable.ic_meeting_action_camera)
                mCameraCtrlTxt?.setText(R.string.meeting_action_close_camera)
            }
        } else {
            mFSCameraCtrl?.let { fsCameraCtrl ->
                fsCameraCtrl.isSelected = false
                mFSCameraSwitchCtrl?.isEnabled = false
                mFsCameraCtrlTxt?.setText(R.string.meeting_action_open_camera)
                fsCameraCtrl.setBackgroundResource(R.drawable.bg_meeting_new_video_camera_disable)
            }

            mCameraCtrlBtn?.let { cameraCtrlBtn ->
                cameraCtrlBtn.setBackgroundResource(R.drawable.bg_meeting_new_video_camera_disable)
                cameraCtrlBtn.isSelected = false
                mCameraSwitchBtn?.isEnabled = false
                mCameraCtrlTxt?.setText(R.string.meeting_action_open_camera)
            }

        }
    }

    /**
     * The argument is "muted", so callers pass !isAudioOn. The selected state is the inverse:
     * selected means unmuted, with the "mute" label.
     */
    private fun updateAudioStatus(muted: Boolean) {
        if (muted) {
            mAudioCtrlBtn?.isSelected = false
            mAudioCtrlTxt?.setText(R.string.meeting_action_audio_unmute)
            mFSAudioCtrl?.isSelected = false
            mFsAudioCtrlTxt?.setText(R.string.meeting_action_audio_unmute)
        } else {
            mAudioCtrlBtn?.isSelected = true
            mAudioCtrlTxt?.setText(R.string.meeting_action_audio_mute)
            mFSAudioCtrl?.isSelected = true
            mFsAudioCtrlTxt?.setText(R.string.meeting_action_audio_mute)
        }
    }

    /**
     * Sends the chosen emoji as an INTERACT chat message, adds it to the local chat store as the
     * publisher's own message, and shows it on screen at once. onChatMessage ignores INTERACT
     * messages from the publisher, so this is the only place one's own emoji appears. Without a
     * meeting manager nothing is sent, but the selection is still traced.
     */
    override fun onEmojiSelected(emoji: Int) {
        val mgr = meetingDetailPresenter.meetingManager
        if (mgr != null) {
            // The timestamp is the local send time; identifier carries the emoji value.
            val msg = AMSDKChatMessage()
            msg.timestamp = System.currentTimeMillis()
            msg.type = AMUIChatType.INTERACT
            msg.identifier = emoji
            val publisher = mgr.publisherClient
            val name = publisher?.name
            // Sent with no completion callback, so a failed send is not reported here.
            mgr.sendChatMessage(msg, null)
            val message = AMUIChatMessageWrapper(msg = msg, isPublisher = true, userName = name)
            // Recorded locally because onChatMessage only stores messages from other clients.
            AMUIChatMsgManager.onChatMessage(message)

            mEmojiShowHelper?.newEmojiMessage(emoji, name, msg)
        }

        AMUIPageTrace.onPageEvent(getPageName(), "selectEmoj", "type", "${emoji}")
    }

    /**
     * Messages from others go into the shared chat store first; own messages are stored by the
     * sending side. Only TEXT, INTERACT and PERMISSION_ASK are handled past that point.
     */
    override fun onChatMessage(msg: AMSDKChatMessage, client: AMSDKMeetingClient) {
        if (!client.isPublisher) {
            val message = AMUIChatMessageWrapper(msg = msg, isPublisher = client.isPublisher, userName = client.name)
            AMUIChatMsgManager.onChatMessage(message)
        }
        // TEXT from others refreshes the unread icon and shows a popup unless the chat screen was
        // just opened. INTERACT from others floats the emoji. PERMISSION_ASK floats its item
        // whoever sent it.
        when (msg.type) {
            AMUIChatType.TEXT -> {
                if (client.isPublisher) {
                    return
                }
                checkChatMsgState(AMUIChatMsgManager.hasNewMessage)
                if (!mIsInMeetingChat) {
                    showChatAlert("${client.name}: ${msg.text}")
                }
            }
            AMUIChatType.INTERACT -> {
                if (client.isPublisher) {
                    return
                }
                mEmojiShowHelper?.newEmojiMessage(msg.identifier, client.name, msg)
            }
            AMUIChatType.PERMISSION_ASK -> {
                mEmojiShowHelper?.newEmojiMessage(msg.identifier, client.name, msg)
            }
        }
    }

    /**
     * The popup above the chat button for a message that came while the chat screen is closed;
     * a later message updates the one showing.
     */
    private fun showChatAlert(text: String) {
        val anchor = actionLayoutChat ?: return
        val window = mChatAlertWindow ?: AMUIChatMessageAlertWindow(this).also { mChatAlertWindow = it }
        val width = window.updateContent(text)
        // The negative offset lifts the popup above the chat button. For example, a 120 px tall
        // anchor and a 90 px popup give -210; showAsDropDown starts at the anchor's bottom, so the
        // popup ends up directly above the anchor's top edge.
        val yOff = -(anchor.height + window.showHeight)
        // A popup that is already showing is moved and resized in place, so it keeps the latest
        // text without flicker.
        if (window.isShowing) {
            window.update(anchor, 0, yOff, width, window.showHeight)
        } else {
            window.width = width
            window.height = window.showHeight
            window.showAsDropDown(anchor, 0, yOff)
        }
        // Hide scheduling is requested after every show or update.
        window.scheduleHide()
    }

    /**
     * 初始化全屏模式下的View
     */
    private fun initFullScreenViews() {
        // Looks up every control in the single full-screen layout; the full-screen buttons get the
        // same listeners as the ongoing ones in initViewClickListeners.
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
        // Switch changes arrive in onSwitchStateChange.
        mBeautySwitcher?.setSwitchStateChangeListener(this)
        mFSAvatarContainer = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.user_avatar_container)
        mFSAvatarView = findViewById<View>(R.id.singleFullScreenLayout).findViewById(R.id.user_avatar)
        // The avatar is forced to 80 dp square, but only when it sits in a FrameLayout; under any
        // other parent the layout's own size is kept.
        val avatarLayoutParams = mFSAvatarView?.layoutParams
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
        // Tears down in this order: the render view is detached from the layout and from the
        // client, then released, and only after that is the layout reset and hidden. The emoji
        // overlay that full screen hid is shown again.
        val renderView = mFSRenderView
        renderView?.let {
            (findViewById<View>(R.id.singleFullScreenLayout) as ViewGroup).removeView(it)
            mFullScreenClient?.removeRenderView(it)
            it.release()
        }
        mFSRenderView = null
        setPortraitLayout()
        findViewById<View>(R.id.singleFullScreenLayout).visibility = View.GONE
        mEmojiShowHelper?.show()

        // HD video was requested in makeClientFullScreen; it is turned off here before the client
        // reference is cleared.
        mFullScreenClient?.run {
            // 退出FS时，取消高清视频
            AMUIManagerHolder.curManager?.enableHDVideo(this, false)
        }
        mFullScreenClient = null
        // Tells the adapter no client is full screen any more.
        mRenderListAdapter?.onClientFullScreen(null)
        // Reports how long full screen lasted; entering at time t and quitting 12500 ms later
        // sends "12500".
        AMUIPageTrace.onCustomEvent(getPageName(), "fullScreen",
            hashMapOf("duration" to (System.currentTimeMillis() - mFullScreenStartTimestamp).toString(), "orientation" to mFullScreenMode))
    }

    /**
     * Creates, but does not acquire, a full wake lock; without the power service no lock is held.
     */
    private fun initWakeLock() {
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (pm != null) {
            // FULL_WAKE_LOCK keeps both screen and keyboard backlight on while held.
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "AliCloudMeeting:meeting")
        }
    }

    /**
     * Prepares the full-screen layer for one client: name, buttons, signal and beauty switch, then
     * either a live render view or the avatar. Finally it starts the auto-hide countdown for the
     * toolbar.
     */
    private fun willShowFullScreenSession(client: AMSDKMeetingClient?) {
        if (client == null) {
            return
        }
        mFSSpeakerName?.text = client.getClientName()

        // audio
        updateAudioStatus(!mAudioCtrlBtn!!.isSelected)
        // The full-screen buttons copy the ongoing buttons' selected state; audio is passed
        // negated because selected means unmuted.
        updateCameraStatus(mCameraCtrlBtn!!.isSelected)
        updateFullScreenNetIndicator(client)
        checkBeautifyConfig(client)

        // video
        if (client.isStreamReady && client.isVideoOn) {
            // A fresh render view is built only when the stream is ready and video is on;
            // otherwise the avatar is shown in its place.
            initRenderView()
            mFSRenderView?.run {
                client.addRenderView(this)
                mFSAvatarContainer!!.visibility = View.GONE
            }
        } else {
            // Without video an existing render view is only hidden, not released, and the layout
            // goes back to the portrait scaling.
            mFSRenderView?.visibility = View.GONE
            mFSAvatarView?.let { client.bindClientAvatar(it) }
            mFSAvatarContainer?.visibility = View.VISIBLE
            setPortraitLayout()
        }
        // Gives the toolbar 5 seconds before it hides itself.
        startHideFSMenuTask()
    }

    /**
     * 更新VNS信号更新指示
     */
    private fun updateFullScreenNetIndicator(client: AMSDKMeetingClient?) {
        // Does nothing for a null client.
        if (client == null) {
            return
        }
        // 必须不是publisher自己
        if (client.isOnline && !client.isPublisher) {
            // The signal icon appears only for remote clients that are online; it is hidden for
            // oneself and for offline clients.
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
        // Each call cancels any pending hide and posts a new one 5000 ms out, so every call
        // restarts the countdown.
        val runnable = FSToolsHideRunnable()
        if (mCurrentScheduleRunnable != null) {
            // 如果已经有待执行隐藏任务则清除
            findViewById<View>(R.id.singleFullScreenLayout).removeCallbacks(mCurrentScheduleRunnable)
        }
        // Posted on the full-screen layout's own message queue; FSToolsHideRunnable checks again
        // at run time whether hiding still applies.
        findViewById<View>(R.id.singleFullScreenLayout).postDelayed(runnable, 5000)
        mCurrentScheduleRunnable = runnable
    }

    private fun initRenderView() {
        // Any previous render view is removed and released first, so the layer holds at most one
        // render view.
        if (mFSRenderView != null) {
            val parent = findViewById<View>(R.id.singleFullScreenLayout)
            if (parent is ViewGroup) {
                parent.removeView(mFSRenderView)
            }
            mFSRenderView!!.release()
            mFSRenderView = null
        }
        // A generated id is needed so the ConstraintSet can address the new view.
        val viewId = View.generateViewId()
        mFSRenderView = AMSDKTextureRenderView(this)
        mFSRenderView?.run {
            // Uses the presenter's shared EGL context; frame events go to mFSRenderEvents.
            init(meetingDetailPresenter.getEglBase(), mFSRenderEvents)
            setMirror(false)
            setScalingType(AMSDKScalingType.SCALE_ASPECT_FIT)
            setId(viewId)

            val parent = this@AMUIMeetingDetailActivity.findViewById<View>(R.id.singleFullScreenLayout)
            (parent as? ConstraintLayout)?.run {
                // Inserted at index 0 so it draws beneath the toolbar and controls, then pinned to
                // all four parent edges. If the layer is not a ConstraintLayout, the view is
                // created but never added.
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
        // Expects AMUIManagerHolder.curJoinConfig to be set by this point; the join config's
        // enableVideo flag is handed to the presenter's check.
        val curJoinConfig = AMUIManagerHolder.curJoinConfig!!
        meetingDetailPresenter.meetingPermissionCheck(curJoinConfig.enableVideo)
    }

    /**
     * 处理权限检查结果
     */
    private fun handlePermissionResult(
        grantedPerm: List<PermissonResult>,
        denyPerm: List<PermissonResult>
    ) {
        // With no denials the page goes straight to initData, which joins the meeting.
        if (denyPerm.isEmpty()) {
            initData()
            return
        }
        // Audio wins: if both audio and camera were denied, only the audio dialog appears, and
        // both of its buttons close the page, one after opening the settings page. A denial that
        // names neither permission shows no dialog and does not call initData.
        if (isPermissionInList(Manifest.permission.RECORD_AUDIO, denyPerm)) {
            val unifyAppName = getUnifyAppName(this, AMUIManagerHolder.curJoinConfig)
            AMUIConfirmDialogFragment().setTitle(
                getString(R.string.meeting_permission_audio_not_allow_title, unifyAppName))
                .setMessage(getString(R.string.meeting_permission_audio_not_allow_tip))
                .setLeftBtnText(getString(R.string.meeting_audio_perm_cancel))
                .setRightBtnText(getString(R.string.meeting_enter_permission_setting))
                .setLeftClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        finish()
                    }
                })
                .setRightClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        gotoPermSetting()
                        finish()
                    }
                })
                .safeShow(this@AMUIMeetingDetailActivity, "confirm_dialog")
        } else if (isPermissionInList(Manifest.permission.CAMERA, denyPerm)) {
            val unifyAppName = getUnifyAppName(this, AMUIManagerHolder.curJoinConfig)
            AMUIConfirmDialogFragment().setTitle(
                getString(R.string.meeting_permission_video_not_allow_title, unifyAppName))
                .setMessage(getString(R.string.meeting_permission_video_not_allow_tip))
                .setLeftBtnText(getString(R.string.meeting_video_perm_cancel))
                .setRightBtnText(getString(R.string.meeting_enter_permission_setting))
                .setLeftClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Declining the camera continues as voice-only: populateViewContent sees
                        // the flag and disables the camera controls.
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
        // Opens the system settings page for this app's package; NEW_TASK is set because the page
        // then finishes right away.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.packageName))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun isPermissionInList(
        target: String?,
        denyPerm: List<PermissonResult>?
    ): Boolean {
        // Empty target or empty list counts as not found.
        if (TextUtils.isEmpty(target) || denyPerm.isNullOrEmpty()) {
            return false
        }
        for (perm in denyPerm) {
            // Permission names are compared ignoring case.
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
        // ADD and INIT share one handler; the flag is true only for INIT, which keeps join toasts
        // from announcing the people already in the meeting.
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

    /**
     * The recycler and adapter must exist before the save-flow flag is pushed and before
     * joinMeeting starts delivering client callbacks.
     */
    private fun initData() {
        initRecyclerView()
        //show topToolbar data and join meeting
        mRenderListAdapter?.setIsSavingFlow(meetingDetailPresenter.saveFlowModeOpen)
        populateViewContent()
        // Starts the join; the page switches layouts later in onMeetingJoined through
        // checkMeetingJoinedUI.
        meetingDetailPresenter.joinMeeting(this)
    }

    private fun populateViewContent() {
        // Sets the camera controls, toolbar caption and loading text for video or voice-only.
        // Video needs both the join config's enableVideo and a granted camera.
        val curJoinConfig = AMUIManagerHolder.curJoinConfig!!
        var switchBtnDrawableForCamera = R.drawable.bg_meeting_new_video_switch_selector
        mCameraSwitchBtn?.setBackgroundResource(switchBtnDrawableForCamera)
        mFSCameraSwitchCtrl?.setBackgroundResource(switchBtnDrawableForCamera)
        // Both the ongoing and full-screen switch buttons get the selector background first, then
        // are enabled or disabled by the chosen path.
        if (curJoinConfig.enableVideo && mHasCameraPermission) {
            mCameraSwitchBtn?.isEnabled = true
            updateCameraStatus(true)
            txtMeetingInfo?.text = getString(R.string.meeting_in_meeting, curJoinConfig.meetingCode)
            val enteringText = resources.getString(R.string.meeting_is_entering_video)
            val layout = findViewById<View>(R.id.meetingInitialLayout)
            val loadingTips = layout.findViewById<AMUIMeetingEntryTextView>(R.id.initialLoadingTips)
            loadingTips.setText(enteringText)
        } else {
            // Voice-only: the caption uses the voice variant, the camera is shown off, and both
            // camera-switch buttons are disabled.
            txtMeetingInfo?.text = getString(R.string.meeting_in_meeting_voice, curJoinConfig.meetingCode)
            val enteringText = resources.getString(R.string.meeting_is_entering_voice)
            val layout = findViewById<View>(R.id.meetingInitialLayout)
            val loadingTips = layout.findViewById<AMUIMeetingEntryTextView>(R.id.initialLoadingTips)
            loadingTips.setText(enteringText)
            updateCameraStatus(false)
            mCameraSwitchBtn?.isEnabled = false
            mFSCameraSwitchCtrl?.isEnabled = false
        }
        // Tapping the meeting info area shows the meeting detail taken from the join config.
        findViewById<LinearLayout>(R.id.layoutMeetingDetail).setOnClickListener { view ->
            showMeetingDetail(view, this@AMUIMeetingDetailActivity, curJoinConfig.meetingDetail)
        }
    }

    private fun initRecyclerView() {
        // Makes the grid square, as tall as the screen is wide. Without the grid the method logs
        // and returns, and the adapter stays null.
        mVideoRenderGrid?.run {
            layoutParams = layoutParams.apply { height = getScreenWith() }
        } ?: kotlin.run {
            AMUISDKLogger.w(this, TAG, "init video render list failed! render list is null")
            return
        }
        // Horizontal paging manager built with the two constants; page changes reach
        // mPageListener.
        val manager = AMUIPagerGridLayoutManager(HALF_SCREEN, TWO_COLUM, AMUIPagerGridLayoutManager.HORIZONTAL)
        manager.setPageListener(mPageListener)
        mRenderListAdapter = AMUIRenderListAdapter(this, meetingDetailPresenter.getEglBase(), manager, mVideoRenderGrid!!).apply {
            this.setRenderListClickListener(this@AMUIMeetingDetailActivity)
        }
        mVideoRenderGrid?.run {
            adapter = mRenderListAdapter
            layoutManager = manager
        }
        // Snaps scrolling to whole pages.
        val helper = AMUIPagerGridSnapHelper()
        helper.attachToRecyclerView(mVideoRenderGrid)

    }

    override fun onBackPressed() {
        // Back exits full screen only while its toolbar is visible. Once the toolbar has
        // auto-hidden after 5 seconds, Back opens the leave sheet instead.
        val singleFullScreenLayout = findViewById<View>(R.id.singleFullScreenLayout)
        if (singleFullScreenLayout.visibility == View.VISIBLE && mFSToolbar?.visibility == View.VISIBLE) {
            quitFullscreen()
            return
        }
        // Ignores Back while the leave sheet is already showing.
        if (!isLeaveFragmentShowing) {
            showLeaveFragment()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        //dismiss the bottomSheet when start screen rotation event
        if (showingBottomSheet != null && showingBottomSheet!!.isAdded && showingBottomSheet!!.isVisible) {
            // A sheet left open during rotation is dismissed.
            showingBottomSheet?.dismiss()
        }
        // Records the new orientation before the delayed relayout reads isScreenLand.
        AMUIMeetingUtils.setScreenLand(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        //wait for the rotation to settle before relayout, shorter on newer Android versions
        val delayTime = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Waits for the rotation to settle: 75 ms on API 26 and later, 300 ms on API 23 to 25,
            // 500 ms below that.
            75
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            300
        } else 500
        AMUISchedulerUtils.scheduleMain(Runnable {
            //screen rotation
            if (!AMUIMeetingUtils.isScreenLand()) {
                // In portrait the controls are forced visible, because in landscape they may have
                // been toggled off.
                checkMeetingControlVisible()
            }
            // The grid is re-spanned, re-constrained and fully rebound so every tile lays out for
            // the new orientation.
            mRenderListAdapter!!.updateSpanCount()
            adjustViewLayoutParams(AMUIMeetingUtils.isScreenLand(), false)
            //notify all holder to change the view state and layout
            mRenderListAdapter!!.notifyDataSetChanged()

        }, delayTime.toLong())
    }

    override fun onResume() {
        super.onResume()
        // A pending floating request opens the floating window on the main speaker, or on the
        // publisher when no main speaker is known.
        if (AMUIFloatingWindowManager.checkAndClearFloatingRequest()) {
            AMUIFloatingWindowManager.tryShowFloatingWindow(this, mMainSpeaker
                    ?: meetingDetailPresenter.getPublisherClient()!!, meetingDetailPresenter.getEglBase())
        }
        // Coming back to this page means the chat screen is no longer in front, so chat alerts may
        // pop again.
        mIsInMeetingChat = false
        checkChatMsgState(AMUIChatMsgManager.hasNewMessage)
        // Acquired on every resume.
        mWakeLock?.acquire()
    }

    override fun onBackgroundToForeground(saveFlowOpen: Boolean, videoOnBeforeBK: Boolean) {
        val curJoinConfig = AMUIManagerHolder.curJoinConfig!!
        // Reopens the camera only if video is allowed for this join, save-flow is off, and the
        // camera was on before going to the background.
        if (!curJoinConfig.enableVideo || saveFlowOpen || !videoOnBeforeBK) return
        //open the camera when back to foreground
        AMUIManagerHolder.curManager?.publisherClient?.enableVideo(true, null)
        // Checks again after 1000 ms and turns video on once more if it is still off.
        AMUISchedulerUtils.scheduleMain(Runnable {
            //make sure the camera is on again once the page is back in the foreground
            AMUIManagerHolder.curManager?.publisherClient?.let {
                if (!it.isVideoOn) it.enableVideo(true, null)
            }
        }, 1000)
    }

    override fun finishView() {
        finish()
    }

    override fun onDestroy() {
        // The wake lock and the emoji helper are released before the activity tears down.
        mWakeLock?.release()
        mEmojiShowHelper?.release()
        super.onDestroy()
        // Forever observers hold their callbacks, and these lambdas hold the activity, so they
        // must be removed here.
        mMeetingQuitReceiver?.let { AMUIEventBus.quitMeetingEvent().removeObserver(it) }
        mMeetingQuitReceiver = null
        AMUIEventBus.leaveMeetingEvent().removeObserver(mLeaveConfEventReceiver)
        // Failures while tearing down the presenter are swallowed so the rest of teardown still
        // runs.
        try {
            meetingDetailPresenter.onDestroy()
        } catch (ignored: Exception) {
            //failures while tearing down the presenter are ignored
        }
        mUnmuteRequestEventReceiver?.let {
            it.release()
            AMUIEventBus.unMuteRequestEvent().removeObserver(it)
            mUnmuteRequestEventReceiver = null
        }
        // While the floating window is showing, the meeting keeps running without this page;
        // otherwise the meeting is left and the shared manager is cleared.
        if (!AMUIFloatingWindowManager.isShowing()) {
            AMUIManagerHolder.curManager?.leaveMeeting()
            AMUIManagerHolder.curManager = null
        }
    }

    override fun onMeetingJoined() {
        // Chat history is keyed to this meeting's uuid.
        AMUIChatMsgManager.onMeetingJoined(meetingDetailPresenter.meetingUuid)
        // The buttons are aligned with the publisher's actual camera and microphone, replacing the
        // defaults set while loading.
        AMUIManagerHolder.curManager?.publisherClient?.let {
            updateCameraStatus(it.isVideoOn)
            updateAudioStatus(!it.isAudioOn)
        }
        // Start time for the duration that trackMeetingTime reports.
        mMeetingJoinTimestamp = System.currentTimeMillis()
        // The unmute-request receiver is registered only once per activity, even if the join is
        // reported again.
        if (mUnmuteRequestEventReceiver == null) {
            AMUIDefaultUnMuteEventReceiver(this).apply {
                mUnmuteRequestEventReceiver = this
                AMUIEventBus.unMuteRequestEvent().observeForever(this)
            }
        }
        // Swaps the loading layout for the ongoing layout and refreshes the lock icon and the tip.
        checkMeetingJoinedUI()
    }

    override fun updateMeetingTime(timeInSeconds: Long) {
        if (isFinishing) {
            return
        }
        // Splits seconds into hours, minutes and seconds. For example, 3725 gives 1 h, 125 % 60...
        // that is 3725 % 3600 = 125, 125 / 60 = 2 min, 3725 % 60 = 5 s.
        val hours = timeInSeconds / (60 * 60)
        val minute = timeInSeconds % (60 * 60) / 60
        val second = timeInSeconds % 60
        // Formats as "01:02:05" for that input; hours are not capped, so 360000 s shows as
        // "100:00:00". The same text goes to the toolbar and both full-screen time labels.
        val meetingTime = String.format("%02d:%02d:%02d", hours, minute, second)
        txtMeetingDuration?.text = meetingTime
        mFSMeetingTime?.text = meetingTime
        mFSMeetingTimeCenter?.text = meetingTime

    }

//<editor-fold desc="实现的view接口">

    override fun onPropertyDeniedByHost(audioDenied: Boolean, videoDenied: Boolean) {
        // Picks a message for what the host denied: both, audio only or video only. 0 means
        // nothing was denied, and then no alert is shown.
        val msg = if (audioDenied && videoDenied) {
            R.string.meeting_publisher_join_alert_vanda_closed_by_meeting_permission
        } else if (audioDenied) {
            R.string.meeting_publisher_join_alert_audio_closed_by_meeting_permission
        } else if (videoDenied) {
            R.string.meeting_publisher_join_alert_video_closed_by_meeting_permission
        } else {
            0
        }
        if (msg == 0) {
            return
        }
        AMUIAlertDialogFragment()
                .setInfo(getString(msg))
                .setButtonText(getString(R.string.meeting_publisher_join_alert_fun_closed_by_meeting_permission_confirm))
                .safeShow(this, "fun_deny_alert")
    }

    //主持人加入 或 自己加入后, 均会回调
    private fun checkMeetingJoinedUI() {
        // Throws if the presenter has no meeting manager. The method runs on join, on host join
        // and whenever any client comes online, so it must be cheap to repeat.
        val meetingManager = meetingDetailPresenter.meetingManager ?: throw NullPointerException()
        findViewById<View>(R.id.meetingInitialLayout).visibility = View.GONE
        findViewById<View>(R.id.meetingOngoingLayout).visibility = View.VISIBLE
        // The members icon reflects whether the meeting is locked.
        onMeetingLockStatusChanged(meetingManager.isMeetingLocked)
        checkTopToast()
    }

    private fun checkTopToast() {
        val meetingManager = meetingDetailPresenter.meetingManager ?: throw NullPointerException()
        // In a meeting with hosts enabled but no host yet, the tip asks everyone to wait and has
        // no close action. Once a host is there, or when hosts are disabled, the
        // single-participant tip shows only while the adapter holds exactly one real user;
        // otherwise the tip is hidden.
        if (meetingManager.isHostEnabled) {
            if (meetingManager.hostManager.hasHostJoined()) {
                if (mRenderListAdapter != null && mRenderListAdapter!!.realUserSize == 1) {
                    showTipWithCloseAction(R.string.meeting_single_enter_tips, R.drawable.ic_meeting_tip_close)
                } else {
                    mMeetingTopTipView.visibility = View.GONE
                }
            } else {
                // Passing no icon gives this tip no close action.
                showTipWithCloseAction(getString(R.string.meeting_tips_wait_for_master_join), AMUIMeetingTipsView.INVALID_DRAWABLE)
            }
        } else {
            if (mRenderListAdapter != null && mRenderListAdapter!!.realUserSize == 1) {
                showTipWithCloseAction(R.string.meeting_single_enter_tips, R.drawable.ic_meeting_tip_close)
            } else {
                mMeetingTopTipView.visibility = View.GONE
            }
        }
    }

    /**
     * A host joining changes the tip, so the joined UI is re-checked.
     */
    override fun onHostJoined(client: AMSDKMeetingClient) {
        checkMeetingJoinedUI()
    }

    override fun onMeetingLockStatusChanged(meetingLocked: Boolean) {
        if (meetingLocked) {
            findViewById<ImageView?>(R.id.icMemberList)?.setBackgroundResource(R.drawable.ic_meeting_attendees_locked)
        } else {
            findViewById<ImageView?>(R.id.icMemberList)?.setBackgroundResource(R.drawable.ic_meeting_attendees_unlocked)
        }
    }

    /**
     * Only the chat permission has an effect here: it enables or disables the ongoing chat button.
     */
    override fun onClientPermissionChanged(permission: AMSDKPermission, granted: Boolean) {
        when (permission) {
            AMSDKPermission.Chat -> {
                actionLayoutChat?.isEnabled = granted
            }
            else -> {

            }
        }
    }

    override fun onHostPermissionChanged(client: AMSDKMeetingClient) {
        // For a remote client, only a promotion to host is announced, as a toast; losing host
        // rights is not.
        if (!client.isPublisher) {
            if (client.isHost) {
                showMeetingToast(this, getString(R.string.meeting_make_cohost_success_tips, getClientName(client)))
            }
            return
        }
        // 从别人到自己的权限变更
        var activity: FragmentActivity? =
            AMUISDKAppStateMonitor.getInstance().topActivity as? FragmentActivity
        // Dialogs go to whatever activity is on top so that they appear even while another screen
        // covers this one; the page itself is the fallback when the top activity is not a
        // FragmentActivity.
        if (activity == null) {
            activity = this
        }
        // Becoming host while this page is on top shows a popup pinned to the top-end corner, 72
        // dp down; on any other screen it shows an alert there instead. Losing host rights always
        // shows an alert.
        if (client.isHost) {
            // 变为主持人
            if (activity is AMUIMeetingDetailActivity) {
                // 在会议页，弹出主持人提示
                 HostGrantedPopUpWindow(this).apply {
                    showAtLocation(btnActionMore, Gravity.TOP or Gravity.END, 0, dpToPx(this@AMUIMeetingDetailActivity, 72))
                    scheduleHide()
                }
            } else {
                AMUIAlertDialogFragment()
                    .setInfo(getString(R.string.meeting_cohost_maked_alert_tips))
                    .setButtonText(getString(R.string.meeting_common_confirm))
                    .safeShow(activity, "master_alert")
            }
        } else {
            //主持人被移除
            AMUIAlertDialogFragment()
                .setInfo(getString(R.string.meeting_cohost_removed_alert_tips))
                .setButtonText(getString(R.string.meeting_common_confirm))
                .safeShow(activity, "master_alert")
        }
    }

    /**
     * 会议结束
     */
    override fun onMeetingFinish(finishNotice: String?, userAction: Boolean) {
        // Marks the page as finishing, drops any progress dialog and records the duration. A user
        // action closes the page at once. Otherwise a non-empty notice shows a dialog whose
        // confirm closes the page, and an empty notice leaves the page open.
        isMeetingFinishing = true
        dismissProgressDialog()
        trackMeetingTime()
        // User-initiated leave or end needs no further confirmation.
        if (userAction) {
            finish()
        } else if (!TextUtils.isEmpty(finishNotice)) {
            // Remote or server-ended meetings tell the user why before closing.
            showLeaveDialog(finishNotice)
        }
    }

    private fun trackMeetingTime() {
        // The duration is sent in milliseconds.
        val args = HashMap<String, String>()
        args["duration"] = "" + (System.currentTimeMillis() - mMeetingJoinTimestamp)
        // Any connection that is not Wi-Fi is reported as "4g".
        args["network"] = if (isWifi()) "wifi" else "4g"
        AMUIPageTrace.onCustomEvent(getPageName(), "meetingDuration", args)
    }

    private fun isWifi(): Boolean {
        // Requires Wi-Fi to be both enabled and the active network.
        return AMUINetworkUtils.isWifiEnabled(this) && (AMUINetworkUtils.isWifi(this))
    }

    override fun onError(errorMsg: String?, roomFull: Boolean) {
        isMeetingFinishing = true
        dismissProgressDialog()
        // Ordinary errors show the leave dialog. A full room offers the dial-in number when there
        // is one, and otherwise only advice to leave.
        if (!roomFull) {
            showLeaveDialog(errorMsg)
        } else {
            val pstnJoinPhoneNum = meetingDetailPresenter.pstnJoinPhoneNum
            // A number made only of spaces or control characters is treated as absent.
            if (pstnJoinPhoneNum != null && !TextUtils.isEmpty(pstnJoinPhoneNum.trim { it <= ' ' })) {
                // The dial intent is built first so the code can check whether any app can handle
                // it.
                val pstnIntent = getPstnIntent(pstnJoinPhoneNum)
                val pm = packageManager
                // pstn拨号不通的情况
                if (pstnIntent.resolveActivity(pm) == null) {
                    // 没有拨号应用，告知PSTN号码后退出
                    AMUIAlertDialogFragment()
                            .setInfo(getString(R.string.meeting_error_tips_full_room_suggest_no_dialpage, pstnJoinPhoneNum))
                            .setButtonText(getString(R.string.meeting_tip_known))
                            .setOnClickListener(View.OnClickListener {
                                // Without a dialer the number is shown in the alert text, and
                                // confirming closes the page.
                                finish()
                            })
                            .safeShow(this, "no_dial_alert")
                } else {
                    // 有拨号应用，确认后跳转拨号页
                    // 会议满员，建议使用pstn加入的情况
                    mPstnDialog = AMUIConfirmDialogFragment()
                            .setMessage(getString(R.string.meeting_error_tips_full_room_suggest_pstn))
                            .setRightBtnText(getString(R.string.meeting_common_confirm))
                            .setLeftBtnText(getString(R.string.meeting_common_cancel))
                            .setLeftClickListener(View.OnClickListener {
                                finish()
                            })
                            .setRightClickListener(View.OnClickListener {
                                // A dialer that fails to open is ignored; the page closes either
                                // way.
                                try {
                                    startActivity(pstnIntent)
                                } catch (e: Exception) {
                                    // 忽略拨号页打开失败
                                }
                                finish()
                            })
                            .safeShow(this, "alert_dialog")
                }
            } else {
                // 会议满员，退出会议，直接抛出建议退出提示
                showRoomFullExistAdvice()
            }
        }
    }

    private fun getPstnIntent(pstnPhoneNum: String): Intent {
        // ACTION_DIAL only opens the dialer with the number filled in; it places no call and needs
        // no call permission.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$pstnPhoneNum")
        return intent
    }

    private fun showRoomFullExistAdvice() {
        AMUIAlertDialogFragment()
                .setInfo(getString(R.string.meeting_error_tips_full_room_suggest_exit))
                .setButtonText(getString(R.string.meeting_common_confirm))
                .setOnClickListener(View.OnClickListener {
                    finish()
                })
                .safeShow(this, "alert_dialog")
    }

//</editor-fold>

    /**
     * 初始化或有人加入
     */
    private fun onInitOrAddUserList(clients: List<AMSDKMeetingClient>, isInit: Boolean) {
        // Runs on the main thread. In MCU mode only the publisher, MCU and screen-share clients
        // get tiles. Otherwise each client's video follows the save-flow setting, and only online
        // or ringing clients are added. Join toasts are skipped for the initial list, and the grid
        // is re-laid out afterwards.
        if (clients.isEmpty()) {
            return
        }
        // Posted to the main thread because the adapter and views must only be touched there.
        AMUISchedulerUtils.scheduleMain(Runnable {
            if (meetingDetailPresenter.isMcu()) {
                // 级联模式下，显示mcu画面，及共享画面
                addMCUClients(clients)
            } else {
                // Save-flow is applied to every client in the list, including those that get no
                // tile.
                clients.forEach { checkSaveFlow(it) }
                mRenderListAdapter!!.addUsers(clients.filter { it.isOnline || it.isRinging })
            }
            // The initial list is not announced; only later additions get join toasts.
            if (!isInit) {
                showJoinToast(clients)
            }
            adjustViewLayoutParams(AMUIMeetingUtils.isScreenLand(), true)
        })
    }

    private fun checkSaveFlow(client: AMSDKMeetingClient) {
        // Screen-share video is never switched by save-flow.
        if (client.clientType === AMSDKClientType.TYPE_SCREEN_SHARE) {
            return
        }
        // Save-flow turns video off for every other client. Without save-flow, video is turned on
        // only for remote clients and only when the join config enables video.
        if (meetingDetailPresenter.saveFlowModeOpen) {
            client.enableVideo(false, null)
        } else {
            val joinConfig: AMUIMeetingJoinConfig? = AMUIManagerHolder.curJoinConfig
            // 非流量模式下，按入会配置打开他人视频
            if (joinConfig != null && !client.isPublisher && joinConfig.enableVideo) {
                client.enableVideo(true, null)
            }
        }
    }

    /**
     * 级联会议中添加MCU画面
     */
    private fun addMCUClients(clients: List<AMSDKMeetingClient>) {
        if (clients.isEmpty()) {
            return
        }
        // Keeps only the publisher, MCU and screen-share clients; ordinary remote members are not
        // added as tiles in this mode.
        val addList = ArrayList<AMSDKMeetingClient>()
        for (client in clients) {
            if (client.isPublisher) {
                addList.add(client)
            } else if (client.clientType === AMSDKClientType.TYPE_MCU) {
                addList.add(client)
            } else if (client.clientType === AMSDKClientType.TYPE_SCREEN_SHARE) {
                // 共享也需要显示
                addList.add(client)
            }
        }
        if (mRenderListAdapter != null) {
            mRenderListAdapter!!.addUsers(addList)
        }
    }

    private fun addMCUClient(client: AMSDKMeetingClient) {
        // The same filter as addMCUClients, for a single client.
        if (client.clientType === AMSDKClientType.TYPE_MCU || client.isPublisher || client.clientType === AMSDKClientType.TYPE_SCREEN_SHARE
        ) {
            mRenderListAdapter!!.addUser(client)
        }
    }

    /**
     * 用户在线状态变化，比如加入会议，或者离开会议
     */
    override fun onClientOnlineStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent, onlineCount: Int, offlineCount: Int) {
        // Online: the joined UI is refreshed; a screen share goes straight to full screen with a
        // toast, while any other client has its video set from save-flow and the join config and
        // is announced. Offline: full screen is left if that client was in it, the tile is
        // removed, and a leave toast is shown except for share and MCU clients.
        if (client.isOnline) {
            checkMeetingJoinedUI()
            // A new screen share takes over the full-screen layer immediately.
            if (client.clientType == AMSDKClientType.TYPE_SCREEN_SHARE) {
                makeClientFullScreen(client)
                showShareScreenToast(client)
            } else {
                // Same video rule as checkSaveFlow: save-flow turns video off, otherwise remote
                // video follows the join config.
                if (meetingDetailPresenter.saveFlowModeOpen)
                    client.enableVideo(false,null)
                else if(!client.isPublisher && AMUIManagerHolder.curJoinConfig!!.enableVideo)
                    client.enableVideo(true,null)

                // 不是自己或者 MCU 才显示
                showJoinToast(client)
            }
            // In MCU mode the client is added only if it passes the MCU filter.
            if (meetingDetailPresenter.isMcu()) {
                addMCUClient(client)
            } else {
                mRenderListAdapter!!.addUser(client)
            }
        } else {
            // The stop-share toast appears only while some client is full screen.
            if (mFullScreenClient != null) {
                if (client.uuid == mFullScreenClient!!.uuid) {
                    quitFullscreen()
                }
                if (client.clientType == AMSDKClientType.TYPE_SCREEN_SHARE) {
                    showStopShareToast(client)
                }
            }
            // The tile is removed by uuid; a client without a tile simply matches nothing.
            mRenderListAdapter!!.removeUserById(client.uuid)
            if (client.clientType != AMSDKClientType.TYPE_SCREEN_SHARE && client.clientType != AMSDKClientType.TYPE_MCU) {
                showLeaveToast(client)
            }
            // If the main speaker leaves, only its label is hidden.
            if (mMainSpeaker!=null) {
                if(mMainSpeaker!!.uuid == client.uuid) {
                    mMainSpeakerLy!!.visibility = View.GONE
                }
            }
        }
        // Every online change re-lays out the grid and refreshes the tip.
        adjustViewLayoutParams(AMUIMeetingUtils.isScreenLand(),true)
    }

    /**
     * 显示入会提示
     */
    private fun showJoinToast(clients: List<AMSDKMeetingClient>?) {
        // Only online clients count. Fewer than three are announced one by one, through the
        // single-client overload, which skips the publisher and MCU. Three or more produce one
        // toast naming the first three plus the total; five online clients, for example, name
        // clients one to three and the number 5.
        clients ?: return
        val validClients = ArrayList<AMSDKMeetingClient>()
        for (client in clients) {
            if (client.isOnline) {
                validClients.add(client)
            }
        }
        if (validClients.size < 3) {
            for (client in validClients) {
                showJoinToast(client)
            }
        } else {
            showMeetingToast(this,
                    getString(R.string.meeting_join_multiple_tip,
                            validClients[0].getClientName(),
                            validClients[1].getClientName(),
                            validClients[2].getClientName(),
                            validClients.size))
        }
    }

    private fun showJoinToast(client: AMSDKMeetingClient) {
        // One's own join and MCU feeds are not announced.
        if (!client.isPublisher && client.clientType != AMSDKClientType.TYPE_MCU) {
            showMeetingToast(this, getString(R.string.meeting_join_single_tip, client.getClientName()))
        }
    }

    /**
     * 显示离开会议提示
     */
    private fun showLeaveToast(clients: List<AMSDKMeetingClient>) {
        // A list of one or two clients names only its first client. Three or more name the first
        // three plus the total, so this needs a non-empty list; onUserListRemoved checks that
        // before calling.
        if (clients.size < 3) {
            showLeaveToast(clients[0])
        } else {
            showMeetingToast(this,
                    getString(R.string.meeting_leave_multiple_tip,
                            clients[0].getClientName(),
                            clients[1].getClientName(),
                            clients[2].getClientName(),
                            clients.size
                    ))
        }
    }

    private fun showLeaveToast(client: AMSDKMeetingClient) {
        showMeetingToast(this, getString(R.string.meeting_leave_single_tip, client.getClientName()))
    }

    /**
     * 分享屏幕提示
     */
    private fun showShareScreenToast(client: AMSDKMeetingClient) {
        showMeetingToast(this, getString(R.string.meeting_share_tip, client.getClientName() ?: ""))
    }

    /**
     * 停止分享屏幕提示
     */
    private fun showStopShareToast(client: AMSDKMeetingClient) {
        showMeetingToast(this, getString(R.string.meeting_stop_share_tip, client.getClientName() ?: ""))
    }

    /**
     * 用户列表移除
     */
    fun onUserListRemoved(clients: List<AMSDKMeetingClient>?) {
        // Public: removes all listed clients by uuid in one batch, shows the leave toast and
        // re-lays out the grid. A null or empty list does nothing.
        clients?.let {
            if (it.size > 0) {
                val removeUserIdList = ArrayList<String>()
                clients.forEach { client -> removeUserIdList.add(client.uuid) }
                mRenderListAdapter!!.removeUsers(removeUserIdList)

                showLeaveToast(clients)
                adjustViewLayoutParams(AMUIMeetingUtils.isScreenLand(), true)

            }
        }
    }

    /**
     * 用户自身状态变化，声音变化或者是视频变化
     */
    override fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent) {
        // Most events just rebind the client's tile. Main-speaker changes update the label,
        // network-quality changes may also change the tip, and ringing changes add, remove or
        // update the tile in non-MCU meetings. After that, every event is mirrored into full
        // screen and into the publisher's own buttons.
        when (event) {
            AMSDKStatusEvent.STATUS_AUDIO -> {
            mRenderListAdapter!!.updateUser(client)
            }
            AMSDKStatusEvent.STATUS_VIDEO,
            AMSDKStatusEvent.STATUS_STREAM_READY -> {
                mRenderListAdapter!!.updateUser(client)
            }
            // Not forwarded to the adapter; only the label and the main-speaker reference change.
            AMSDKStatusEvent.STATUS_MAIN_SPEAKER -> showMainSpeaker(client)
            AMSDKStatusEvent.STATUS_NETWORK_QUALITY -> {
                mRenderListAdapter!!.updateUser(client)
                networkQualityHandle(client)
            }
            // Ringing adds a tile. When ringing stops, a client that is offline is removed and one
            // that has come online is refreshed.
            AMSDKStatusEvent.STATUS_RINGING -> {
                if (!meetingDetailPresenter.isMcu()) {
                    if (client.isRinging) {
                        mRenderListAdapter!!.addUser(client)
                    } else if (!client.isRinging && !client.isOnline) {
                        mRenderListAdapter!!.removeUserById(client.uuid)
                    } else if (!client.isRinging && client.isOnline) {
                        mRenderListAdapter!!.updateUser(client)
                    }
                }
                adjustViewLayoutParams(AMUIMeetingUtils.isScreenLand(),true)
            }
            AMSDKStatusEvent.STATUS_TALKING -> {
                mRenderListAdapter!!.updateUser(client)
            }
            else -> {}
        }

        // Runs for every event, including the ones matched by else.
        syncFullScreenViews(client,event)
        syncPublisherBtnState(client)
    }

    // 如果全屏小画面数据，那么需要同步更新全屏小画面的渲染
    private fun syncFullScreenViews(client: AMSDKMeetingClient?, event: AMSDKStatusEvent) {
        // Acts only while the full-screen layer is visible, and only for events about the client
        // in it.
        val smallFSLayout = findViewById<View>(R.id.singleFullScreenLayout)
        if (smallFSLayout.visibility != View.VISIBLE) return
        // Clients with an empty uuid never match.
        if (client == null || mFullScreenClient == null) return

        val uuid = client.uuid
        val fullScreenClientUid = mFullScreenClient!!.uuid

        if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(fullScreenClientUid)) {
            return
        }
        if (uuid == fullScreenClientUid) {
            when (event) {
                // Only video and network events change the full-screen layer.
                AMSDKStatusEvent.STATUS_VIDEO -> {
                    if (client.isStreamReady && client.isVideoOn) {
                        // The render view is created lazily the first time video becomes available
                        // while this client is full screen.
                        if (mFSRenderView == null) {
                            initRenderView()
                            mFSRenderView?.let { client.addRenderView(it) }
                        }
                        if (mFSRenderView != null) {
                            mFSAvatarContainer!!.visibility = View.GONE
                            mFSRenderView!!.visibility = View.VISIBLE
                        }
                    } else {
                        // When video goes away the render view is hidden and the avatar shown; the
                        // view is kept for reuse.
                        mFSRenderView?.visibility = View.GONE
                        mFSAvatarView?.let { client.bindClientAvatar(it) }
                        mFSAvatarContainer?.visibility = View.VISIBLE
                    }
                    checkBeautifyConfig(client)
                }

                AMSDKStatusEvent.STATUS_NETWORK_QUALITY -> {
                    updateFullScreenNetIndicator(client)
                }

                else -> {
                }
            }
        }
    }

    // 对齐当前自身的音视频状态
    private fun syncPublisherBtnState(client: AMSDKMeetingClient) {
        // Events about oneself re-sync the audio button, so changes made elsewhere, such as a host
        // muting, show on the buttons.
        if(client.isPublisher) {
            updateAudioStatus(!client.isAudioOn)
            // The camera button is synced only when the join allows video, so a voice-only join
            // keeps the camera shown as off.
            if(AMUIManagerHolder.curJoinConfig!!.enableVideo)
                updateCameraStatus(client.isVideoOn)
        }
    }

    /**
     * 网络质量变化，弱网或者断开时显示顶部的提示
     */
    private fun networkQualityHandle(client: AMSDKMeetingClient) {
        // Weak or lost connections raise a closable tip, but only for oneself or the current main
        // speaker. Any other status clears the tip, again only for oneself or the main speaker.
        val status = client.networkStatus
        if (status == AMSDKNetworkStatus.WEAK) {
            if(client.isPublisher) {
                showTipWithCloseAction(getString(R.string.meeting_network_quliay_badself), R.drawable.ic_meeting_tip_close)
            }else if (mMainSpeaker != null && client.uuid == mMainSpeaker!!.uuid) {
                showTipWithCloseAction(getString(R.string.meeting_network_quality_bad, client.getClientName()), R.drawable.ic_meeting_tip_close)
            }
        } else if(status == AMSDKNetworkStatus.DISCONNECT) {
            // A remote client's disconnect shows a named tip only when it is the main speaker;
            // one's own disconnect always shows a tip.
            if(!client.isPublisher) {
                if (mMainSpeaker != null && client.uuid == mMainSpeaker!!.uuid)
                    showTipWithCloseAction(getString(R.string.meeting_disconnected, client.getClientName()), R.drawable.ic_meeting_tip_close)
            } else {
                showTipWithCloseAction(getString(R.string.meeting_disconnected_self), R.drawable.ic_meeting_tip_close)
            }
        } else {
            // && binds tighter than ||. A remote client with no main speaker known returns at the
            // first half; the second half's !! is reached for a remote client only when
            // mMainSpeaker is non-null. Oneself and the main speaker fall through and hide the
            // tip.
            if (!client.isPublisher && mMainSpeaker == null || !client.isPublisher && client.uuid != mMainSpeaker!!.uuid)
                return
            mMeetingTopTipView.visibility = View.GONE
        }
    }

    private fun showMainSpeaker(client: AMSDKMeetingClient?) {
        // A null client leaves the current main speaker unchanged.
        client ?: return
        // Stored even when the label stays hidden, so the floating window and network tips still
        // know who it is.
        mMainSpeaker = client
        // The label appears only when there is more than one tile; with a single tile it is
        // redundant.
        if (mRenderListAdapter!!.itemCount > 1) {
            mMainSpeakerLy!!.visibility = View.VISIBLE
            val mainSpeakerText = resources.getString(R.string.meeting_main_speaker,
                    mMainSpeaker.getClientName())
            mMainSpeakerTxt!!.text = mainSpeakerText
            // The listener reads mMainSpeaker when tapped, so it follows later main-speaker
            // changes; an offline speaker is not made full screen.
            mMainSpeakerLy!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if(mMainSpeaker!=null && mMainSpeaker!!.isOnline)
                        makeClientFullScreen(mMainSpeaker)
                }

            })
        } else {
            mMainSpeakerLy!!.visibility = View.GONE
        }

    }

    override fun onWhistlingNoiseStatusChange() {
        // Only one whistling prompt at a time.
        if (mWhistlingNoiseDialog != null) {
            return
        }
        // Prompts only while the microphone is on, since muting is the remedy it offers.
        if (meetingDetailPresenter.isPublisherMicrophoneOn()) {
            mWhistlingNoiseDialog = AMUIConfirmDialogFragment()
                .setTitle(getString(R.string.meeting_dialog_prompt))
                .setMessage(getString(R.string.meeting_whistling_noise_tip))
                .setLeftBtnText(getString(R.string.meeting_whistling_no))
                .setRightBtnText(getString(R.string.meeting_whistling_yes))
                .setLeftClickListener {
                    mWhistlingNoiseDialog = null
                }
                .setOnCancelListener {
                    mWhistlingNoiseDialog = null
                }
                .setRightClickListener {
                    // Accepting mutes the microphone and turns the speaker off.
                    meetingDetailPresenter.enableAudio(false)
                    meetingDetailPresenter.enableSpeaker(this@AMUIMeetingDetailActivity, false)
                    mWhistlingNoiseDialog = null
                }
                .safeShow(this, "confirm_dialog")
        }
    }

    override fun onMeetingStatusChanged(status: AMSDKMeetingStatus) {
        when (status) {
            // A successful rejoin closes the reconnect dialog and allows a later one.
            AMSDKMeetingStatus.STATUS_JOINED -> {
                dismissProgressDialog()
                mReconnectingDialogShowing = false
            }
            AMSDKMeetingStatus.STATUS_REJOINING -> {
                // No reconnect dialog once the meeting is finishing, and none while one is already
                // up.
                if (!mReconnectingDialogShowing && !isMeetingFinishing) {
                    showProgressDialog(R.string.meeting_connecting_tip, false)
                    mReconnectingDialogShowing = true
                }
            }
            else -> {
                // do nothing
            }
        }
    }

    override fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean) {
        // When one's own outgoing stream stops while the camera is on, the user is offered to turn
        // the camera off. A remote stream that stops shows a closable tip.
        if (client.isPublisher) {
            if (!streamActive && client.isVideoOn) {
                showConfirmDialog(
                    R.string.meeting_dialog_prompt,
                    R.string.meeting_network_close_video_tip,
                    R.string.meeting_network_close_cancel,
                    R.string.meeting_network_close_confirm,
                    Runnable { meetingDetailPresenter.enableCamera(false) }
                )
            }
        } else {
            if (!streamActive) {
                showTipWithCloseAction(
                    R.string.meeting_no_video_streaming,
                    R.drawable.ic_meeting_tip_close
                )
            }
        }
    }

    override fun onAudioOutputChanged(audioDeviceType: AMUIAudioDeviceType, firstTime: Boolean) {
        // The toast text for whichever output device was selected.
        val switchTipRes: Int
        // Sets the speaker icon on both the ongoing and full-screen buttons. Earpiece and wired
        // headset share the same icon and differ only in toast text.
        when (audioDeviceType) {
            AMUIAudioDeviceType.BLUETOOTH -> {
                val drawable =
                    ContextCompat.getDrawable(this, R.drawable.ic_meeting_audio_bluetooth)
                mSpeakerCtrlBtn?.setImageDrawable(drawable)
                mFSSpeakerCtrl?.setImageDrawable(drawable)
                switchTipRes = R.string.meeting_switch_to_bluetooth
            }
            AMUIAudioDeviceType.EARPIECE -> {
                val drawable =
                    ContextCompat.getDrawable(this, R.drawable.ic_meeting_new_speaker_mute)
                mSpeakerCtrlBtn?.setImageDrawable(drawable)
                mFSSpeakerCtrl?.setImageDrawable(drawable)
                switchTipRes = R.string.meeting_switch_to_receiver
            }
            AMUIAudioDeviceType.SPEAKER_PHONE -> {
                val drawable = ContextCompat.getDrawable(this, R.drawable.ic_meeting_new_speaker_on)
                mSpeakerCtrlBtn?.setImageDrawable(drawable)
                mFSSpeakerCtrl?.setImageDrawable(drawable)
                switchTipRes = R.string.meeting_switch_to_speaker
            }
            AMUIAudioDeviceType.WIRED_HEADSET -> {
                val drawable =
                    ContextCompat.getDrawable(this, R.drawable.ic_meeting_new_speaker_mute)
                mSpeakerCtrlBtn?.setImageDrawable(drawable)
                mFSSpeakerCtrl?.setImageDrawable(drawable)
                switchTipRes = R.string.meeting_switch_to_headphones
            }
        }
        // No toast for the first report, which is the initial route, and none before the meeting
        // is joined.
        if (switchTipRes != 0 && !firstTime) {
            if (meetingDetailPresenter.isMeetingJoined()) {
                showMeetingToast(this, getString(switchTipRes))
            }
        }
    }

    private fun showLeaveDialog(tips: String?) {
        // Passing null as the left text leaves the dialog with only a confirm button, which closes
        // the page.
        AMUIConfirmDialogFragment()
            .setTitle(getString(R.string.meeting_dialog_prompt))
            .setMessage(tips)
            .setLeftBtnText(null)
            .setRightBtnText(getString(R.string.meeting_common_confirm))
            .setRightClickListener {
                finish()
            }
            .safeShow(this, "confirm_dialog")
    }

    override fun onPermissionCheckResult(
        grantedPermission: List<PermissonResult>,
        deniedPermission: List<PermissonResult>
    ) {
        // Called by the presenter once its permission check finishes.
        handlePermissionResult(grantedPermission, deniedPermission)
    }

    private fun makeClientFullScreen(client: AMSDKMeetingClient?) {
        // A null client does nothing.
        client ?: return
        // A remote client's video is turned on for full screen unless save-flow is on; then the
        // avatar shows instead.
        if (!client.isPublisher && (!meetingDetailPresenter.saveFlowModeOpen)) {
            client.enableVideo(true, null)
        }
        // The adapter is told which client went full screen.
        mRenderListAdapter!!.onClientFullScreen(client)
        mFSMeetingTimeCenter!!.visibility = View.GONE
        mFullScreenStartTimestamp = System.currentTimeMillis()
        mFullScreenClient = client
        // HD video is requested for the full-screen client; quitFullscreen turns it off again.
        AMUIManagerHolder.curManager?.enableHDVideo(client, true)
        // The layer is filled before it is made visible, so it never shows stale content; the
        // toolbar is then shown and its auto-hide timer runs.
        willShowFullScreenSession(client)
        findViewById<View>(R.id.singleFullScreenLayout).visibility = View.VISIBLE
        showFSToolbar()
    }

    private fun adjustStatusHeight() {
        // Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0
        // when it does not exist, and then no adjustment happens.
        val resId = baseContext.applicationContext.resources.getIdentifier(
            "status_bar_height",
            "dimen",
            "android"
        )
        if (resId > 0) {
            val statusBarHeight =
                baseContext.applicationContext.resources.getDimensionPixelSize(resId)
            // One ConstraintSet is built up in two steps: first for the ongoing toolbar, applied
            // to its parent, then for the full-screen toolbar, applied to that one's parent.
            val set = ConstraintSet()
            // adjust on non full screen view
            set.apply {
                connect(R.id.ongoing_toolbar, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                connect(R.id.ongoing_toolbar, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                // The toolbar's top margin equals the status-bar height, so a 72 px status bar
                // puts the toolbar 72 px down; its height is fixed at 56 dp.
                setMargin(R.id.ongoing_toolbar, ConstraintSet.TOP, statusBarHeight)
                constrainHeight(R.id.ongoing_toolbar, dpToPx(this@AMUIMeetingDetailActivity, 56))

                applyTo(mMeetingToolbar!!.parent as ConstraintLayout)
            }
            // adjust on full screen view
            set.apply {
                connect(R.id.single_full_toolbar, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                connect(R.id.single_full_toolbar, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                // The full-screen toolbar gets the same top margin but wraps its content.
                setMargin(R.id.single_full_toolbar, ConstraintSet.TOP, statusBarHeight)
                constrainHeight(R.id.single_full_toolbar, ConstraintSet.WRAP_CONTENT)

                applyTo(mFSToolbar!!.parent as ConstraintLayout)
            }
        }
    }

    private fun adjustViewLayoutParams(isLandScape: Boolean, changeTipsVisibility: Boolean) {
        // Refreshes the page dots, the member count and the grid constraints. One tile fills the
        // parent and is centred. Several tiles fill the parent in landscape; in portrait the
        // height is computed from rows and columns.
        mRenderListAdapter?.let { adapter ->
            mPageIndicator?.setItemCount(Math.ceil(adapter.getItemCount() / 9.0).toInt())
            // The member count label changes only when the count is positive, so 0 keeps the
            // previous text.
            val onlineMemberCount = meetingDetailPresenter.getOnlineMemberCount()
            if (onlineMemberCount > 0) {
                mMemberCount?.text = onlineMemberCount.toString()
            }
            // Page dots use nine tiles per page: 10 tiles give 2 dots, and 9 give 1.
            if (onlineMemberCount > 1) {
                mShowRatePage = true
            }
            // With a single tile the main-speaker label is hidden and the grid is pinned to all
            // parent edges and centred.
            if (adapter.getItemCount() == 1) {
                mMainSpeakerLy?.visibility = View.GONE
                checkTopToast()
                val set = ConstraintSet()
                val videoRenderList = mVideoRenderGrid ?: return
                val layout = videoRenderList.parent as? ConstraintLayout ?: run {
                    AMUISDKLogger.w(
                        this,
                        TAG,
                        "video render list is not in ConstraintLayout"
                    )
                    return
                }
                val id = videoRenderList.id
                set.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                set.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                set.centerVertically(id, ConstraintSet.PARENT_ID)
                set.applyTo(layout)
                return
            } else {
                checkTopToast()
                // Returns before relayout while the adapter reports no columns, which also keeps
                // the division below from seeing zero.
                if (adapter.getCol() <= 0) {
                    return
                }
                mVideoRenderGrid?.let { videoRenderList ->
                    val layout = videoRenderList.parent as? ConstraintLayout ?: run {
                        AMUISDKLogger.w(this, TAG, "video render list is not in ConstraintLayout")
                        return
                    }
                    val id = videoRenderList.id
                    // In landscape a height of 0 under the top and bottom constraints lets the
                    // grid stretch between parent edges.
                    if (isLandScape) {
                        ConstraintSet().apply {
                            connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                            connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                            connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                            connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                            constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
                            constrainHeight(id, 0)
                            applyTo(layout)
                        }
                    } else {
                        // In portrait each row is one column width tall and the total is capped at
                        // the screen width. On a 1080 px screen with 2 columns, 1 row gives 540
                        // px, and 3 rows give 1620, capped to 1080.
                        val colHeight = mScreenWidth / adapter.getCol()
                        val height = adapter.getRow() * colHeight
                        // The grid is centred on the guide line.
                        val adjustHeight = Math.min(height, mScreenWidth)
                        ConstraintSet().apply {
                            connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                            connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                            constrainHeight(id, adjustHeight)
                            constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
                            centerVertically(id, R.id.guide_line)
                            applyTo(layout)
                        }
                    }
                }
            }
        }
    }

    private fun hideStatusBar() {
        // Hides the status bar but keeps laying content out behind it, so the layout does not jump
        // when it toggles.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    private fun showStatusBar() {
        // Shows the status bar again while keeping content laid out behind it.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    private fun hideFSToolbar() {
        // Slides the toolbar and controls out and leaves them INVISIBLE, so their space is kept.
        // The centred time label fades in because the toolbar's time is hidden.
        AMUIAnimateUtils.slideOutFromBottom(mFSBottomCtrls)
        AMUIAnimateUtils.slideOutFromTop(mFSToolbar)
        // The full-screen tap handler and onBackPressed read the toolbar's visibility to tell
        // which state the layer is in.
        mFSToolbar!!.visibility = View.INVISIBLE
        mFSBottomCtrls!!.visibility = View.INVISIBLE
        AMUIAnimateUtils.fadeInView(mFSMeetingTimeCenter)
        mFSMeetingTimeCenter!!.visibility = View.VISIBLE
    }

    private fun showFSToolbar() {
        // Slides the toolbar and controls in and hides the centred time label.
        AMUIAnimateUtils.slideFromTopInAnimate(mFSToolbar)
        AMUIAnimateUtils.slideFromBottomInAnimate(mFSBottomCtrls)
        mFSToolbar!!.visibility = View.VISIBLE
        mFSBottomCtrls!!.visibility = View.VISIBLE

        // 隐藏时间
        mFSMeetingTimeCenter!!.visibility = View.GONE

        // The emoji overlay is shown together with the controls.
        mEmojiShowHelper!!.show()
    }

    private fun showLeaveFragment() {
        // Guards against a second sheet; onLeaveFragmentDismiss clears the flag.
        if (isLeaveFragmentShowing) return
        isLeaveFragmentShowing = true
        val fragment = AMUILeaveMeetingFragment()
        // The sheet gets the host flag and the online count to choose its options; its choices
        // come back through onLeaveMeetingClick and onFinishMeetingClick.
        fragment.setData(
            meetingDetailPresenter.isHost,
            meetingDetailPresenter.getOnlineMemberCount()
        )
        fragment.setLeaveListener(this)
        fragment.safeShow(this, "leave_fragment")
    }

    private fun initViewClickListeners() {
        // The ongoing and full-screen controls share listeners, so both layers behave the same.
        mCameraCtrlBtn?.setOnClickListener(mVideoTriggerListener)
        mFSCameraCtrl?.setOnClickListener(mVideoTriggerListener)

        mAudioCtrlBtn?.setOnClickListener(mAudioTriggerListener)
        mFSAudioCtrl?.setOnClickListener(mAudioTriggerListener)

        mSpeakerCtrlBtn?.setOnClickListener(mSpeakerTriggerListener)
        mFSSpeakerCtrl?.setOnClickListener(mSpeakerTriggerListener)

        mCameraSwitchBtn?.setOnClickListener(mCameraSwitchListener)
        mFSCameraSwitchCtrl?.setOnClickListener(mCameraSwitchListener)

        mOngoingHangupBtn?.setOnClickListener(mHangupClickListener)
        mFSHangupBtn?.setOnClickListener(mHangupClickListener)

        // 点击底部栏表情按钮
        val emojiBtn = findViewById<View>(R.id.meetingOngoingLayout)
            .findViewById<View>(R.id.actionLayoutEmoji)
        // This lookup throws if the ongoing layout has no emoji button.
        emojiBtn.setOnClickListener(mEmojiClickListener)
        mFSEmojiCtrl?.setOnClickListener(mEmojiClickListener)

        // 点击底部栏聊天按钮
        actionLayoutChat?.setOnClickListener(mChatClickListener)
        mFSChatCtrl?.setOnClickListener(mChatClickListener)

        // 查看成员列表的入口
        btnMemberListEntry?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(
                    this@AMUIMeetingDetailActivity,
                    AMUIMeetingMemberListActivity::class.java
                )
                // The member list is told that the viewer is in the meeting, and whether the
                // viewer is host.
                intent.putExtra("isSelfOnGoing", true)
                intent.putExtra("isMaster", meetingDetailPresenter.isHost)
                startActivity(intent)
                AMUIPageTrace.onPageEvent(
                    getPageName(),
                    "tapMeetingParticipants"
                )
            }
        })

        // 唤醒悬浮窗
        btnFloatingWindow?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The floating window follows the main speaker, or oneself when none is known;
                // with neither, the tap does nothing.
                var cacheMeetingClient = mMainSpeaker
                if (cacheMeetingClient == null) {
                    cacheMeetingClient = meetingDetailPresenter.getPublisherClient()
                }
                if (cacheMeetingClient != null) {
                    AMUIFloatingWindowManager.showFloating(
                        this@AMUIMeetingDetailActivity,
                        cacheMeetingClient,
                        meetingDetailPresenter.getEglBase()
                    )
                }
            }
        })

        // 点击全屏
        val fullscreen = findViewById<View>(R.id.singleFullScreenLayout)
        // A tap on the full-screen layer toggles the toolbar and status bar together. Showing them
        // restarts the 5 second auto-hide.
        fullscreen.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mFSToolbar!!.visibility == View.VISIBLE) {
                    hideFSToolbar()
                    hideStatusBar()
                } else {
                    showFSToolbar()
                    showStatusBar()
                    startHideFSMenuTask()
                }
            }
        })

        // 退出全屏
        mFSQuitBtn?.isEnabled = true
        mFSQuitBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                quitFullscreen()
            }
        })

        // 查看更多功能的入口
        btnActionMore?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The sheet gets the voice-only and save-flow states; its actions return to
                // onOpenSaveFlowClick, onOpenBeautifyModeClick and the other listener methods.
                val curJoinConfig = AMUIManagerHolder.curJoinConfig!!
                // Keeps a reference to the sheet that was shown.
                showingBottomSheet = AMUIMeetingMoreActionFragment.create(
                    this@AMUIMeetingDetailActivity,
                    !curJoinConfig.enableVideo,
                    meetingDetailPresenter.saveFlowModeOpen
                ).setClickListener(this@AMUIMeetingDetailActivity).safeShow(
                    this@AMUIMeetingDetailActivity,
                    "more_action_sheet"
                )
                AMUIPageTrace.onPageEvent(
                    getPageName(),
                    "tapMoreAction"
                )
            }
        })
    }

    private fun checkMeetingControlVisible() {
        // Portrait tap: makes the controls visible but never hides them. The tip container comes
        // back only if its tip was not closed.
        val isMultiRenderClients =
            mRenderListAdapter != null && mRenderListAdapter!!.itemCount > 1
        // True while the top tip is still open, not closed.
        val isTipOpen = !mMeetingTopTipView.isClosed
        if (!mMeetingTopTipView.isClosed) {
            var tipsContainer = findViewById<LinearLayout>(R.id.meetingTipsContainer)
            if (tipsContainer.visibility != View.VISIBLE) {
                tipsContainer = findViewById(R.id.meetingTipsContainer)
                tipsContainer.visibility = View.VISIBLE
            }
        }

        // 控制台
        val ongoingControl = findViewById<View>(R.id.ongoing_controls)
        // The main-speaker label comes back with the controls when the tip is closed or there are
        // several tiles.
        if (ongoingControl != null && ongoingControl.visibility != View.VISIBLE) {
            ongoingControl.visibility = View.VISIBLE
            // 提示条已关闭，或加载多路时显示
            if (!isTipOpen || isMultiRenderClients) {
                mMainSpeakerLy?.visibility = View.VISIBLE
            }
        }

        val ongoingOtherActions = findViewById<View>(R.id.ongoing_toolbar)
        ongoingOtherActions?.visibility = View.VISIBLE
    }

    private fun triggerMeetingControlVisibility() {
        // Landscape tap: toggles the tip container, the bottom controls and the toolbar. For
        // example, with the tip closed, three tiles and the controls showing, one tap hides
        // everything, and the next shows the controls and the main-speaker label again.
        val isMultiRenderClients =
            mRenderListAdapter != null && mRenderListAdapter!!.itemCount > 1
        // isTipShowing ends up true only when the tip is not closed and the tip view is VISIBLE.
        var isTipShowing = !mMeetingTopTipView.isClosed
        if (isTipShowing) {
            isTipShowing = mMeetingTopTipView.visibility == View.VISIBLE
        }
        // A closed tip keeps its container hidden; an open tip has its container toggled.
        if (mMeetingTopTipView.isClosed) {
            var tipsContainer = findViewById<LinearLayout>(R.id.meetingTipsContainer)
            tipsContainer.visibility = View.INVISIBLE
        } else {
            // 切换提示区域的显示和隐藏
            var tipsContainer = findViewById<LinearLayout>(R.id.meetingTipsContainer)
            if (tipsContainer.visibility == View.VISIBLE) {
                tipsContainer.visibility = View.INVISIBLE
            } else {
                tipsContainer.visibility = View.VISIBLE
            }
        }

        // 控制台
        val ongoingControl = findViewById<View>(R.id.ongoing_controls)
        // The main-speaker label hides with the controls. It comes back only with several tiles
        // and no tip showing, so the two do not overlap.
        if (ongoingControl != null) {
            if (ongoingControl.visibility == View.VISIBLE) {
                ongoingControl.visibility = View.INVISIBLE
                mMainSpeakerLy?.visibility = View.INVISIBLE
            } else {
                ongoingControl.visibility = View.VISIBLE
                if (!isTipShowing && isMultiRenderClients) {
                    mMainSpeakerLy?.visibility = View.VISIBLE
                }
            }
        }

        // The toolbar is toggled on its own, without regard to the controls' state.
        val ongoingOtherActions = findViewById<View>(R.id.ongoing_toolbar)
        if (ongoingOtherActions != null) {
            if (ongoingOtherActions.visibility == View.VISIBLE) {
                ongoingOtherActions.visibility = View.INVISIBLE
            } else {
                ongoingOtherActions.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 横屏
     */
    fun setLandscapeLayout() {
        val constraintSet = ConstraintSet()
        // Reapplies the bottom-controls constraints from the layout file and uses fit scaling, so
        // the whole frame shows.
        constraintSet.load(this, R.layout.layout_meeting_bottom_controls_new)
        constraintSet.applyTo(mFSBottomCtrls as ConstraintLayout?)
        mFSRenderView?.scalingType = AMSDKScalingType.SCALE_ASPECT_FIT
    }

    /**
     * 竖屏
     */
    fun setPortraitLayout() {
        val constraintSet = ConstraintSet()
        constraintSet.load(this, R.layout.layout_meeting_bottom_controls_new)
        constraintSet.applyTo(mFSBottomCtrls as ConstraintLayout?)
        // Same constraints, but with fill scaling, so the frame covers the view and may be
        // cropped.
        mFSRenderView?.scalingType = AMSDKScalingType.SCALE_ASPECT_FILL
    }

    override fun onOpenSaveFlowClick() {
        // Toggles save-flow through the presenter and confirms with a toast; the adapter then gets
        // the new state so tiles can react.
        if(meetingDetailPresenter.saveFlowModeOpen){
            meetingDetailPresenter.closeSaveFlowMode()
            showMeetingToast(this, getString(R.string.meeting_saveflow_toast_close))
        } else{
            meetingDetailPresenter.openSaveFlowMode()
            showMeetingToast(this, getString(R.string.meeting_saveflow_toast_open))
        }
        mRenderListAdapter?.setIsSavingFlow(meetingDetailPresenter.saveFlowModeOpen)
        val trackParam = HashMap<String, String>()
        trackParam["open"] = if (meetingDetailPresenter.saveFlowModeOpen) "true" else "false"
        AMUIPageTrace.onPageEvent(getPageName(), "changeSaveFlow", trackParam)
    }

    override fun onOpenBeautifyModeClick() {
        // Flips the presenter's beauty state. All rows are rebound only when oneself has a tile.
        val isOpen = !meetingDetailPresenter.isBeautifyOpen()
        AMUIPageTrace.onPageEvent(getPageName(), "tapChangeBeautify", "isOn", if(isOpen) "true" else "false")
        meetingDetailPresenter.openBeautifier(isOpen)
        meetingDetailPresenter.getPublisherClient()?.let {
            val index = mRenderListAdapter?.getUserIndex(it) ?: -1
            if (index != -1) {
                mRenderListAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onLeaveMeetingClick() {
        // A host may not leave while others are online unless another host exists; an alert
        // explains this instead. If the online client list is null, the host leaves without that
        // check.
        val publisherClient = AMUIManagerHolder.curManager?.publisherClient
        if(publisherClient?.isHost == true) {
            val onlineMemberCount = meetingDetailPresenter.getOnlineMemberCount()
            AMUIManagerHolder.curManager?.onlineClients?.let {
                if((onlineMemberCount > 1) && !AMUIMeetingConfigHelper.hasOtherHost(it)) {
                    // A second tap while the alert is showing does nothing.
                    if (needMackCoHostAlert != null) {
                        return
                    }
                    needMackCoHostAlert = AMUIAlertDialogFragment()
                        .setTitle(getString(R.string.meeting_leave_meeting_need_make_cohost_alert_title))
                        .setInfo(getString(R.string.meeting_leave_meeting_need_make_cohost_alert_summary))
                        .setButtonText(getString(R.string.meeting_common_confirm))
                        .setOnClickListener{ needMackCoHostAlert = null; }
                        .safeShow(this, "leave_confirm")
                    return
                }
            }
            // After leaving, the page closes through the user-action path of onMeetingFinish.
            meetingDetailPresenter.leaveMeeting()
            onMeetingFinish(null, true)
        } else {
            meetingDetailPresenter.leaveMeeting()
            onMeetingFinish(null, true)
        }
    }

    override fun onFinishMeetingClick() {
        // Ends the meeting through the presenter, then closes the page the same way as leaving.
        meetingDetailPresenter.finishMeeting()
        onMeetingFinish(null, true)
    }

    override fun onCallAllMemberClick() {

    }

    override fun onLeaveFragmentDismiss() {
        // Lets showLeaveFragment open the sheet again.
        isLeaveFragmentShowing = false
    }

    /**
     * Constant page name for tracing; it is also read during field initialisation, before
     * construction finishes.
     */
    override fun getPageName(): String {
        return "PageMeetingDetail"
    }

    /**
     * 展示带有提示内容的提示框，并提供关闭功能
     *
     * @param resId           提示内容
     * @param tipDrawableResId 提示框左边的图标
     */
    private fun showTipWithCloseAction(resId: Int, tipDrawableResId: Int) {
        mMeetingTopTipView.setTipAndClickToClose(resId, tipDrawableResId)
    }

    /**
     * 展示带有提示内容的提示框，并提供关闭功能
     *
     * @param msg             提示内容
     * @param tipDrawableResId 提示框左边的图标
     */
    private fun showTipWithCloseAction(msg: String, tipDrawableResId: Int) {
        mMeetingTopTipView.setTipAndClickToClose(msg, tipDrawableResId)
    }

    /**
     * 注册监听事件
     */
    private fun registerLeftEventListener() {
        // A quit event's isLeft value is passed on as userAction. True closes the page at once;
        // false, with no notice, only marks the page finishing and records the duration.
        mMeetingQuitReceiver = object : Observer<AMUIQuitMeetingEvent> {
            override fun onChanged(t: AMUIQuitMeetingEvent?) {
                if(t == null) return
                val action = t.isLeft
                onMeetingFinish(null, action)
            }
        }
        mMeetingQuitReceiver?.let {
            AMUIEventBus.quitMeetingEvent().observeForever(it)
        }
        // Both observers are forever observers and are removed in onDestroy.
        AMUIEventBus.leaveMeetingEvent().observeForever(mLeaveConfEventReceiver)
    }

    /**
     * 显示确认弹框
     *
     * @param titleRes       对话框标题资源ID
     * @param msgRes          对话框信息内容资源ID
     * @param cancelBtnRes    取消按钮资源ID
     * @param confirmBtnRes 确认按钮资源ID
     * @param runnable        点击确认后执行的操作
     */
    private fun showConfirmDialog(
        titleRes: Int,
        msgRes: Int,
        cancelBtnRes: Int,
        confirmBtnRes: Int,
        runnable: Runnable
    ) {
        // The left button only dismisses; the right button runs the given action.
        AMUIConfirmDialogFragment()
            .setTitle(getString(titleRes))
            .setMessage(getString(msgRes))
            .setLeftBtnText(getString(cancelBtnRes))
            .setRightBtnText(getString(confirmBtnRes))
            .setRightClickListener { runnable.run() }
            .safeShow(this, "confirm_dialog")
    }

    override fun onSingleClick(adapterPosition: Int) {
        // In portrait a tap only reveals the controls; in landscape it toggles them.
        if (!AMUIMeetingUtils.isScreenLand()) {
            checkMeetingControlVisible()
            return
        }
        triggerMeetingControlVisibility()
    }

    override fun onDoubleClick(adapterPosition: Int) {
        // Double-tap full screen needs at least two tiles; with one tile the grid already shows
        // it.
        if ((mRenderListAdapter == null) || (mRenderListAdapter!!.itemCount < 2)) {
            return
        }
        // An out-of-range position gives no user and nothing happens.
        mRenderListAdapter?.getUser(adapterPosition)?.let { makeClientFullScreen(it) }
    }

    override fun onSwitchStateChange(isOn: Boolean) {
        // The switcher's new state goes to the presenter, and all rows are rebound to reflect it.
        AMUIPageTrace.onPageEvent(getPageName(), "beautifyStatusChanged", "isOpen", if (isOn) "true" else "false")
        meetingDetailPresenter.openBeautifier(isOn)
        mRenderListAdapter?.notifyDataSetChanged()
    }

    private fun checkBeautifyConfig(user: AMSDKMeetingClient?) {
        // The beauty switcher shows only for one's own video while video is on and beauty is
        // available; it then reflects the current state.
        if (user?.isPublisher == true && user.isVideoOn) {
            if (meetingDetailPresenter.isBeautifyEnable()) {
                mBeautySwitcher?.visibility = View.VISIBLE
                mBeautySwitcher?.setSwitchState(meetingDetailPresenter.isBeautifyOpen())
            } else {
                mBeautySwitcher?.visibility = View.GONE
            }
        } else {
            mBeautySwitcher?.visibility = View.GONE
        }
    }

    /**
     * Hides the full-screen toolbar and the status bar if both are still showing.
     */
    private inner class FSToolsHideRunnable : Runnable {
        override fun run() {
            val fullScreenLayout = findViewById<View>(R.id.singleFullScreenLayout)
            // Checked again when run, so a timer left over after quitting full screen or after a
            // manual hide does nothing.
            if (fullScreenLayout.visibility == View.VISIBLE && mFSToolbar!!.visibility == View.VISIBLE) {
                hideFSToolbar()
                hideStatusBar()
            }
        }
    }

    companion object {
        /**
         * Log tag for this page.
         */
        private const val TAG = "AMUIMeetingDetailPage"
        /**
         * The two constants are passed to the grid's paging layout manager.
         */
        private const val HALF_SCREEN = 2
        private const val TWO_COLUM = 2
        /**
         * Holds the join config between launchMeeting and onCreate; it is process-wide and not
         * saved in the intent.
         */
        private var launchJoinConfig: AMUIMeetingJoinConfig? = null

        /**
         * Stores the config, initialises the client permission manager and starts the page; a
         * non-activity context needs NEW_TASK to start an activity.
         */
        fun launchMeeting(context: Context, config: AMUIMeetingJoinConfig) {
            try {
                launchJoinConfig = config
                AMUIClientPermissionApplyManager.initManager()
                Intent(context, AMUIMeetingDetailActivity::class.java).run {
                    if (context !is Activity) {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(this)
                }
            } catch (e: Exception) {
                // Launch failures are only printed, so the caller gets no error.
                e.printStackTrace()
            }
        }
    }

}

package com.alibaba.alimeeting.uisdk.detail

import android.content.res.Configuration
import android.os.Build
import android.os.PowerManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseBottomSheetFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIMeetingBaseActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUILeaveMeetingFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatMsgManager
import com.alibaba.alimeeting.uisdk.detail.plugins.emcee.AMUIDefaultUnMuteEventReceiver
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.AMUIChatEmojiShowHelper
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.IAMUIEmojiSelectListener
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIFloatingWindowManager
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingUtils
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIBeautifySwitcher
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMeetingEntryTextView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPageRecyclerView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPagerGridLayoutManager
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPagerGridSnapHelper
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIRenderListAdapter
import com.alibaba.alimeeting.uisdk.event.AMUIEventBus
import com.alibaba.alimeeting.uisdk.event.AMUILeaveConferenceEvent
import com.alibaba.alimeeting.uisdk.event.AMUIQuitMeetingEvent
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.AMUISchedulerUtils
import com.alibaba.alimeeting.uisdk.utils.getScreenWith
import com.alibaba.alimeeting.uisdk.utils.showMeetingDetail
import com.obravex.meeting.api.member.AMSDKMeetingClient

// This file is one part of the activity class, covering the meeting UI setup,
// lifecycle callbacks, configuration changes and the meeting timer display.
// Members used here but declared in the other parts:
//   private val mPageListener: AMUIPagerGridLayoutManager.IAMUIPageListener
//   private fun checkChatMsgState(newMsg: Boolean)
//   private fun updateCameraStatus(open: Boolean)
//   private fun updateAudioStatus(mute: Boolean)
//   private fun quitFullscreen()
//   private fun checkMeetingJoinedUI()
//   private fun adjustViewLayoutParams(isLandScape: Boolean, changeTipsVisibility: Boolean)
//   private fun showLeaveFragment()
//   private fun checkMeetingControlVisible()
class AMUIMeetingDetailActivity : AMUIMeetingBaseActivity(),
    IAMUIMeetingDetailView,
    IAMUIMeetingControlClickListener,
    AMUIRenderListAdapter.IAMUIRenderListClickListener,
    AMUILeaveMeetingFragment.IAMUILeaveMeetingListener,
    AMUIBeautifySwitcher.IAMUISwitchStateChangeListener,
    IAMUIEmojiSelectListener {


    companion object {
        private const val TAG = "AMUIMeetingDetailPage"

        private const val HALF_SCREEN = 2
        private const val TWO_COLUM = 2

    }

    private var mRenderListAdapter: AMUIRenderListAdapter? = null
    private var mVideoRenderGrid: AMUIPageRecyclerView? = null
    private var mHasCameraPermission = true

    private lateinit var meetingDetailPresenter: AMUIMeetingDetailPresenter
    private var mUnmuteRequestEventReceiver: AMUIDefaultUnMuteEventReceiver? = null
    private var mMeetingQuitReceiver: Observer<AMUIQuitMeetingEvent>? = null
    /**
     * A leave conference event closes this page; the observer is removed in onDestroy.
     */
    private val mLeaveConfEventReceiver = Observer<AMUILeaveConferenceEvent> { finish() }

    private var txtMeetingDuration: TextView? = null
    private var txtMeetingInfo: TextView? = null

    private var showingBottomSheet: AMUIBaseBottomSheetFragment? = null


    private fun initData() {
        initRecyclerView()
        //show topToolbar data and join meeting
        mRenderListAdapter?.setIsSavingFlow(meetingDetailPresenter.saveFlowModeOpen)
        populateViewContent()
        meetingDetailPresenter.joinMeeting(this)
    }


    private fun populateViewContent() {
        // A join config must be set before this page starts; a null config throws here.
        val curJoinConfig = AMUIManagerHolder.getCurJoinConfig()!!
        var switchBtnDrawableForCamera = R.drawable.bg_meeting_new_video_switch_selector
        mCameraSwitchBtn?.setBackgroundResource(switchBtnDrawableForCamera)
        mFSCameraSwitchCtrl?.setBackgroundResource(switchBtnDrawableForCamera)
        // The video text and enabled camera button need both video in the join config and camera
        // permission; otherwise the voice text is shown and both camera controls are disabled.
        if (curJoinConfig.enableVideo && mHasCameraPermission) {
            mCameraSwitchBtn?.isEnabled = true
            updateCameraStatus(true)
            txtMeetingInfo?.text = getString(R.string.meeting_in_meeting, curJoinConfig.meetingCode)
            val enteringText = resources.getString(R.string.meeting_is_entering_video)
            val layout = findViewById<View>(R.id.meetingInitialLayout)
            val loadingTips = layout.findViewById<AMUIMeetingEntryTextView>(R.id.initialLoadingTips)
            loadingTips.setText(enteringText)
        } else {
            txtMeetingInfo?.text = getString(R.string.meeting_in_meeting_voice, curJoinConfig.meetingCode)
            val enteringText = resources.getString(R.string.meeting_is_entering_voice)
            val layout = findViewById<View>(R.id.meetingInitialLayout)
            val loadingTips = layout.findViewById<AMUIMeetingEntryTextView>(R.id.initialLoadingTips)
            loadingTips.setText(enteringText)
            updateCameraStatus(false)
            mCameraSwitchBtn?.isEnabled = false
            mFSCameraSwitchCtrl?.isEnabled = false
        }
        findViewById<LinearLayout>(R.id.layoutMeetingDetail).setOnClickListener { view ->
            showMeetingDetail(view, this@AMUIMeetingDetailActivity, curJoinConfig.meetingDetail)
        }
    }

    private fun initRecyclerView() {
        mVideoRenderGrid?.run {
            // The grid height is set to the screen width. With no grid view, no adapter is created
            // and mRenderListAdapter stays null.
            layoutParams = layoutParams.apply { height = getScreenWith() }
        } ?: kotlin.run {
            AMUISDKLogger.w(this, TAG, "init video render list failed! render list is null")
            return
        }
        // A paging grid of 2 by 2 cells; the page listener is set before the adapter is built.
        val manager = AMUIPagerGridLayoutManager(HALF_SCREEN, TWO_COLUM, 1)
        manager.setPageListener(mPageListener)
        mRenderListAdapter = AMUIRenderListAdapter(this, meetingDetailPresenter.eglBase, manager, mVideoRenderGrid!!).apply {
            this.setRenderListClickListener(this@AMUIMeetingDetailActivity)
        }
        mVideoRenderGrid?.run {
            adapter = mRenderListAdapter
            layoutManager = manager
        }
        // The snap helper is attached after the layout manager is set on the grid.
        val helper = AMUIPagerGridSnapHelper()
        helper.attachToRecyclerView(mVideoRenderGrid)

    }
    override fun onBackPressed() {
        val singleFullScreenLayout = findViewById<View>(R.id.singleFullScreenLayout)
        // Back first leaves fullscreen, but only when the fullscreen layout and its toolbar are
        // both visible; otherwise it opens the leave dialog unless one is already showing.
        if (singleFullScreenLayout.visibility == View.VISIBLE && mFSToolbar?.visibility == View.VISIBLE) {
            quitFullscreen()
            return
        }
        if (!isLeaveFragmentShowing) {
            showLeaveFragment()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        //dismiss the bottomSheet when start screen rotation event
        if (showingBottomSheet != null && showingBottomSheet!!.isAdded && showingBottomSheet!!.isVisible) {
            showingBottomSheet?.dismiss()
        }
        AMUIMeetingUtils.setScreenLand(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        //wait for the rotation to settle before relayout, shorter on newer Android versions
        val delayTime = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            75
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            300
        } else 500
        AMUISchedulerUtils.scheduleMain(Runnable {
            //screen rotation
            if (!AMUIMeetingUtils.isScreenLand()) {
                checkMeetingControlVisible()
            }
            // The span count must change before the layout params and the full rebind below, so
            // every holder lays out with the new count.
            mRenderListAdapter!!.updateSpanCount()
            adjustViewLayoutParams(AMUIMeetingUtils.isScreenLand(), false)
            //notify all holder to change the view state and layout
            mRenderListAdapter!!.notifyDataSetChanged()

        }, delayTime.toLong())
    }


    override fun onResume() {
        super.onResume()
        // A pending floating request is cleared on every resume; the main speaker is used, or the
        // publisher client when there is none.
        if (AMUIFloatingWindowManager.checkAndClearFloatingRequest()) {
            AMUIFloatingWindowManager.tryShowFloatingWindow(this, mMainSpeaker
                    ?: meetingDetailPresenter.publisherClient!!, meetingDetailPresenter.eglBase)
        }
        // Returning here means the chat page is no longer open, so the unread state is checked
        // again.
        mIsInMeetingChat = false
        checkChatMsgState(AMUIChatMsgManager.hasNewMessage)
        // The wake lock taken on resume is released in onDestroy.
        mWakeLock?.acquire()
    }

    override fun onBackgroundToForeground(saveFlowOpen: Boolean, videoOnBeforeBK: Boolean) {
        val curJoinConfig = AMUIManagerHolder.getCurJoinConfig()!!
        // The camera is reopened only if the join config allows video, flow saving is off, and
        // video was on before going to the background.
        if (!curJoinConfig.enableVideo || saveFlowOpen || !videoOnBeforeBK) return
        //open the camera when back to foreground
        AMUIManagerHolder.getCurManager()?.publisherClient?.enableVideo(true, null)
        // A second check after 1000 ms turns video on again only if it is still off, so a call
        // that did not take effect is repeated once.
        AMUISchedulerUtils.scheduleMain(Runnable {
            //make sure the camera is on again once the page is back in the foreground
            AMUIManagerHolder.getCurManager()?.publisherClient?.let {
                if (!it.isVideoOn) it.enableVideo(true, null)
            }
        }, 1000)
    }

    override fun finishView() {
        finish()
    }

    override fun onDestroy() {
        mWakeLock?.release()
        mEmojiShowHelper?.release()
        super.onDestroy()
        // Both observers are removed by hand, including the observeForever registration made in
        // onMeetingJoined.
        mMeetingQuitReceiver?.let { AMUIEventBus.quitMeetingEvent().removeObserver(it) }
        mMeetingQuitReceiver = null
        AMUIEventBus.leaveMeetingEvent().removeObserver(mLeaveConfEventReceiver)
        // A failing presenter teardown must not stop the unmute receiver release or the meeting
        // leave that follow.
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
        // While the floating window is showing, the meeting stays joined and the current manager
        // is kept so the window can go on using it; otherwise this page leaves the meeting and
        // clears the manager.
        if (!AMUIFloatingWindowManager.isShowing()) {
            AMUIManagerHolder.getCurManager()?.leaveMeeting()
            AMUIManagerHolder.setCurManager(null)
        }
    }

    override fun onMeetingJoined() {
        AMUIChatMsgManager.onMeetingJoined(meetingDetailPresenter.meetingUuid)
        AMUIManagerHolder.getCurManager()?.publisherClient?.let {
            updateCameraStatus(it.isVideoOn)
            // updateAudioStatus expects a mute flag, so audio on is passed as false.
            updateAudioStatus(!it.isAudioOn)
        }
        mMeetingJoinTimestamp = System.currentTimeMillis()
        // The unmute receiver is registered only once even if the join callback repeats.
        if (mUnmuteRequestEventReceiver == null) {
            AMUIDefaultUnMuteEventReceiver(this).apply {
                mUnmuteRequestEventReceiver = this
                AMUIEventBus.unMuteRequestEvent().observeForever(this)
            }
        }
        checkMeetingJoinedUI()
    }

    override fun updateMeetingTime(timeInMills: Long) {
        // A page that is closing skips the update, so no text is set on views being torn down.
        if (isFinishing) {
            return
        }
        // The value is split as whole seconds, so 3725 shows as 01:02:05; hours are not capped at
        // 24, so 90000 shows as 25:00:00.
        val hours = timeInMills / (60 * 60)
        val minute = timeInMills % (60 * 60) / 60
        val second = timeInMills % 60
        val meetingTime = String.format("%02d:%02d:%02d", hours, minute, second)
        txtMeetingDuration?.text = meetingTime
        mFSMeetingTime?.text = meetingTime
        mFSMeetingTimeCenter?.text = meetingTime

    }

    private var mMeetingJoinTimestamp: Long = 0
    private var isLeaveFragmentShowing = false

    private var mIsInMeetingChat = false

    private var mFSToolbar: View? = null
    private var mFSMeetingTime: TextView? = null
    private var mFSCameraSwitchCtrl: View? = null
    private var mCameraSwitchBtn: View? = null
    private var mWakeLock: PowerManager.WakeLock? = null
    private var mEmojiShowHelper: AMUIChatEmojiShowHelper? = null

    private var mMainSpeaker: AMSDKMeetingClient? = null
    private var mFSMeetingTimeCenter: TextView? = null
}

package com.alibaba.alimeeting.uisdk.detail

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIMeetingBaseActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUILeaveMeetingFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.IAMUIEmojiSelectListener
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIAnimateUtils
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIBeautifySwitcher
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPageRecyclerView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIRenderListAdapter
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIUIIndicator
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.dpToPx
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.permission.PermissonResult

class AMUIMeetingDetailActivity : AMUIMeetingBaseActivity(), IAMUIMeetingDetailView,
    IAMUIMeetingControlClickListener,
    AMUIRenderListAdapter.IAMUIRenderListClickListener, AMUILeaveMeetingFragment.IAMUILeaveMeetingListener,
    AMUIBeautifySwitcher.IAMUISwitchStateChangeListener, IAMUIEmojiSelectListener {
    private lateinit var meetingDetailPresenter: AMUIMeetingDetailPresenter
    private var mRenderListAdapter: AMUIRenderListAdapter? = null
    private var mRcntPrgDlgShowing = false
    private var isMeetingFinishing = false
    private var mShowRatePage = false
    private var mScreenWidth = 0
    private var mWhistlingNoiseDialog: AMUIConfirmDialogFragment? = null
    private var mPageIndicator: AMUIUIIndicator? = null
    private var mMainSpeakerLy: ConstraintLayout? = null
    private var mSpeakerCtrlBtn: ImageView? = null
    private var mFSSpeakerCtrl: ImageView? = null
    private var mMemberCount: TextView? = null
    private var mFSMeetingTimeCenter: TextView? = null
    private var mFSToolbar: View? = null
    private var mFSBottomCtrls: View? = null
    private var mVideoRenderGrid: AMUIPageRecyclerView? = null
    private var mMeetingToolbar: View? = null

    override fun onWhistlingNoiseStatusChange() {
        // Only one whistling-noise dialog may be open at a time. Every button and cancel path
        // clears this field so a later noise event can prompt again.
        if (mWhistlingNoiseDialog != null) {
            return
        }
        // The prompt appears only while the local microphone is on, since it offers to turn audio
        // off.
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
                    // Accepting turns off both the microphone and the speaker, then clears the
                    // field so the guard above no longer blocks.
                    meetingDetailPresenter.enableAudio(false)
                    meetingDetailPresenter.enableSpeaker(this@AMUIMeetingDetailActivity, false)
                    mWhistlingNoiseDialog = null
                }
                .safeShow(this, "confirm_dialog")
        }
    }

    override fun onMeetingStatusChanged(status: AMSDKMeetingStatus) {
        when (status) {
            AMSDKMeetingStatus.STATUS_JOINED -> {
                dismissProgressDialog()
                // Reset so a later rejoin can show the connecting dialog again.
                mRcntPrgDlgShowing = false
            }
            AMSDKMeetingStatus.STATUS_REJOINING -> {
                // The flag keeps repeated rejoin events from stacking progress dialogs. No dialog
                // is shown once the meeting is finishing.
                if (!mRcntPrgDlgShowing && !isMeetingFinishing) {
                    showProgressDialog(R.string.meeting_connecting_tip, false)
                    mRcntPrgDlgShowing = true
                }
            }
            else -> {
                // do nothing
            }
        }
    }

    override fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean) {
        if (client.isPublisher()) {
            // The camera-off prompt appears only when the local publisher's stream drops while its
            // video is still on.
            if (!streamActive && client.isVideoOn()) {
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
        // Despite its name, this holds the toast text for whichever output device was selected.
        val meetingSwitchToBluetooth: Int
        when (audioDeviceType) {
            AMUIAudioDeviceType.BLUETOOTH -> {
                val drawable =
                    ContextCompat.getDrawable(this, R.drawable.ic_meeting_audio_bluetooth)
                mSpeakerCtrlBtn?.setImageDrawable(drawable)
                mFSSpeakerCtrl?.setImageDrawable(drawable)
                meetingSwitchToBluetooth = R.string.meeting_switch_to_bluetooth
            }
            AMUIAudioDeviceType.EARPIECE -> {
                val drawable =
                    ContextCompat.getDrawable(this, R.drawable.ic_meeting_new_speaker_mute)
                mSpeakerCtrlBtn?.setImageDrawable(drawable)
                mFSSpeakerCtrl?.setImageDrawable(drawable)
                meetingSwitchToBluetooth = R.string.meeting_switch_to_headphones
            }
            AMUIAudioDeviceType.SPEAKER_PHONE -> {
                val drawable = ContextCompat.getDrawable(this, R.drawable.ic_meeting_new_speaker_on)
                mSpeakerCtrlBtn?.setImageDrawable(drawable)
                mFSSpeakerCtrl?.setImageDrawable(drawable)
                meetingSwitchToBluetooth = R.string.meeting_switch_to_speaker
            }
            AMUIAudioDeviceType.WIRED_HEADSET -> {
                val drawable =
                    ContextCompat.getDrawable(this, R.drawable.ic_meeting_new_speaker_mute)
                mSpeakerCtrlBtn?.setImageDrawable(drawable)
                mFSSpeakerCtrl?.setImageDrawable(drawable)
                meetingSwitchToBluetooth = R.string.meeting_switch_to_receiver
            }
        }
        // No toast on the first report or before the meeting is joined, so the initial routing
        // stays silent.
        if (meetingSwitchToBluetooth != 0 && !firstTime) {
            if (meetingDetailPresenter.isMeetingJoined()) {
                showMeetingToast(this, getString(meetingSwitchToBluetooth))
            }
        }
    }

    private fun showLeaveDialog(tips: String) {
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
        handlePermissionResult(grantedPermission, deniedPermission)
    }

    private var mFullScreenStartTimestamp = 0L
    private var mFullScreenClient: AMSDKMeetingClient? = null
    private fun makeClientFullScreen(client: AMSDKMeetingClient?) {
        client ?: return
        // Remote video is requested only for other members, and only when save-flow mode is off.
        if (!client.isPublisher() && (!meetingDetailPresenter.getSaveFlowModeOpen())) {
            client.enableVideo(true, null)
        }
        // The adapter and full-screen views must be bound before this runs, or these non-null
        // assertions throw.
        mRenderListAdapter!!.onClientFullScreen(client)
        // The centered meeting time and the full-screen toolbars are shown alternately.
        // hideFSToolbar brings the time back.
        mFSMeetingTimeCenter!!.visibility = View.GONE
        mFullScreenStartTimestamp = System.currentTimeMillis()
        mFullScreenClient = client
        AMUIManagerHolder.getCurManager()?.enableHDVideo(client, true)
        willShowFullScreenSession(client)
        findViewById<View>(R.id.singleFullScreenLayout).visibility = View.VISIBLE
        showFSToolbar()
    }

    private fun adjustStatusHeight() {
        // getIdentifier returns 0 when the resource is absent, in which case no margins are
        // adjusted.
        val resId = baseContext.applicationContext.resources.getIdentifier(
            "status_bar_height",
            "dimen",
            "android"
        )
        if (resId > 0) {
            val statusBarHeight =
                baseContext.applicationContext.resources.getDimensionPixelSize(resId)
            val set = ConstraintSet()
            // adjust on non full screen view
            set.apply {
                connect(R.id.ongoing_toolbar, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                connect(R.id.ongoing_toolbar, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                // Both window modes keep SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, so content lies under
                // the status bar. This margin pushes the toolbar below it.
                setMargin(R.id.ongoing_toolbar, ConstraintSet.TOP, statusBarHeight)
                constrainHeight(R.id.ongoing_toolbar, dpToPx(this@AMUIMeetingDetailActivity, 56))

                applyTo(mMeetingToolbar!!.parent as ConstraintLayout)
            }
            // adjust on full screen view
            set.apply {
                connect(R.id.single_full_toolbar, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                connect(R.id.single_full_toolbar, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                setMargin(R.id.single_full_toolbar, ConstraintSet.TOP, statusBarHeight)
                constrainHeight(R.id.single_full_toolbar, ConstraintSet.WRAP_CONTENT)

                applyTo(mFSToolbar!!.parent as ConstraintLayout)
            }
        }
    }

    private fun adjustViewLayoutParams(isLandScape: Boolean, changeTipsVisibility: Boolean) {
        mRenderListAdapter?.let { adapter ->
            mPageIndicator?.setItemCount(Math.ceil(adapter.getItemCount() / 9.0).toInt())
            val onlineMemberCount = meetingDetailPresenter.getOnlineMemberCount()
            // The count label is left unchanged when no one is online.
            if (onlineMemberCount > 0) {
                mMemberCount?.text = onlineMemberCount.toString()
            }
            if (onlineMemberCount > 1) {
                // Once more than one member has been online, the rate page flag stays set. Nothing
                // here clears it.
                mShowRatePage = true
            }
            // A single tile fills the whole parent and the main-speaker area is hidden.
            if (adapter.getItemCount() == 1) {
                mMainSpeakerLy?.visibility = View.GONE
                checkTopToast()
                val set = ConstraintSet()
                // If the grid is missing, the method returns after the main-speaker area has
                // already been hidden.
                val videoRenderList = mVideoRenderGrid ?: return
                val layout = videoRenderList.parent as? ConstraintLayout ?: run {
                    AMUISDKLogger.w(
                        this,
                        "AMUIMeetingDetailPage",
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
                // A column count of zero or less would divide by zero in the portrait sizing
                // below.
                if (adapter.getCol() <= 0) {
                    return
                }
                mVideoRenderGrid?.let { videoRenderList ->
                    val layout = videoRenderList.parent as? ConstraintLayout ?: run {
                        AMUISDKLogger.w(this, "AMUIMeetingDetailPage", "video render list is not in ConstraintLayout")
                        return
                    }
                    val id = videoRenderList.id
                    if (isLandScape) {
                        ConstraintSet().apply {
                            connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                            connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                            connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                            connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                            constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
                            // A height of 0 means match-constraint, so in landscape the grid
                            // stretches between the parent's top and bottom.
                            constrainHeight(id, 0)
                            applyTo(layout)
                        }
                    } else {
                        // Cells are square, with side equal to screen width divided by columns.
                        // For example, width 1080 with 3 columns gives 360 per row. Two rows give
                        // 720, and four rows give 1440, which is capped at 1080.
                        val colHeight = mScreenWidth / adapter.getCol()
                        val height = adapter.getRow() * colHeight
                        val adjustHeight = Math.min(height, mScreenWidth)
                        ConstraintSet().apply {
                            connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                            connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                            constrainHeight(id, adjustHeight)
                            constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
                            // The portrait grid is centered on guide_line rather than on the
                            // parent.
                            centerVertically(id, R.id.guide_line)
                            applyTo(layout)
                        }
                    }
                }
            }
        }
    }

    private fun hideStatusBar() {
        // Adding FULLSCREEN hides the status bar while layout still extends beneath it.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    private fun showStatusBar() {
        // LAYOUT_STABLE keeps insets fixed while the status bar is visible again, so toolbar
        // margins do not jump.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    private fun hideFSToolbar() {
        AMUIAnimateUtils.slideOutFromBottom(mFSBottomCtrls)
        AMUIAnimateUtils.slideOutFromTop(mFSToolbar)
        // Visibility is set right after the slide animations start, so the toolbars stop taking
        // touches at once.
        mFSToolbar!!.visibility = View.INVISIBLE
        mFSBottomCtrls!!.visibility = View.INVISIBLE
        AMUIAnimateUtils.fadeInView(mFSMeetingTimeCenter)
        // The centered meeting time replaces the hidden toolbars.
        mFSMeetingTimeCenter!!.visibility = View.VISIBLE
    }
}

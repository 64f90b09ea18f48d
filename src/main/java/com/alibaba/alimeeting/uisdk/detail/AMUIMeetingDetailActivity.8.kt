package com.alibaba.alimeeting.uisdk.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.alibaba.alimeeting.uisdk.AMUIMeetingJoinConfig
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseBottomSheetFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIMeetingBaseActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUILeaveMeetingFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUIMeetingMoreActionFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.AMUIChatEmojiShowHelper
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.IAMUIEmojiSelectListener
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIFloatingWindowManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIClientPermissionApplyManager
import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIMeetingMemberListActivity
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIAnimateUtils
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIBeautifySwitcher
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMeetingTipsView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIRenderListAdapter
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.render.AMSDKScalingType
import com.obravex.meeting.api.render.AMSDKTextureRenderView

class AMUIMeetingDetailActivity :
    AMUIMeetingBaseActivity(), IAMUIMeetingDetailView,
    IAMUIMeetingControlClickListener,
    AMUIRenderListAdapter.IAMUIRenderListClickListener,
    AMUILeaveMeetingFragment.IAMUILeaveMeetingListener, AMUIBeautifySwitcher.IAMUISwitchStateChangeListener,
    IAMUIEmojiSelectListener {

    private var mCameraCtrlBtn: ImageView? = null
    private var mAudioCtrlBtn: View? = null
    private var mSpeakerCtrlBtn: ImageView? = null
    private var mCameraSwitchBtn: View? = null
    private var mFSToolbar: View? = null
    private var mFSMeetingTimeCenter: TextView? = null
    private var mFSCameraCtrl: View? = null
    private var mFSAudioCtrl: View? = null
    private var mFSSpeakerCtrl: ImageView? = null
    private var mFSCameraSwitchCtrl: View? = null
    private var mFSHangupBtn: View? = null
    private var mFSQuitBtn: View? = null
    private var mOngoingHangupBtn: View? = null
    private var actionLayoutChat: View? = null
    private var btnActionMore: View? = null
    private var mFSEmojiCtrl: View? = null
    private var mFSChatCtrl: View? = null

    private var mFSBottomCtrls: View? = null

    private var mEmojiShowHelper: AMUIChatEmojiShowHelper? = null

    private var btnMemberListEntry: View? = null
    private var btnFloatingWindow: View? = null

    private var mFSRenderView: AMSDKTextureRenderView? = null
    private var isLeaveFragmentShowing = false

    private var showingBottomSheet: AMUIBaseBottomSheetFragment? = null

    private var mMainSpeaker: AMSDKMeetingClient? = null
    private var mMainSpeakerLy: ConstraintLayout? = null
    private lateinit var mMeetingTopTipView: AMUIMeetingTipsView
    private var mRenderListAdapter: AMUIRenderListAdapter? = null
    private lateinit var meetingDetailPresenter: AMUIMeetingDetailPresenter

    private val mHangupClickListener =
        object : View.OnClickListener {
            override fun onClick(v: View) {
                AMUIPageTrace.onPageEvent(
                    pageName,
                    "tapLeaveMeeting"
                )
                showLeaveFragment()
            }
        }

    private fun showFSToolbar() {
        AMUIAnimateUtils.slideFromTopInAnimate(mFSToolbar)
        AMUIAnimateUtils.slideFromBottomInAnimate(mFSBottomCtrls)
        mFSToolbar!!.visibility = View.VISIBLE
        mFSBottomCtrls!!.visibility = View.VISIBLE

        // 隐藏时间
        mFSMeetingTimeCenter!!.visibility = View.GONE

        // Requires the emoji helper to be set up first, or the !! throws.
        mEmojiShowHelper!!.show()
    }

    private fun showLeaveFragment() {
        // The flag is set before the fragment is shown, so repeated hangup taps return early
        // instead of stacking leave dialogs.
        if (isLeaveFragmentShowing) return
        isLeaveFragmentShowing = true
        val fragment = AMUILeaveMeetingFragment()
        fragment.setData(
            meetingDetailPresenter.isHost,
            meetingDetailPresenter.onlineMemberCount
        )
        fragment.setLeaveListener(this)
        fragment.safeShow(this, "leave_fragment")
    }

    private fun initViewClickListeners() {
        // Each control has a normal and a fullscreen button sharing one listener, so both stay in
        // step.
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
        // The emoji button is looked up inside the ongoing layout, and the !!-free call throws if
        // it is absent.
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
                intent.putExtra("isSelfOnGoing", true)
                // The member list opens with the host flag taken from the presenter at tap time.
                intent.putExtra("isMaster", meetingDetailPresenter.isHost)
                startActivity(intent)
                AMUIPageTrace.onPageEvent(
                    pageName,
                    "tapMeetingParticipants"
                )
            }
        })

        // 唤醒悬浮窗
        btnFloatingWindow?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Prefer the current main speaker and fall back to the publisher client. If both
                // are null, no floating window is opened.
                var cacheMeetingClient = mMainSpeaker
                if (cacheMeetingClient == null) {
                    cacheMeetingClient = meetingDetailPresenter.publisherClient
                }
                if (cacheMeetingClient != null) {
                    AMUIFloatingWindowManager.showFloating(
                        this@AMUIMeetingDetailActivity,
                        cacheMeetingClient!!,
                        meetingDetailPresenter.eglBase
                    )
                }
            }
        })

        // 点击全屏
        val fullscreen = findViewById<View>(R.id.singleFullScreenLayout)
        fullscreen.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The toolbar's visibility drives the toggle. Showing it also schedules the
                // auto-hide task, so the fullscreen menu does not stay up.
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
                // Throws if no join config is held. The sheet receives the negation of
                // enableVideo, so it is true when video is off.
                val curJoinConfig = AMUIManagerHolder.getCurJoinConfig()!!
                // Keeps a reference to the sheet that was shown; the cast allows null.
                showingBottomSheet = AMUIMeetingMoreActionFragment.create(
                    this@AMUIMeetingDetailActivity,
                    !curJoinConfig.enableVideo,
                    meetingDetailPresenter.saveFlowModeOpen
                ).setClickListener(this@AMUIMeetingDetailActivity).safeShow(
                    this@AMUIMeetingDetailActivity,
                    "more_action_sheet"
                ) as AMUIBaseBottomSheetFragment?
                AMUIPageTrace.onPageEvent(
                    pageName,
                    "tapMoreAction"
                )
            }
        })
    }

    private fun checkMeetingControlVisible() {
        val isMultiRenderClients =
            mRenderListAdapter != null && mRenderListAdapter!!.itemCount > 1
        // Despite the name, isHideTips is true while the top tip is still open, not closed.
        val isHideTips = !mMeetingTopTipView.isClosed
        if (!mMeetingTopTipView.isClosed) {
            var tipsContainer = findViewById<LinearLayout>(R.id.meetingTipsContainer)
            if (tipsContainer.visibility != View.VISIBLE) {
                tipsContainer = findViewById(R.id.meetingTipsContainer)
                tipsContainer.visibility = View.VISIBLE
            }
        }

        // 控制台
        val ongoingControl = findViewById<View>(R.id.ongoing_controls)
        // This only runs when the console was not already visible. The main speaker strip is then
        // shown if the tip is closed or more than one client renders, e.g. tip open with itemCount
        // 2 still shows it.
        if (ongoingControl != null && ongoingControl.visibility != View.VISIBLE) {
            ongoingControl.visibility = View.VISIBLE
            // 提示条已关闭，或加载多路时显示
            if (!isHideTips || isMultiRenderClients) {
                mMainSpeakerLy?.visibility = View.VISIBLE
            }
        }

        val ongoingOtherActions = findViewById<View>(R.id.ongoing_toolbar)
        ongoingOtherActions?.visibility = View.VISIBLE
    }

    private fun triggerMeetingControlVisibility() {
        val isMultiRenderClients =
            mRenderListAdapter != null && mRenderListAdapter!!.itemCount > 1
        // isHideTips ends up true only when the tip is not closed and the tip view is VISIBLE.
        var isHideTips = !mMeetingTopTipView.isClosed
        if (isHideTips) {
            isHideTips = mMeetingTopTipView.visibility == View.VISIBLE
        }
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
        // Hiding the console also hides the main speaker strip. Showing it brings the strip back
        // only when no tip is on screen and more than one client renders: tip closed with
        // itemCount 3 shows the strip, while itemCount 1 leaves it hidden.
        if (ongoingControl != null) {
            if (ongoingControl.visibility == View.VISIBLE) {
                ongoingControl.visibility = View.INVISIBLE
                mMainSpeakerLy?.visibility = View.INVISIBLE
            } else {
                ongoingControl.visibility = View.VISIBLE
                if (!isHideTips && isMultiRenderClients) {
                    mMainSpeakerLy?.visibility = View.VISIBLE
                }
            }
        }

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
        constraintSet.load(this, R.layout.layout_meeting_bottom_controls_new)
        // Landscape and portrait load the same constraint layout, so only the scaling type differs
        // between them.
        constraintSet.applyTo(mFSBottomCtrls as ConstraintLayout?)
        // Aspect fit shows the whole frame inside the view.
        mFSRenderView?.scalingType = AMSDKScalingType.SCALE_ASPECT_FIT
    }

    /**
     * 竖屏
     */
    fun setPortraitLayout() {
        val constraintSet = ConstraintSet()
        constraintSet.load(this, R.layout.layout_meeting_bottom_controls_new)
        constraintSet.applyTo(mFSBottomCtrls as ConstraintLayout?)
        // Aspect fill covers the view and may crop the frame.
        mFSRenderView?.scalingType = AMSDKScalingType.SCALE_ASPECT_FILL
    }

    companion object {
        // 启动会议
        fun launchMeeting(context: Context, config: AMUIMeetingJoinConfig) {
            try {
                // The config is held statically rather than put in the Intent, so it must be set
                // before startActivity.
                launchJoinConfig = config
                AMUIClientPermissionApplyManager.initManager()
                val intent = Intent(context, AMUIMeetingDetailActivity::class.java)

                // 不是从activity中启动的，需要添加Task Flag
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

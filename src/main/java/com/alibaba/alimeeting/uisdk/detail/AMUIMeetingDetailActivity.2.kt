package com.alibaba.alimeeting.uisdk.detail

import android.annotation.SuppressLint
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIMeetingBaseActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUILeaveMeetingFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatMessageWrapper
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatMsgManager
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.AMUIChatEmojiShowHelper
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.IAMUIEmojiSelectListener
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIBeautifySwitcher
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIPageRecyclerView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIRenderListAdapter
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIUIIndicator
import com.alibaba.alimeeting.uisdk.utils.dpToPx
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * Meeting detail screen. It shows the loading layout while joining and the ongoing layout once in
 * the meeting, and it handles control clicks, leave confirmation, beauty switching and emoji chat.
 */
class AMUIMeetingDetailActivity :  AMUIMeetingBaseActivity(),
    IAMUIMeetingDetailView, IAMUIMeetingControlClickListener,
    AMUIRenderListAdapter.IAMUIRenderListClickListener,
    AMUILeaveMeetingFragment.IAMUILeaveMeetingListener, AMUIBeautifySwitcher.IAMUISwitchStateChangeListener,
    IAMUIEmojiSelectListener {

    private lateinit var meetingDetailPresenter: AMUIMeetingDetailPresenter

    // speaker status btn
    private var mSpeakerCtrlBtn: ImageView? = null

    private var mOngoingHangupBtn: View? = null

    private var mVideoRenderGrid: AMUIPageRecyclerView? = null

    // meeting ongoing layout
    private var btnMemberListEntry: View? = null
    private var btnFloatingWindow: View? = null

    // Toolbar
    private var btnActionMore: View? = null

    // Toolbar
    private var txtMeetingInfo: TextView? = null

    // Toolbar timer
    private var txtMeetingDuration: TextView? = null

    // left bottom
    private var mAudioCtrlBtn: View? = null
    private var mAudioCtrlTxt: TextView? = null
    private var mCameraCtrlBtn: ImageView? = null
    private var mCameraCtrlTxt: TextView? = null
    // right bottom
    private var mCameraSwitchBtn: View? = null

    // full screen controls
    private var mFSAudioCtrl: View? = null
    private var mFsAudioCtrlTxt: TextView? = null
    private var mFSCameraCtrl: View? = null
    private var mFsCameraCtrlTxt: TextView? = null
    private var mFSCameraSwitchCtrl: View? = null
    private var mFSChatCtrl: View? = null

    private var actionLayoutChat: View? = null

    private var mMeetingBotomCtrls: View? = null
    private var mMeetingToolbar: View? = null

    private var mPageIndicator: AMUIUIIndicator? = null

    private var mMemberCount: TextView? = null

    // main speaker
    private var mMainSpeakerLy: ConstraintLayout? = null
    private var mMainSpeakerTxt: TextView? = null

    private var mEmojiShowHelper: AMUIChatEmojiShowHelper? = null

    /**
     * The normal and full-screen chat icons are updated together so they always show the same
     * unread state.
     */
    private fun checkChatMsgState(newMsg: Boolean) {
        AMUISDKLogger.d(this, "AMUIMeetingDetailPage","checkChatMsgState $newMsg")
        if (newMsg) {
            actionLayoutChat?.findViewById<View>(R.id.icActionChat)?.setBackgroundResource(R.drawable.ic_meeting_action_chat_note)
            mFSChatCtrl?.findViewById<View>(R.id.icActionChat)?.setBackgroundResource(R.drawable.ic_meeting_action_chat_note)
        } else {
            actionLayoutChat?.findViewById<View>(R.id.icActionChat)?.setBackgroundResource(R.drawable.ic_meeting_action_chat)
            mFSChatCtrl?.findViewById<View>(R.id.icActionChat)?.setBackgroundResource(R.drawable.ic_meeting_action_chat)
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun initInitialViews() {
        // loading animation
        val initialView = findViewById<View>(R.id.meetingInitialLayout).findViewById<ImageView>(R.id.initialLoadingAnimation)
        // The safe cast gives null if the drawable is not an AnimationDrawable. The background is
        // then cleared and nothing is started.
        val loadingAnimation = ContextCompat.getDrawable(this, R.drawable.bg_meeting_video_loading) as? AnimationDrawable
        // setBackground exists only from API 16. Older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            initialView.background = loadingAnimation
        } else {
            initialView.setBackgroundDrawable(loadingAnimation)
        }
        // Starts the animation only if it is not already running, so a second call does not
        // restart it.
        if (loadingAnimation != null && !loadingAnimation.isRunning) {
            loadingAnimation.start()
        }

        // The title is left as it is in the layout when no meeting detail is available yet.
        val meetingDetail = meetingDetailPresenter.meetingDetail
        if (meetingDetail != null) {
            findViewById<View>(R.id.meetingInitialLayout).findViewById<TextView>(R.id.initialMeetingTitle).text = meetingDetail.subject
        }
        // hangup meeting
        findViewById<View>(R.id.meetingInitialLayout).findViewById<ImageView>(R.id.initialHangUp).setOnClickListener{
            // The hangup request goes out before the activity is finished, so leaving from the
            // loading screen still ends the call.
            meetingDetailPresenter.hangup()
            finish()
        }
    }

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

        mMainSpeakerLy?.visibility = View.GONE
        // Caps the main speaker label 48dp narrower than the screen. For example, a 1080px screen
        // at density 3 gives 1080 - 144 = 936px.
        var screenWidth = resources.displayMetrics.widthPixels;
        var fixedWidth = screenWidth - dpToPx(this, 48)
        mMainSpeakerLy?.maxWidth = fixedWidth;

        // The ongoing layout stays hidden until the meeting is joined. The views are looked up now
        // so that status updates can reach them first.
        findViewById<View>(R.id.meetingOngoingLayout)?.visibility = View.GONE

        // Initial state is camera open, microphone unmuted and speaker on.
        updateCameraStatus(true)
        updateAudioStatus(false)
        mSpeakerCtrlBtn?.isSelected = true

        mEmojiShowHelper = AMUIChatEmojiShowHelper(this)
        // This is a hard cast, so it throws if the layout has no emojiMessageList view.
        mEmojiShowHelper?.bindRecyclerView(findViewById<View>(R.id.emojiMessageList) as RecyclerView)
    }

    /**
     * isSelected means the camera is open, and the label offers the opposite action. The camera
     * switch button is only enabled while the camera is open, in both the normal and the
     * full-screen controls.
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
     * isSelected means the microphone is live, and the label names the action a tap would take.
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
     * The message is shown locally right away as well as sent, because onChatMessage ignores
     * messages whose sender is the publisher. With no meeting manager nothing is sent or shown,
     * but the trace event is still recorded.
     */
    override fun onEmojiSelected(emoji: Int) {
        val mgr = meetingDetailPresenter.meetingManager
        if (mgr != null) {
            val msg = AMSDKChatMessage()
            msg.timestamp = System.currentTimeMillis();
            msg.type = "interact"
            msg.identifier = emoji
            val publisher = mgr.publisherClient
            val name = publisher?.name;
            // No callback is passed, so a failed send is not reported here. The local echo below
            // appears whether or not the send succeeds.
            mgr.sendChatMessage(msg, null)
            val message = AMUIChatMessageWrapper(chatMessage = msg, isFromMe = true, speakerName = name)
            AMUIChatMsgManager.onChatMessage(message)

            mEmojiShowHelper?.newEmojiMessage(emoji, name, msg)
        }

        AMUIPageTrace.onPageEvent(getPageName(), "selectEmoj", "type", "${emoji}")
    }

    /**
     * The local user's own messages are skipped here because onEmojiSelected already adds them to
     * AMUIChatMsgManager and the emoji overlay. Recording them again would show them twice.
     */
    override fun onChatMessage(msg: AMSDKChatMessage, client: AMSDKMeetingClient) {
        if (!client.isPublisher) {
            // isFromMe is always false inside this branch, since only non-publisher senders reach
            // it.
            val message = AMUIChatMessageWrapper(chatMessage = msg, isFromMe = client.isPublisher, speakerName = client.name)
            AMUIChatMsgManager.onChatMessage(message)
        }
        when (msg.type) {
            "plainText" -> {
                if (client.isPublisher) {
                    return
                }
                // The chat icon changes only for text from others. Emoji messages go to the
                // overlay and leave the unread badge untouched.
                checkChatMsgState(AMUIChatMsgManager.hasNewMessage)
            }
            "interact" -> {
                if (client.isPublisher) {
                    return
                }
                mEmojiShowHelper?.newEmojiMessage(msg.identifier, client.name, msg)
            }
            "ask" -> {
                mEmojiShowHelper?.newEmojiMessage(msg.identifier, client.name, msg)
            }
        }
    }
}

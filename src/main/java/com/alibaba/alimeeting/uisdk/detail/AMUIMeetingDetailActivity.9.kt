package com.alibaba.alimeeting.uisdk.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import com.alibaba.alimeeting.uisdk.AMUIMeetingJoinConfig
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIAlertDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIMeetingBaseActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUILeaveMeetingFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.IAMUIEmojiSelectListener
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIClientPermissionApplyManager
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingConfigHelper
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingUtils
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIBeautifySwitcher
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMeetingTipsView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIRenderListAdapter
import com.alibaba.alimeeting.uisdk.event.AMUIEventBus
import com.alibaba.alimeeting.uisdk.event.AMUILeaveConferenceEvent
import com.alibaba.alimeeting.uisdk.event.AMUIQuitMeetingEvent
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.obravex.meeting.api.member.AMSDKMeetingClient
import java.util.HashMap

class AMUIMeetingDetailActivity : AMUIMeetingBaseActivity(), IAMUIMeetingDetailView, IAMUIMeetingControlClickListener, AMUIRenderListAdapter.IAMUIRenderListClickListener, AMUILeaveMeetingFragment.IAMUILeaveMeetingListener, AMUIBeautifySwitcher.IAMUISwitchStateChangeListener, IAMUIEmojiSelectListener {

    private lateinit var meetingDetailPresenter: AMUIMeetingDetailPresenter
    private var mRenderListAdapter: AMUIRenderListAdapter? = null
    private lateinit var mMeetingTopTipView:  AMUIMeetingTipsView
    private val mLeaveConfEventReceiver: Observer<AMUILeaveConferenceEvent> = object: Observer<AMUILeaveConferenceEvent> {
        override fun onChanged(t: AMUILeaveConferenceEvent?) {
            // Any leave-conference event closes this screen, whatever its content.
            finish()
        }
    }
    private var mMeetingQuitReceiver: Observer<AMUIQuitMeetingEvent>? = null
    private var mBeautySwitcher: AMUIBeautifySwitcher? = null
    private var isLeaveFragmentShowing = false
    private var needMackCoHostAlert: AMUIAlertDialogFragment? = null
    private var mFSToolbar: View? = null
    companion object {

        private var launchJoinConfig: AMUIMeetingJoinConfig? = null
        fun launchMeeting(context: Context, config: AMUIMeetingJoinConfig) {
            try {
                // Stored statically before the start so the new activity can read it once created;
                // it stays set even if the start fails below.
                launchJoinConfig = config
                AMUIClientPermissionApplyManager.initManager()
                val intent = Intent(context, AMUIMeetingDetailActivity::class.java)
                // A non-Activity context has no task to join, and Android rejects startActivity
                // from it unless FLAG_ACTIVITY_NEW_TASK is set.
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onOpenSaveFlowClick() {
        if(meetingDetailPresenter.saveFlowModeOpen){
            meetingDetailPresenter.closeSaveFlowMode()
            showMeetingToast(this, getString(R.string.meeting_saveflow_toast_close))
        } else{
            meetingDetailPresenter.openSaveFlowMode()
            showMeetingToast(this, getString(R.string.meeting_saveflow_toast_open))
        }
        // The adapter is synced from the presenter after the toggle, so it always shows the new
        // save-flow state.
        mRenderListAdapter?.setIsSavingFlow(meetingDetailPresenter.saveFlowModeOpen)
        val trackParam = HashMap<String, String>()
        trackParam["open"] = if (meetingDetailPresenter.saveFlowModeOpen) "true" else "false"
        AMUIPageTrace.onPageEvent(pageName, "changeSaveFlow", trackParam)
    }

    override fun onOpenBeautifyModeClick() {
        // This is the requested state, the opposite of the current one. It is logged before it is
        // applied.
        val isOpen = !meetingDetailPresenter.isBeautifyOpen()
        AMUIPageTrace.onPageEvent(pageName, "tapChangeBeautify", "isOn", if(isOpen) "true" else "false")
        meetingDetailPresenter.openBeautifier(isOpen)
        meetingDetailPresenter.publisherClient()?.let {
            val index = mRenderListAdapter?.getUserIndex(it) ?: -1
            // The list is redrawn only when the publisher is in it, since only its tile shows the
            // beautify effect.
            if (index != -1) {
                mRenderListAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onLeaveMeetingClick() {
        val publisherClient = AMUIManagerHolder.getCurManager()?.publisherClient
        if(publisherClient?.isHost == true) {
            val onlineMemberCount = meetingDetailPresenter.getOnlineMemberCount()
            AMUIManagerHolder.getCurManager()?.onlineClients?.let {
                // A host may not leave while others are online unless another host exists. If
                // onlineClients is null, this check is skipped and the host leaves directly.
                if((onlineMemberCount > 1) && !AMUIMeetingConfigHelper.hasOtherHost(it)) {
                    // A non-null field means the alert is already up, so repeated taps do not
                    // stack dialogs. The confirm button clears it.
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
            meetingDetailPresenter.leaveMeeting()
            onMeetingFinish(null, true)
        } else {
            meetingDetailPresenter.leaveMeeting()
            onMeetingFinish(null, true)
        }
    }

    override fun onFinishMeetingClick() {
        meetingDetailPresenter.finishMeeting()
        onMeetingFinish(null, true)
    }

    override fun onCallAllMemberClick() {

    }

    override fun onLeaveFragmentDismiss() {
        isLeaveFragmentShowing = false
    }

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
        mMeetingQuitReceiver = object : Observer<AMUIQuitMeetingEvent> {
            override fun onChanged(t: AMUIQuitMeetingEvent?) {
                // A null event carries no leave or quit flag and is ignored.
                if(t == null) return
                val action = t.isLeft
                // isLeft is passed straight through as the second argument of onMeetingFinish.
                onMeetingFinish(null, action)
            }
        }
        mMeetingQuitReceiver?.let {
            // observeForever is not tied to this activity's lifecycle, so the observer stays
            // registered until it is removed explicitly.
            AMUIEventBus.quitMeetingEvent().observeForever(it)
        }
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
        AMUIConfirmDialogFragment()
            .setTitle(getString(titleRes))
            .setMessage(getString(msgRes))
            .setLeftBtnText(getString(cancelBtnRes))
            .setRightBtnText(getString(confirmBtnRes))
            .setRightClickListener { runnable.run() }
            .safeShow(this, "confirm_dialog")
    }

    override fun onSingleClick(adapterPosition: Int) {
        // In portrait a tap only checks whether the controls should be visible. In landscape it
        // toggles them.
        if (!AMUIMeetingUtils.isScreenLand()) {
            checkMeetingControlVisible()
            return
        }
        triggerMeetingControlVisibility()
    }

    override fun onDoubleClick(adapterPosition: Int) {
        // Full screen needs at least two tiles. With one tile, the double tap does nothing.
        if ((mRenderListAdapter == null) || (mRenderListAdapter!!.itemCount < 2)) {
            return
        }
        mRenderListAdapter?.getUser(adapterPosition)?.let { makeClientFullScreen(it) }
    }

    override fun onSwitchStateChange(isOn: Boolean) {
        AMUIPageTrace.onPageEvent(pageName, "beautifyStatusChanged", "isOpen", if (isOn) "true" else "false")
        meetingDetailPresenter.openBeautifier(isOn)
        // The whole list is redrawn because the tile showing the beautify effect is not looked up
        // here.
        mRenderListAdapter?.notifyDataSetChanged()
    }
    private fun checkBeautifyConfig(user: AMSDKMeetingClient?) {
        // The switcher appears only for the publisher with video on and beautify enabled. Every
        // other case hides it.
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
     * Posted to hide the full-screen toolbar and status bar. It does nothing once full screen has
     * been left.
     */
    private inner class FSToolsHideRunnable : Runnable {
        override fun run() {
            val singleFullScreenLayout = findViewById<View>(R.id.singleFullScreenLayout)
            // 仅进行全屏显示时才能执行Toolbar隐藏
            if (singleFullScreenLayout.visibility == View.VISIBLE) {
                // If the toolbar is already hidden, the status bar is left untouched. mFSToolbar
                // must be set whenever the full-screen layout is visible, or this throws.
                if (mFSToolbar!!.visibility != View.VISIBLE) {
                    return
                }
                hideFSToolbar()
                hideStatusBar()
            }
        }
    }
}

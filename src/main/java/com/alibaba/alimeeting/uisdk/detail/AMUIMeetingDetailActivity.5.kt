package com.alibaba.alimeeting.uisdk.detail

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.alibaba.alimeeting.uisdk.AMUIMeetingJoinConfig
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIAlertDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIMeetingBaseActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUILeaveMeetingFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.IAMUIEmojiSelectListener
import com.alibaba.alimeeting.uisdk.detail.plugins.host.HostGrantedPopUpWindow
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingUtils
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIBeautifySwitcher
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMeetingTipsView
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIRenderListAdapter
import com.alibaba.alimeeting.uisdk.utils.AMUINetworkUtils
import com.alibaba.alimeeting.uisdk.utils.AMUISDKAppStateMonitor
import com.alibaba.alimeeting.uisdk.utils.AMUISchedulerUtils
import com.alibaba.alimeeting.uisdk.utils.dpToPx
import com.alibaba.alimeeting.uisdk.utils.getClientName
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient

class AMUIMeetingDetailActivity : AMUIMeetingBaseActivity(),
    IAMUIMeetingDetailView, IAMUIMeetingControlClickListener,
    AMUIRenderListAdapter.IAMUIRenderListClickListener, AMUILeaveMeetingFragment.IAMUILeaveMeetingListener,
        AMUIBeautifySwitcher.IAMUISwitchStateChangeListener, IAMUIEmojiSelectListener {
//<editor-fold desc="成员变量">
    // Presenter
    private lateinit var meetingDetailPresenter: AMUIMeetingDetailPresenter

    private var actionLayoutChat: View? = null

    // 以下是UI相关成员变量-------------------------
    // 单一顶部状态条
    private lateinit var mMeetingTopTipView: AMUIMeetingTipsView

    // PSTN入会失败提示弹窗
    private var mPstnDialog: AMUIConfirmDialogFragment? = null

    private var mRenderListAdapter: AMUIRenderListAdapter? = null

    // 正在收尾状态
    private var isMeetingFinishing = false

    // 入会时间戳
    private var mMeetingJoinTimestamp: Long = 0

    private var btnActionMore: View? = null

//</editor-fold>

//<editor-fold desc="实现的view接口">

    override fun onPropertyDeniedByHost(audioDenied: Boolean, videoDenied: Boolean) {
        // When both kinds are denied, the combined message is used instead of either single one.
        val msg = if (audioDenied && videoDenied) {
            R.string.meeting_publisher_join_alert_vanda_closed_by_meeting_permission
        } else if (audioDenied) {
            R.string.meeting_publisher_join_alert_audio_closed_by_meeting_permission
        } else if (videoDenied) {
            R.string.meeting_publisher_join_alert_video_closed_by_meeting_permission
        } else {
            // 0 means nothing was denied and no alert is shown.
            0
        }
        // This return runs before getString, so 0 is never looked up as a resource.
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
        // Precondition: the presenter must already hold a meeting manager, otherwise this throws
        // NullPointerException.
        val mAMUIMeetingManager = meetingDetailPresenter.meetingManager ?: throw NullPointerException()
        findViewById<View>(R.id.meetingInitialLayout).visibility = View.GONE
        findViewById<View>(R.id.meetingOngoingLayout).visibility = View.VISIBLE
        onMeetingLockStatusChanged(mAMUIMeetingManager.isMeetingLocked)
        checkTopToast()
    }
    private fun checkTopToast() {
        val mAMUIMeetingManager = meetingDetailPresenter.meetingManager ?: throw NullPointerException()
        // With host mode on and no host joined, the wait-for-host tip always wins over the
        // single-user tip.
        if (mAMUIMeetingManager.isHostEnabled) {
            if (mAMUIMeetingManager.hostManager.hasHostJoined()) {
                // The single-user tip shows only when the adapter reports exactly one real user;
                // any other count, or a null adapter, hides the tip bar.
                if (mRenderListAdapter != null && mRenderListAdapter!!.realUserSize == 1) {
                    showTipWithCloseAction(R.string.meeting_single_enter_tips, R.drawable.ic_meeting_tip_close)
                } else {
                    mMeetingTopTipView.visibility = View.GONE
                }
            } else {
                // Passing 0 as the icon gives this tip no close action.
                showTipWithCloseAction(getString(R.string.meeting_tips_wait_for_master_join), 0)
            }
        } else {
            if (mRenderListAdapter != null && mRenderListAdapter!!.realUserSize == 1) {
                showTipWithCloseAction(R.string.meeting_single_enter_tips, R.drawable.ic_meeting_tip_close)
            } else {
                mMeetingTopTipView.visibility = View.GONE
            }
        }
    }

    override fun onHostJoined(client: AMSDKMeetingClient) {
        checkMeetingJoinedUI()
    }

    override fun onMeetingLockStatusChanged(meetingLocked: Boolean) {
        if (meetingLocked) {
            // A missing icon view makes this a no-op.
            findViewById<ImageView?>(R.id.icMemberList)?.setBackgroundResource(R.drawable.ic_meeting_attendees_locked)
        } else {
            findViewById<ImageView?>(R.id.icMemberList)?.setBackgroundResource(R.drawable.ic_meeting_attendees_unlocked)
        }
    }

    override fun onClientPermissionChanged(permission: AMSDKPermission, granted: Boolean) {
        when (permission) {
            // Only the chat permission changes the UI; other permissions are ignored.
            AMSDKPermission.Chat -> {
                actionLayoutChat?.isEnabled = granted
            }
            else -> {

            }
        }
    }

    override fun onHostPermissionChanged(client: AMSDKMeetingClient) {
        // For other clients, only becoming host gives a toast; losing host for another client
        // shows nothing.
        if (!client.isPublisher) {
            if (client.isHost()) {
                showMeetingToast(this, getString(R.string.meeting_make_cohost_success_tips, getClientName(client)))
            }
            return
        }
        // 从别人到自己的权限变更
        var activity: FragmentActivity? =
            AMUISDKAppStateMonitor.getInstance().topActivity as? FragmentActivity
        if (activity == null) {
            activity = this
        }
        if (client.isHost()) {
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
        // The finishing flag is set before any dialog or finish() call.
        isMeetingFinishing = true
        dismissProgressDialog()
        trackMeetingTime()
        // A user-initiated leave closes at once. Otherwise the dialog shows only for a non-empty
        // notice, and an empty notice leaves the page open.
        if (userAction) {
            finish()
        } else if (!TextUtils.isEmpty(finishNotice)) {
            showLeaveDialog(finishNotice)
        }
    }

    private fun trackMeetingTime() {
        val args = HashMap<String, String>()
        // Milliseconds since join, e.g. joined at 1000 and now 61000 gives "60000".
        args["duration"] = "" + (System.currentTimeMillis() - mMeetingJoinTimestamp)
        // Every non-Wi-Fi state, including no network, is reported as "4g".
        args["network"] = if (isWifi()) "wifi" else "4g"
        AMUIPageTrace.onCustomEvent(pageName, "meetingDuration", args)
    }

    private fun isWifi(): Boolean {
        return AMUINetworkUtils.isWifiEnabled(this) && (AMUINetworkUtils.isWifi(this))
    }

    override fun onError(errorMsg: String?, roomFull: Boolean) {
        isMeetingFinishing = true
        dismissProgressDialog()
        if (!roomFull) {
            showLeaveDialog(errorMsg)
        } else {
            val pstnJoinPhoneNum = meetingDetailPresenter.pstnJoinPhoneNum
            // Trimming drops spaces and control characters, so a number made only of whitespace
            // counts as absent and leads to the exit advice.
            if (pstnJoinPhoneNum != null && !TextUtils.isEmpty(pstnJoinPhoneNum.trim { it <= ' ' })) {
                val pstnIntent = getPstnIntent(pstnJoinPhoneNum)
                val pm = packageManager
                // pstn拨号不通的情况
                if (pstnIntent.resolveActivity(pm) == null) {
                    // 没有拨号应用，告知PSTN号码后退出
                    AMUIAlertDialogFragment()
                            .setInfo(getString(R.string.meeting_error_tips_full_room_suggest_no_dialpage, pstnJoinPhoneNum))
                            .setButtonText(getString(R.string.meeting_tip_known))
                            .setOnClickListener(View.OnClickListener {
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
                                // startActivity can still throw. The failure is ignored and the
                                // page finishes either way.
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
        // ACTION_DIAL opens the dialer with the number filled in without placing the call. For
        // example, "123" becomes "tel:123".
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
        // An empty list returns before anything is scheduled, so no toast or layout change
        // follows.
        if (clients.isEmpty()) {
            return
        }
        // Posted to the main thread because it changes the adapter and view layout.
        AMUISchedulerUtils.scheduleMain(Runnable {
            if (meetingDetailPresenter.isMcu()) {
                // 级联模式下，显示mcu画面，及共享画面
                addMCUClients(clients)
            } else {
                // Each client's video state is set before it is added to the list.
                clients.forEach { checkSaveFlow(it) }
                // The adapter must exist by the time this runs; !! throws otherwise.
                mRenderListAdapter!!.addUsers(clients)
            }
            // Join toasts are shown only for later arrivals, never for the initial list.
            if (!isInit) {
                showJoinToast(clients)
            }
            adjustViewLayoutParams(AMUIMeetingUtils.isScreenLand(), true)
        })
    }

    private fun checkSaveFlow(client: AMSDKMeetingClient) {
        // Screen-share clients are never touched. In data-saving mode, video is turned off for
        // every other client, including the local publisher.
        if (client.clientType === AMSDKClientType.TYPE_SCREEN_SHARE) {
            return
        }
        if (meetingDetailPresenter.saveFlowModeOpen) {
            client.enableVideo(false, null)
        } else {
            val joinConfig: AMUIMeetingJoinConfig? = AMUIManagerHolder.curJoinConfig
            // 非流量模式下，按入会配置打开他人视频
            if (joinConfig != null && !client.isPublisher() && joinConfig.enableVideo) {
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
        val addList = ArrayList<AMSDKMeetingClient>()
        // In MCU mode only the local publisher, MCU and screen-share clients are kept, and they
        // skip checkSaveFlow. If the adapter is null, the list is silently dropped.
        for (client in clients) {
            if (client.isPublisher()) {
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

    /**
     * Uses the same filter as addMCUClients for a single client, but requires the adapter to be
     * set.
     */
    private fun addMCUClient(client: AMSDKMeetingClient) {
        if (client.clientType === AMSDKClientType.TYPE_MCU || client.isPublisher() || client.clientType === AMSDKClientType.TYPE_SCREEN_SHARE
        ) {
            mRenderListAdapter!!.addUser(client)
        }
    }
}

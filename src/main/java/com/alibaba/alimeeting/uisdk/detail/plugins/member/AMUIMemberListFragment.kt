/*
 * Shows the meeting's participant list and turns taps on members into meeting actions. On view
 * creation it sets up the RecyclerView and adapter, then attaches itself to the presenter and asks
 * it to fetch meeting data. The presenter answers through onMeetingClientsReady, and later
 * client-status, list and host-status callbacks go straight to the adapter. A tap on a member
 * opens either an info alert or an operation menu, whose callbacks come back here and reach the
 * presenter or host manager, often after a confirmation dialog. Leaving or finishing the meeting
 * runs through a leave dialog guarded by a showing flag, then notifies the embedder, posts a quit
 * event and closes the activity.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIAlertDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseViewPagerFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUILeaveMeetingFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.host.dialogs.AMUIClientPermissionSettingFragment
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingConfigHelper
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingUtils
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMemberListAdapter
import com.alibaba.alimeeting.uisdk.event.AMUIEventBus
import com.alibaba.alimeeting.uisdk.event.AMUIQuitMeetingEvent
import com.alibaba.alimeeting.uisdk.utils.AMUISDKAppStateMonitor
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.getClientName
import com.alibaba.alimeeting.uisdk.utils.onInviteAction
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.host.AMSDKHostManager
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * Implements the list, menu, leave-dialog and status interfaces itself, so the adapter, the
 * operation menu and the leave dialog all report back to this one instance.
 */
class AMUIMemberListFragment : AMUIBaseViewPagerFragment(),
    IAMUIMemberListView, AMUIMemberListAdapter.IAMUIMemberListClickListener, IAMUIMemberMenuClickListener,
    AMUILeaveMeetingFragment.IAMUILeaveMeetingListener,
    IAMUIMemberClientStatusHandler, IAMUIHostStatusObserver {

    companion object {
        private const val TAG = "AMUIMemberListFragment"
    }

    private var memberListAdapter: AMUIMemberListAdapter? = null
    /**
     * Created with the fragment, not with the view, so this same instance is attached in initViews
     * and released in onDestroyView.
     */
    private var memberListPresenter: AMUIMeetingMemberListPresenter? = AMUIMeetingMemberListPresenter()

    /**
     * Set just before the leave dialog is shown and cleared only by onLeaveFragmentDismiss, so
     * repeated hang-up taps on the own entry cannot stack a second leave dialog.
     */
    private var isLeaveFragmentShowing = false
    /**
     * Used as the page key for every AMUIPageTrace event sent from this fragment.
     */
    override fun getFragmentName() = "PageParticipants"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_meeting_member_list, container, false)
        view?.let {
            initViews(it, inflater)
        }
        return view
    }

    private fun initViews(view: View, inflater: LayoutInflater) {
        val context = view.context
        view.findViewById<RecyclerView>(R.id.meetingMemberList).layoutManager = LinearLayoutManager(context)
        // The adapter must exist before the presenter fetches data, because the resulting
        // onMeetingClientsReady hands the members to it.
        memberListAdapter = AMUIMemberListAdapter(context, false).apply {
            setListClickListener(this@AMUIMemberListFragment)
        }
        view.findViewById<RecyclerView>(R.id.meetingMemberList).adapter = memberListAdapter

        // attachView comes before fetchMeetingData so the presenter has a view to deliver the
        // fetched clients to.
        memberListPresenter?.attachView(this)
        memberListPresenter?.fetchMeetingData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseView()
    }

    private fun releaseView() {
        memberListPresenter?.onDestroy()
    }

    /**
     * The adapter is nullable, so any status event that arrives before initViews has run is
     * dropped rather than queued.
     */
    override fun onClientStatusChanged(event: AMSDKStatusEvent, client: AMSDKMeetingClient) {
        memberListAdapter?.handleStateChange(event, client)
    }

    override fun onClientListChanged(event: AMSDKClientListEvent, clients: List<AMSDKMeetingClient>) {
        memberListAdapter?.handleListChange(event, clients)
    }

    override fun onHostStatusChanged(client: AMSDKMeetingClient) {
        AMUISDKLogger.d(this, TAG, "onHostStatusChanged")
        memberListAdapter?.onHostStatusChanged()
    }

    override fun onMeetingClientsReady(userItems: MutableList<AMSDKMeetingClient>,
                                       roomItems: MutableList<AMSDKMeetingClient>) {
        // Once the members are set, the hosting activity is asked to check client status, but only
        // if it is an AMUIMeetingMemberListActivity.
        memberListAdapter?.setMembers(userItems, roomItems)
        (activity as? AMUIMeetingMemberListActivity)?.checkClientsStatus()
    }

    /**
     * Both invite entries run the same onInviteAction with the current meeting detail; only the
     * trace event name differs.
     */
    override fun onInviteMemberClicked(v: View) {
        activity?.let {
            onInviteAction(v, it, AMUIManagerHolder.curJoinConfig?.meetingDetail)
        }
        AMUIPageTrace.onPageEvent(getFragmentName(), "listInvitePeople")
    }

    override fun onInviteRoomClicked(v: View) {
        activity?.let {
            onInviteAction(v, it, AMUIManagerHolder.curJoinConfig?.meetingDetail)
        }
        AMUIPageTrace.onPageEvent(getFragmentName(), "listInviteRoom")
    }

    override fun onListItemClicked(client: AMSDKMeetingClient?) {
        activity?.let {
            client ?: return@let
            // The alert is shown only when all four hold: external user, offline, no extension
            // phone and no cell phone. For example, an offline external user with a cellPhone
            // attribute still gets the operation menu.
            if (AMUIMeetingUtils.isExternalUser(client) && !client.isOnline && TextUtils.isEmpty(
                    client.getAttribute(
                        "extensionPhone"
                    )
                ) && TextUtils.isEmpty(
                    client.getAttribute(
                        "cellPhone"
                    )
                )
            ) {
                AMUIAlertDialogFragment().setInfo(
                    getString(R.string.meeting_external_user_tip, client.getClientName())
                ).setButtonText(
                    getString(R.string.meeting_tip_known)
                ).safeShow(it, "confirm_dialog")
            } else {
                AMUIMemberOperateMenuFragment().apply {
                    this.setData(client)
                    this.setClickListener(this@AMUIMemberListFragment)
                }.safeShow(it, "memeber_menu")
            }
        }
    }

    /**
     * The presenter receives the inverse of the current audio state: a client whose audio is now
     * on is passed false. Only muting someone else is traced.
     */
    override fun muteClient(client: AMSDKMeetingClient, isNowAudioOn: Boolean) {
        if (client.isPublisher) {
            memberListPresenter?.muteSelf(client, isNowAudioOn.not())
        } else {
            memberListPresenter?.muteHim(client, isNowAudioOn.not())
            AMUIPageTrace.onPageEvent(getFragmentName(), "muteClient")
        }
    }

    /**
     * The own entry goes through the leave flow instead of a remote hang-up; other clients are
     * hung up only after the user confirms.
     */
    override fun hangUpClient(client: AMSDKMeetingClient) {
        if (client.isPublisher) {
            hangUpSelf(client)
        } else {
            activity?.let {
                AMUIConfirmDialogFragment()
                    .setTitle(getString(R.string.meeting_member_hangup_title, client.getClientName()))
                    .setMessage(getString(R.string.meeting_member_hangup_tip))
                    .setLeftBtnText(getString(R.string.meeting_common_cancel))
                    .setRightBtnText(getString(R.string.meeting_common_confirm))
                    .setRightClickListener(View.OnClickListener {
                        memberListPresenter?.hangupClient(client)
                    })
                    .safeShow(it, "confirm_dialog")
                // The trace is recorded when the dialog is shown, whether or not the user then
                // confirms.
                AMUIPageTrace.onPageEvent(getFragmentName(), "hangUpClient")
            }
        }
    }

    private fun hangUpSelf(client: AMSDKMeetingClient) {
        activity?.let {
            // This return leaves hangUpSelf itself, not just the let block, so nothing below runs
            // while the leave dialog is open.
            if (isLeaveFragmentShowing) {
                return
            }
            if (client.isHost) {
                val manager = AMUIManagerHolder.curManager ?: return
                val onlineClientList = manager.onlineClients
                // A host may not simply leave while others are online and none of them is a host.
                // With 3 online and no other host, only the alert appears. With only the user
                // online (size 1), the leave dialog is shown. If there is no current manager,
                // nothing is shown.
                if (onlineClientList.size != 1 && !AMUIMeetingConfigHelper.hasOtherHost(onlineClientList)) {
                    // no need to show leave fragment
                    it.run {
                        AMUIAlertDialogFragment()
                            .setTitle(getString(R.string.meeting_leave_meeting_need_make_cohost_alert_title))
                            .setInfo(getString(R.string.meeting_leave_meeting_need_make_cohost_alert_summary))
                            .setButtonText(getString(R.string.meeting_common_confirm))
                            .safeShow(this, "leave_confirm")
                    }
                    return
                }
            }

            isLeaveFragmentShowing = true
            // Host rights come from the permission helper rather than client.isHost; the online
            // count falls back to 0 when there is no detail presenter.
            val isHost = AMUIMeetingConfigHelper.hasHostPermission()
            val count = AMUIManagerHolder.curDetailPresenter?.getOnlineMemberCount() ?: 0
            AMUILeaveMeetingFragment().apply {
                setData(isHost, count)
                setLeaveListener(this@AMUIMemberListFragment)
            }.safeShow(it, "leave_fragment")
        }
    }

    /**
     * Returns silently without a manager. Otherwise the order is: SDK leave, embedder callback,
     * quit event, then closing the activity.
     */
    override fun onLeaveMeetingClick() {
        val manager = AMUIManagerHolder.curManager ?: return
        manager.leaveMeeting()
        AMUIManagerHolder.curJoinConfig?.meetingCallBack?.onUserLeaveMeeting()
        AMUIEventBus.quitMeetingEvent().post(AMUIQuitMeetingEvent(true))
        activity?.finish()
    }

    /**
     * Same sequence as onLeaveMeetingClick, but it ends the meeting and reports
     * onUserFinishMeeting instead.
     */
    override fun onFinishMeetingClick() {
        val manager = AMUIManagerHolder.curManager ?: return
        manager.finishMeeting()
        AMUIManagerHolder.curJoinConfig?.meetingCallBack?.onUserFinishMeeting()
        AMUIEventBus.quitMeetingEvent().post(AMUIQuitMeetingEvent(true))
        activity?.finish()
    }

    override fun onLeaveFragmentDismiss() {
        isLeaveFragmentShowing = false
    }

    override fun callClient(client: AMSDKMeetingClient, callType: AMSDKCallType) {
        memberListPresenter?.callClient(client, callType)
    }

    override fun stopCalling(client: AMSDKMeetingClient) {
        memberListPresenter?.hangupClient(client)
    }

    override fun startSetClientPermission(client: AMSDKMeetingClient) {
        // The dialog is deferred to the next idle moment of this thread's queue. Returning false
        // removes the handler after one run, and the activity is checked only when it actually
        // runs.
        Looper.myQueue().addIdleHandler {
            activity?.let {
                val fragment = AMUIClientPermissionSettingFragment.create(it, client.uuid, null)
                fragment.safeShow(it, "client_permission")
            }
            false
        }
    }

    override fun changeClientMasterPermission(client: AMSDKMeetingClient) {
        // Toggles co-host status: a client that is already a host is demoted, any other client is
        // promoted. Nothing happens without a host manager.
        val hostManager = AMUIManagerHolder.curManager?.hostManager ?: return
        if (client.isHost) {
            removeClientCoHost(client, hostManager)
        } else {
            setClientCoHost(client, hostManager)
        }
    }

    private fun removeClientCoHost(client: AMSDKMeetingClient, hostManager: AMSDKHostManager) {
        // Falls back to the top activity when the fragment is not attached. The resolved activity
        // is captured so the success toast still has a host and its text when the callback
        // arrives after the page is closed.
        val parent = activity ?: (AMUISDKAppStateMonitor.getInstance().topActivity as? FragmentActivity) ?: return
        AMUIConfirmDialogFragment()
            .setTitle(getString(R.string.meeting_remove_cohost_confirm_alert_title, client.getClientName()))
            .setMessage(getString(R.string.meeting_remove_cohost_confirm_alert_summary))
            .setLeftBtnText(getString(R.string.meeting_common_cancel))
            .setRightBtnText(getString(R.string.meeting_remove_cohost_confirm_button))
            .setRightClickListener(View.OnClickListener {
                // The SDK call is made only after the user confirms. On success the whole list is
                // redrawn, because the adapter is not told which row changed.
                hostManager.removeCoHost(client.uuid, object : AMSDKActionCallBack {
                    override fun onSuccess() {
                        memberListAdapter?.notifyDataSetChanged()
                        showMeetingToast(parent,
                            parent.getString(
                                R.string.meeting_remove_cohost_success_tips,
                                client.getClientName()
                            )
                        )
                    }

                    override fun onFailed(errCode: String, errorMsg: String?) {
                        // Failure uses the toast overload that takes only a resource id, not the
                        // captured parent.
                        showMeetingToast(R.string.meeting_remove_cohost_failed_tips)
                    }
                })
            }).safeShow(parent, "remove_host_confirm")
    }

    private fun setClientCoHost(client: AMSDKMeetingClient, hostManager: AMSDKHostManager) {
        // Resolves the dialog host the same way as removeClientCoHost: the attached activity
        // first, then the top activity, otherwise nothing is shown.
        val parent = activity ?: (AMUISDKAppStateMonitor.getInstance().topActivity as? FragmentActivity) ?: return
        AMUIConfirmDialogFragment()
            .setTitle(getString(R.string.meeting_make_cohost_confirm_alert_title, client.getClientName()))
            .setMessage(getString(R.string.meeting_make_cohost_confirm_alert_summary))
            .setLeftBtnText(getString(R.string.meeting_common_cancel))
            .setRightBtnText(getString(R.string.meeting_common_confirm))
            .setRightClickListener(View.OnClickListener {
                hostManager.makeCoHost(client.uuid, object : AMSDKActionCallBack {
                    override fun onSuccess() {
                        memberListAdapter?.notifyDataSetChanged()
                        showMeetingToast(parent,
                            parent.getString(
                                R.string.meeting_make_cohost_success_tips,
                                client.getClientName()
                            )
                        )
                    }

                    override fun onFailed(errCode: String, errorMsg: String?) {
                        // The error code is matched as a string. "94006" gets its own toast,
                        // "94008" shows nothing, and every other code falls through to the generic
                        // failure toast.
                        when (errCode) {
                            "94006" -> {
                                showMeetingToast(R.string.meeting_make_cohost_failed_tips_host_overflow)
                            }
                            "94008" -> {
                                // no toast for this error code
                            }
                            else -> {
                                // 普通失败提示
                                showMeetingToast(R.string.meeting_make_cohost_failed_tips)
                            }
                        }
                    }
                })
            }).safeShow(parent, "make_host_confirm")
    }

}

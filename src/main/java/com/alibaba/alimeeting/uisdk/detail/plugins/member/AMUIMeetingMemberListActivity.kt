/*
 * Shows the meeting's participants in a two-page ViewPager: the attendee list and a
 * permission-apply page, which is only reachable when host ability is enabled and the local user
 * holds host permission. onCreate leaves at once if there is no current manager; otherwise it
 * builds the tabs, registers forever-observers on the event bus, and wires the invite, mute-all
 * and back buttons. Bus and permission-apply events are passed on to whichever pager fragments
 * implement the matching observer or handler interface. Most of these events also rerun
 * checkClientsStatus, which sets the mute-all row, the page count and the title count. onDestroy
 * removes every bus observer and clears the permission-apply observer.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUIPageTrace
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseViewPagerFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIMeetingBaseActivity
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIClientPermissionApplyManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIPermissionApplyItem
import com.alibaba.alimeeting.uisdk.detail.plugins.host.IAMUIPermissionApplyObserver
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingConfigHelper
import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMemberListTabItemView
import com.alibaba.alimeeting.uisdk.event.AMUIClientListChangeEvent
import com.alibaba.alimeeting.uisdk.event.AMUIClientStateChangeEvent
import com.alibaba.alimeeting.uisdk.event.AMUIEventBus
import com.alibaba.alimeeting.uisdk.event.AMUIHostStatusChangedEvent
import com.alibaba.alimeeting.uisdk.event.AMUIMeetingFinishEvent
import com.alibaba.alimeeting.uisdk.event.AMUIMeetingLockStatusEvent
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.utils.onInviteAction
import com.alibaba.alimeeting.uisdk.utils.shouldMuteAllClient
import com.alibaba.alimeeting.uisdk.utils.showMeetingToast
import com.alibaba.alimeeting.uisdk.widget.AMUICustomViewUpdater
import com.alibaba.alimeeting.uisdk.widget.AMUIMeetingMemberTabLayout
import com.obravex.meeting.api.member.AMSDKStatusEvent

/**
 * Receives permission-apply changes once onCreate passes itself to
 * AMUIClientPermissionApplyManager.setPermissionApplyObserver; onDestroy passes null to detach it.
 */
class AMUIMeetingMemberListActivity : AMUIMeetingBaseActivity(), IAMUIPermissionApplyObserver {

    companion object {
        /**
         * Log tag used by the host-status observer.
         */
        private const val TAG = "MeetingMemberListPage"
    }

    /**
     * ViewPager Adapter
     */
    class AMUIMemberListPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Both fragments are created up front, with index 0 holding the attendee list and index 1
         * the permission-apply page. getItem hands back these same instances, so the activity can
         * call startPage/endPage on them and forward events to them even when a page is hidden.
         */
        val fragments = Array<Fragment>(2) { index ->
            when (index) {
                1 -> AMUIMemberPermissionApplyFragment()
                else -> AMUIMemberListFragment()
            }
        }

        /**
         * Limits how many pages the pager shows without discarding the fragment instances.
         */
        private var availableSize = 2

        /**
         * 动态修改 Fragment 个数
         */
        fun changeCounts(counts: Int): Boolean {
            // Values outside 1..fragments.size are ignored. The result is true only when the
            // visible count really changes: with count 2, changeCounts(1) makes the count 1,
            // notifies the pager and returns true, while a second changeCounts(1) returns false.
            val oldCount = count
            if (counts in (1..fragments.size)) {
                availableSize = counts
            }
            if (count != oldCount) {
                notifyDataSetChanged()
                return true
            }
            return false
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            // Caps the count at the array size even if availableSize were larger.
            return Math.min(availableSize, fragments.size)
        }
    }

    /**
     * The observer instances are kept so onDestroy can remove exactly what was registered; null
     * means not registered.
     */
    private var hostStatusEventReceiver: Observer<AMUIHostStatusChangedEvent>? = null
    private var lockStatusEventReceiver: Observer<AMUIMeetingLockStatusEvent>? = null
    private var meetingFinishEventReceiver: Observer<AMUIMeetingFinishEvent>? = null
    private var clientStateChangeEventReceiver: Observer<AMUIClientStateChangeEvent>? = null
    private var listStateChangeEventReceiver: Observer<AMUIClientListChangeEvent>? = null

    private var viewPagerAdapter: AMUIMemberListPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meeting_member_list)

        // Without a current manager there is no meeting to list, so the page reports an error and
        // closes before any view or observer is set up.
        if (AMUIManagerHolder.curManager == null) {
            showMeetingToast(this, resources.getString(R.string.meeting_member_list_error))
            this.finish()
            return
        }

        // The tabs and adapter are built before the observers are registered. An observer that
        // fires during registration calls checkClientsStatus, which uses the adapter and tab
        // layout.
        initTabView()

        registerStatusEvent()

        findViewById<RelativeLayout>(R.id.inviteClientLayout).setOnClickListener { view ->
            onInviteAction(view, this, AMUIManagerHolder.curJoinConfig?.meetingDetail)
        }
        findViewById<RelativeLayout>(R.id.muteAllClientLayout).setOnClickListener {

            // Muting only happens after the user confirms in the dialog, but the trace event below
            // is logged on every tap.
            showConfirmDialog(R.string.meeting_member_mute_all_title, R.string.meeting_member_mute_all_tip,
                    Runnable {
                        muteAll()
                    })

            AMUIPageTrace.onPageEvent(getPageName(), "tapMuteAll")
        }
        AMUIClientPermissionApplyManager.setPermissionApplyObserver(this)

        findViewById<ImageView>(R.id.iconTitleBack).setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Recomputes the host controls, page count and title every time the page returns to the
        // foreground.
        checkClientsStatus()
    }

    /**
     * 初始化 TabLayout 和 ViewPager
     */
    private fun initTabView() {
        viewPagerAdapter = AMUIMemberListPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.viewPager)?.adapter = viewPagerAdapter

        findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout)
                .setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        // The listener assumes exactly two tabs, so 1 - position always names the other tab.
        findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout)
                .addOnTabSelectedListener(object : AMUIMeetingMemberTabLayout.AMUIOnTabSelectedListener {
                    override fun onTabReselected(tab: AMUIMeetingMemberTabLayout.AMUITabItem) {

                    }

                    override fun onTabUnselected(tab: AMUIMeetingMemberTabLayout.AMUITabItem) {

                    }

                    override fun onTabSelected(tab: AMUIMeetingMemberTabLayout.AMUITabItem) {
                        findViewById<ViewPager>(R.id.viewPager).currentItem = tab.position
                        (tab.customView as? AMUIMemberListTabItemView)?.also {
                            it.setItemSelect(true)
                        }
                        // Opening the permission-apply tab clears the manager's new-application
                        // flag.
                        if (tab.position == 1) {
                            AMUIClientPermissionApplyManager.cleanNewAppFlag()
                        }

                        // For example, selecting tab 0 deselects tab 1. The same index pair then
                        // starts the chosen page and ends the other one.
                        findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout).getTabAt(
                                1 - tab.position
                        )?.also {
                            it.setItemSelect(false)
                        }

                        (viewPagerAdapter?.getItem(tab.position) as? AMUIBaseViewPagerFragment)?.startPage()
                        (viewPagerAdapter?.getItem(1 - tab.position) as? AMUIBaseViewPagerFragment)?.endPage()
                    }

                })
        (viewPagerAdapter?.getItem(0) as? AMUIBaseViewPagerFragment)?.startPage()


        // Tab views are drawn by this updater. Tab 0 starts selected with the attendee title, and
        // every other tab starts unselected with the apply title and the current new-application
        // flag.
        findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout).setViewUpdater(object : AMUICustomViewUpdater {
            override fun updateView(position: Int, view: AMUIMemberListTabItemView) {
                if (position == 0) {
                    view.setOrientation(false)
                    view.setItemSelect(true)
                    view.setTitle(R.string.meeting_member_tab_title_attends)
                } else {
                    view.setOrientation(true)
                    view.setItemSelect(false)
                    view.setTitle(R.string.meeting_member_tab_title_permission_apply)
                    view.showNewFlag(AMUIClientPermissionApplyManager.hasNewPermissionApply())
                }
            }

        })

        // Asks the tab layout to rebuild its tab views through the updater above.
        checkTabLayoutView()
    }

    private fun checkTabLayoutView() {
        findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout).notifyDataSourceChanged()
    }

    /**
     * Mutes audio for every online client whose isPublisher is false. Nothing happens when there
     * is no manager or onlineClients is null.
     */
    internal fun muteAll() {
        AMUIManagerHolder.curManager?.also { manager ->
            manager.onlineClients?.forEach {
                if (!it.isPublisher) {
                    it.muteAudio(true, null)
                }
            }
        }
    }

    /**
     * Called from onResume and from the host-status, client-list and some client-state events, so
     * it must be safe to run repeatedly.
     */
    @SuppressLint("SetTextI18n")
    fun checkClientsStatus() {
        // 主持人能力是否打开 && 是否存在主持人
        val hasModerator = AMUIMeetingConfigHelper.isHostEnabled() && AMUIMeetingConfigHelper.hasHostPermission()

        // With a moderator, the mute-all row is shown but only enabled when shouldMuteAllClient
        // allows it, and both pages are made available.
        if (hasModerator) {
            findViewById<RelativeLayout>(R.id.muteAllClientLayout)?.visibility = View.VISIBLE
            findViewById<View>(R.id.muteAllSeparator)?.visibility = View.VISIBLE

            val canMuteAll = shouldMuteAllClient()
            findViewById<RelativeLayout>(R.id.muteAllClientLayout)?.isEnabled = canMuteAll
            findViewById<TextView>(R.id.txtMuteAllClient)?.isEnabled = canMuteAll

            // changeCounts returns true only when the count goes from 1 to 2, and in that case the
            // tab views are rebuilt.
            if (viewPagerAdapter?.changeCounts(2) == true) {
                checkTabLayoutView()
            }

            findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout).notifyDataSourceChanged()
            findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.muteAllClientLayout)?.visibility = View.GONE
            findViewById<View>(R.id.muteAllSeparator)?.visibility = View.GONE
            // Without a moderator, only the attendee page stays and the tab layout is hidden, so
            // the permission-apply page cannot be reached.
            viewPagerAdapter?.changeCounts(1)
            findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout).visibility = View.GONE
        }

        val name = getString(R.string.meeting_member_list_title)
        // With an online count of 5 the title reads name(5). If there is no presenter or no count,
        // the plain name is shown.
        AMUIManagerHolder.curDetailPresenter?.getOnlineMemberCount()?.also {
            findViewById<TextView>(R.id.txtTitle).text = "$name($it)"
        } ?: apply {
            findViewById<TextView>(R.id.txtTitle).text = name
        }
    }

    /**
     * Forwards the change to each pager fragment that is itself a permission-apply observer.
     */
    override fun onPermissionApplyListChanged(apply: AMUIPermissionApplyItem?) {
        viewPagerAdapter?.fragments?.forEach {
            (it as? IAMUIPermissionApplyObserver)?.onPermissionApplyListChanged(apply)
        }

        findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout).getTabAt(1)?.also {
            // The new flag is refreshed only while tab 1 is not selected, because selecting that
            // tab clears the flag.
            if (!it.isItemSelected()) {
                it.showNewFlag(AMUIClientPermissionApplyManager.hasNewPermissionApply())
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // observeForever registrations are not tied to the lifecycle, so each one is removed here
        // and its field nulled.
        AMUIClientPermissionApplyManager.setPermissionApplyObserver(null)
        meetingFinishEventReceiver?.apply {
            AMUIEventBus.meetingFinishEvent().removeObserver(this)
        }
        meetingFinishEventReceiver = null
        clientStateChangeEventReceiver?.apply {
            AMUIEventBus.clientStatusEvent().removeObserver(this)
        }
        clientStateChangeEventReceiver = null
        listStateChangeEventReceiver?.apply {
            AMUIEventBus.clientListChangeEvent().removeObserver(this)
        }
        listStateChangeEventReceiver = null

        lockStatusEventReceiver?.apply {
            AMUIEventBus.meetingLockStatusEvent().removeObserver(this)
        }
        lockStatusEventReceiver = null
        hostStatusEventReceiver?.apply {
            AMUIEventBus.hostStatusChangedEvent().removeObserver(this)
        }
        hostStatusEventReceiver = null
    }

    /**
     * 显示会控内提示
     */
    internal fun showConfirmDialog(titleId: Int, tipId: Int, run: Runnable) {
        // The right button runs the given action and the left button is the cancel label. The
        // dialog is shown with the tag confirm_dialog.
        AMUIConfirmDialogFragment().apply {
            setTitle(this@AMUIMeetingMemberListActivity.getString(titleId))
            setMessage(this@AMUIMeetingMemberListActivity.getString(tipId))
            setRightBtnText(this@AMUIMeetingMemberListActivity.getString(R.string.meeting_common_confirm))
            setLeftBtnText(this@AMUIMeetingMemberListActivity.getString(R.string.meeting_common_cancel))
            setRightClickListener(View.OnClickListener {
                run.run()
            })
        }.safeShow(this, "confirm_dialog")
    }

    /**
     * 注册状态事件
     */
    private fun registerStatusEvent() {
        // The null checks keep each observer from being registered twice.
        if (meetingFinishEventReceiver == null) {
            meetingFinishEventReceiver = createAndRegisterMeetingFinishEvent()
        }
        if (clientStateChangeEventReceiver == null) {
            clientStateChangeEventReceiver = createAndRegisterStateEvent()
        }
        if (listStateChangeEventReceiver == null) {
            listStateChangeEventReceiver = createAndRegisterClientListEvent()
        }
        if (lockStatusEventReceiver == null) {
            lockStatusEventReceiver = object : Observer<AMUIMeetingLockStatusEvent> {
                override fun onChanged(t: AMUIMeetingLockStatusEvent?) {
                    t?.apply {
                        // Only a non-null event changes the title's lock icon.
                        updateLockStatus(meetingLocked)
                    }
                }
            }
            AMUIEventBus.meetingLockStatusEvent().observeForever(lockStatusEventReceiver!!)
        }
        if (hostStatusEventReceiver == null) {
            hostStatusEventReceiver = object : Observer<AMUIHostStatusChangedEvent> {
                override fun onChanged(t: AMUIHostStatusChangedEvent?) {
                    AMUISDKLogger.d(this@AMUIMeetingMemberListActivity, TAG, "receive host status changed event")
                    // The host controls are rechecked before the changed client is forwarded to
                    // fragments implementing IAMUIHostStatusObserver.
                    checkClientsStatus()
                    t?.apply {
                        viewPagerAdapter?.fragments?.forEach {
                            (it as? IAMUIHostStatusObserver)?.onHostStatusChanged(this.client)
                        }
                    }
                }
            }
            AMUIEventBus.hostStatusChangedEvent().observeForever(hostStatusEventReceiver!!)
        }
    }

    private fun updateLockStatus(meetingLocked: Boolean) {
        if (meetingLocked) {
            // Places the lock drawable at the end of the title; passing zeros removes it.
            findViewById<TextView>(R.id.txtTitle).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                    R.drawable.ic_meeting_member_list_lock_status, 0)
        } else {
            findViewById<TextView>(R.id.txtTitle).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    private fun createAndRegisterMeetingFinishEvent(): Observer<AMUIMeetingFinishEvent> {
        val observer = object : Observer<AMUIMeetingFinishEvent> {
            override fun onChanged(t: AMUIMeetingFinishEvent?) {
                // Any meeting-finish event closes this page.
                this@AMUIMeetingMemberListActivity.finish()
            }
        }
        AMUIEventBus.meetingFinishEvent().observeForever(observer)
        return observer
    }

    private fun createAndRegisterClientListEvent(): Observer<AMUIClientListChangeEvent> {
        return object : Observer<AMUIClientListChangeEvent> {
            override fun onChanged(t: AMUIClientListChangeEvent?) {
                checkClientsStatus()
                t?.apply {
                    viewPagerAdapter?.fragments?.forEach {
                        (it as? IAMUIMemberClientStatusHandler)?.also { handler ->
                            AMUISDKLogger.d(this@AMUIMeetingMemberListActivity, getPageName(), "onClientListChanged $handler")
                            // Each handler fragment receives the list event and its clients after
                            // the host controls have been rechecked.
                            handler.onClientListChanged(event, clients)
                        }
                    }
                }
            }
        }.also {
            AMUIEventBus.clientListChangeEvent().observeForever(it)
        }
    }

    private fun createAndRegisterStateEvent(): Observer<AMUIClientStateChangeEvent> {
        return object : Observer<AMUIClientStateChangeEvent> {
            override fun onChanged(t: AMUIClientStateChangeEvent?) {
                t?.apply {
                    viewPagerAdapter?.fragments?.forEach {
                        (it as? IAMUIMemberClientStatusHandler)?.onClientStatusChanged(event, client)
                    }
                }

                // 用户上线、用户音频状态变化时需要重新检查用户列表状态
                t?.event?.also {
                    // Only clients coming online or changing audio trigger a recheck, since these
                    // events can change the online count in the title and whether mute-all is
                    // enabled.
                    if (it == AMSDKStatusEvent.STATUS_ONLINE || it == AMSDKStatusEvent.STATUS_AUDIO) {
                        checkClientsStatus()
                    }
                }
            }
        }.also {
            AMUIEventBus.clientStatusEvent().observeForever(it)
        }
    }

    /**
     * This name labels the page in trace events and in the client-list log line.
     */
    override fun getPageName(): String {
        return "PageParticipants"
    }

    override fun hasFragment(): Boolean {
        return true
    }
}

/*
 * Tests page features beyond the bottom-bar controls. These are the more-actions sheet, the
 * floating window that replaces the page, the foreground service's notification, host events seen
 * by a non-host, and the reconnecting dialog. It also covers the host-app hooks on
 * AliMeetingUIManager and the mapping of SDK error and finish codes to UI codes. Tests build on
 * the fixture's meeting-1 and peers, find views with small tree-search helpers, and move time
 * forward through the main looper. The hooks on AliMeetingUIManager are static, so clearHooks
 * resets them after each test.
 */
package com.alibaba.alimeeting.uisdk

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.alibaba.alimeeting.uisdk.core.IAMUIPageTrackerAdapter
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIFloatingWindowManager
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIAudioFloatingLayout
import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIMeetingMemberListActivity
import com.alibaba.alimeeting.uisdk.detail.service.AMUIMeetingAliveService
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingConfigHelper
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout
import com.alibaba.fastjson.JSONObject
import com.obravex.mediasdk.connection.AMRTCMediaConnectionEvent
import com.obravex.mediasdk.connection.AMRTCMediaConnectionEventCallback
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.render.AMSDKTextureRenderView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** More sheet, floating window, notification, host events, rejoining dialog, host-app hooks; the code mapping. */
@RunWith(RobolectricTestRunner::class)
class PageExtrasTest : MeetingPageFixture() {

    @After
    fun clearHooks() { AliMeetingUIManager.uiController = null; AliMeetingUIManager.pageTracker = null }

    /**
     * Searches depth-first through the view tree for a TextView whose text equals t exactly.
     */
    private fun View.hasText(t: String): Boolean =
        (this is TextView && text.toString() == t) || (this is ViewGroup && (0 until childCount).any { getChildAt(it).hasText(t) })

    /** True when a dialog of the page shows the string [res]. */
    private fun FragmentActivity.dialogShows(res: Int) = supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
        .any { it.dialog?.isShowing == true && it.dialog!!.window!!.decorView.hasText(getString(res)) }
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun moreSheetItems(page: AMUIMeetingDetailActivity): List<TextView> {
        // The sheet is added by a fragment transaction, so the looper is idled before the lookup.
        page.click(R.id.btnActionMore); idle()
        val menu = page.supportFragmentManager.findFragmentByTag("more_action_sheet")!!.requireView().findViewById<ViewGroup>(R.id.menuContainer)
        return (0 until menu.childCount).map { menu.getChildAt(it).findViewById(R.id.itemTitle) }
    }

    /**
     * Reads the views attached to the WindowManager through its shadow; single() fails unless
     * exactly one floating layout is attached.
     */
    private fun floatingWindow() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.filterIsInstance<IAMUIFloatingLayout>().single().contentView() as ViewGroup
    /**
     * True when any direct child is an AMSDKTextureRenderView, that is, when the window still
     * holds a video view.
     */
    private fun ViewGroup.holdsRenderView() = (0 until childCount).any { getChildAt(it) is AMSDKTextureRenderView }

    @Test
    fun moreSheetTogglesDataSaverAndBeautifier() {
        // Sets the client config that the server hands out before the join, so beauty starts
        // enabled.
        server.clientConfig["mediaSDKConfig"] = "{\"aMEnableBeauty\":\"true\"}"
        val page = openPage()
        peer("member-b", "token-b")
        waitFor("Bob online") { page.text(R.id.txtOnlineCount) == "2" }
        // Bob's client object from the manager's online list; its isVideoOn is read after each
        // step.
        val bob = AMUIManagerHolder.curManager!!.onlineClients.first { it.uuid == "member-b" }
        assertTrue(bob.isVideoOn)
        // Reads the indicator's drawable resource again on each call, since the page swaps it.
        val beauty = { shadowOf(page.findViewById<ImageView>(R.id.beauty_indicator).drawable).createdFromResId }
        assertEquals(R.drawable.ic_meeting_beauty_on, beauty())
        val items = moreSheetItems(page)
        // Rows are rebuilt each time the sheet opens and show the current state: at first data
        // saver is off and beauty is on.
        assertEquals(listOf("Data saver off", "Beauty on"), items.take(2).map { it.text.toString() })
        (items[0].parent as View).performClick()
        // Clicking the row's parent turns data saver on, which stops Bob's remote video at once,
        // with no wait needed.
        assertEquals("Data saver on", ShadowToast.getTextOfLatestToast())
        assertFalse("remote video stops", bob.isVideoOn)
        // Reopening the sheet shows the new label for data saver.
        val again = moreSheetItems(page)
        assertEquals("Data saver on", again[0].text.toString())
        (again[1].parent as View).performClick()
        // Turning beauty off shows on the indicator of the user's own tile.
        waitFor("beauty off on the own tile") { beauty() == R.drawable.ic_meeting_beauty_off }
        assertEquals("Beauty off", moreSheetItems(page)[1].text.toString())
    }

    @Test
    fun floatingWindowFollowsTheSpeakerAndTapsBackIntoThePage() {
        // Overlay permission lets the page open the floating window.
        ShadowSettings.setCanDrawOverlays(true)
        val page = openPage()
        peer("member-b", "token-b"); peer("member-c", "token-c")
        waitFor("3 online") { page.text(R.id.txtOnlineCount) == "3" }
        // Tapping the floating button closes the page and shows the window, while the user stays
        // in the meeting.
        page.click(R.id.imgFloatingWindow)
        assertTrue(page.isFinishing)
        val floating = floatingWindow()
        assertEquals("Alice", floating.findViewById<TextView>(R.id.txtClientName).text.toString())
        // The window follows the current speaker; once the server marks Bob as talking, the window
        // shows his name.
        server.setTalking("meeting-1", "member-b", true)
        waitFor("follows Bob") { floating.findViewById<TextView>(R.id.txtClientName).text.toString() == "Bob" }
        // The page is destroyed for real, and the meeting must survive that.
        controller!!.pause().stop().destroy()
        assertTrue(AliMeetingUIManager.isInMeeting() && "member-a" in meeting.onlineMembers)

        // A down at time 0 and an up at 10 ms at the same point form a tap, which starts the page
        // again.
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
        val back = Robolectric.buildActivity(AMUIMeetingDetailActivity::class.java, shadowOf(app).nextStartedActivity)
            .also { controller = it }.setup().get()
        waitFor("back in the page") { back.findViewById<View>(R.id.meetingOngoingLayout).isShown }
        // Returning to the page hides the window and leaves the online count intact.
        assertFalse(AMUIFloatingWindowManager.isShowing())
        assertEquals("3", back.text(R.id.txtOnlineCount))
        assertFalse("the closed window let its video go", floating.holdsRenderView())
    }

    @Test
    fun ongoingNotificationWhileInTheMeeting() {
        val page = openPage()
        // Joining starts AMUIMeetingAliveService; Robolectric records the intent, and the service
        // is built from it by hand.
        val start = shadowOf(app).nextStartedService
        assertEquals(AMUIMeetingAliveService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(AMUIMeetingAliveService::class.java, start).create().startCommand(0, 1).get()
        val note = shadowOf(service).lastForegroundNotification
        assertEquals("Meeting in progress", note.extras.getString(Notification.EXTRA_TITLE))
        // Only the suffix is checked: the text ends with a colon and the meeting title.
        assertTrue(note.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(": Weekly sync"))
        // Tapping the notification opens the meeting page.
        assertEquals(AMUIMeetingDetailActivity::class.java.name, shadowOf(note.contentIntent).savedIntent.component!!.className)

        page.click(R.id.icActionHangup); idle()
        page.supportFragmentManager.findFragmentByTag("leave_fragment")!!.requireView().findViewById<ViewGroup>(R.id.menu_container)
            .getChildAt(0).findViewById<View>(R.id.itemTitle).performClick()
        controller!!.pause().stop().destroy()
        // Leaving and destroying the page start the service again; passing that intent with start
        // id 2 makes the service stop its foreground state and stop itself.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun hostEventsReachThePage() {
        // Alice comes online only to forbid unmuting, then leaves, so Bob joins a meeting that has
        // the rule set and no host.
        peer("member-a", "token-a").apply {
            request("appointmentprivilegeupdate", JSONObject().fluentPut("permission", "UnMuteAudio").fluentPut("granted", false))
            leave()
        }
        waitFor("host offline") { "member-a" !in meeting.onlineMembers }
        val page = openPage(joinConfig("member-b", "token-b", "Bob").builder())
        // Bob is told that meeting permission keeps his mic off.
        waitFor("mic denied alert") { page.dialogShows(R.string.meeting_publisher_join_alert_audio_closed_by_meeting_permission) }
        val tip = page.findViewById<View>(R.id.meetingTipsContainer)
        // Evaluated on each call: the tip container is shown and holds the waiting-for-host text.
        val waiting = { tip.isShown && tip.hasText(page.getString(R.string.meeting_tips_wait_for_master_join)) }
        assertTrue(waiting())

        val host = peer("member-a", "token-a")
        // When Alice returns, the waiting tip disappears.
        waitFor("host joined") { !waiting() }
        host.request("appointmentlockupdate", JSONObject().fluentPut("lock", true))
        // Locking the meeting swaps the member-list icon's background.
        waitFor("lock icon") { shadowOf(page.findViewById<View>(R.id.icMemberList).background).createdFromResId == R.drawable.ic_meeting_attendees_locked }
        // Naming Bob co-host shows a popup window, found through the app's latest popup.
        host.request("appointmentmasterset", JSONObject().fluentPut("memberUUID", "member-b"))
        waitFor("co-host popup") {
            shadowOf(app).latestPopupWindow?.run { isShowing && contentView.hasText(page.getString(R.string.meeting_cohost_maked_alert_tips)) } == true
        }
        // Taking co-host back shows an alert dialog instead of a popup.
        host.request("appointmentmasterrecycle", JSONObject().fluentPut("memberUUID", "member-b"))
        waitFor("co-host removed alert") { page.dialogShows(R.string.meeting_cohost_removed_alert_tips) }
    }

    @Test
    fun rejoiningDialogWhileTheSignalingChannelIsLost() {
        val page = openPage(joinConfig("member-b", "token-b", "Bob").builder())
        // The media engine loses its signaling channel for more than 2 s, then gets it back.
        val media = AMUIManagerHolder.curManager!!.javaClass.getDeclaredField("meetingCallbackHandler")
            .apply { isAccessible = true }.get(AMUIManagerHolder.curManager) as AMRTCMediaConnectionEventCallback
        // The handler is taken by reflection from the manager's meetingCallbackHandler field and
        // is given the close event as the media engine would send it.
        media.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateClose)
        // Advancing the looper clock by 2.5 s runs the delayed task that shows the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertTrue(page.dialogShows(R.string.meeting_connecting_tip))
        // Shown again while on screen, more than 100 ms later: it stays on screen.
        Thread.sleep(110); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(110))
        // Calling showProgressDialog again with the same text must not close the dialog already on
        // screen.
        page.showProgressDialog(R.string.meeting_connecting_tip, false); idle()
        assertTrue(page.dialogShows(R.string.meeting_connecting_tip))
        // Reopening the channel dismisses the dialog.
        media.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateOpen)
        waitFor("reconnected") { !page.dialogShows(R.string.meeting_connecting_tip) }
    }

    @Test
    fun hostAppHooksAreAsked() {
        val calls = mutableListOf<String>()
        // Each hook appends a label to calls, so the test can check which hooks the page asked.
        AliMeetingUIManager.uiController = object : AliMeetingUIManager.IAMUIMeetingUIController() {
            override fun showMeetingDetail(view: View, activity: FragmentActivity, detail: AMUIMeetingDetail?) = calls.add("detail ${detail?.subject}")
            override fun loadMeetingChat(view: View, activity: FragmentActivity, chatPermissionGranted: Boolean) = calls.add("chat $chatPermissionGranted")
            override fun onInviteAction(view: View, activity: FragmentActivity, detail: AMUIMeetingDetail?) = calls.add("invite")
            override fun loadAvatar(view: AMUIAvatarLayout, url: String?, client: AMSDKMeetingClient, userName: String?) = calls.add("avatar $userName")
            // The floating window takes its size from this config; the test checks the width of
            // 111.
            override fun getFloatingViewShowConfig(context: Context) = AMUIFloatingShowConfig(111, 222, 4f, 0, 0)
            override fun createFloatingView(context: Context) = AMUIAudioFloatingLayout(context)
        }
        val pages = mutableListOf<String>()
        AliMeetingUIManager.pageTracker = object : IAMUIPageTrackerAdapter {
            override fun onPageStart(pageName: String) { pages += pageName }
            override fun onPageEnd(pageName: String) {}
        }
        ShadowLog.clear()
        // DEBUG logging is turned on so that the SDK's log prefix can be checked at the end.
        val page = openPage(joinConfig().setLoggerLevel(AMUILoggerLevel.DEBUG).builder())
        page.click(R.id.layoutMeetingDetail)
        page.click(R.id.actionLayoutChat)
        page.click(R.id.btnMemberListEntry)
        // With uiController set, the page does not add its own detail fragment.
        assertNull("the host shows the detail", page.supportFragmentManager.findFragmentByTag("meeting_detail"))
        // The member list is built from the intent that the member-list button started; its invite
        // button goes to onInviteAction.
        val list = Robolectric.buildActivity(AMUIMeetingMemberListActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        list.click(R.id.inviteClientLayout)
        ShadowSettings.setCanDrawOverlays(true)
        page.click(R.id.imgFloatingWindow)

        assertTrue(calls.toString(), calls.containsAll(listOf("detail Weekly sync", "chat true", "invite", "avatar Alice")))
        val floating = floatingWindow()
        assertEquals(111, floating.layoutParams.width)
        // The custom floating view holds a video view while shown and lets it go once hidden.
        assertTrue(floating.holdsRenderView())
        AMUIFloatingWindowManager.hideFloating()
        assertFalse("the closed window let its video go", floating.holdsRenderView())
        // The tracker saw both the detail page and the member list's own page name.
        assertTrue(pages.toString(), pages.containsAll(listOf("PageMeetingDetail", list.getPageName())))
        assertTrue(ShadowLog.getLogs().any { it.type == Log.DEBUG && it.msg.startsWith("[AMUISDK=]") })
    }

    @Test
    fun sdkCodesMapToTheUiCodes() {
        // Walks every SDK error code: ILLEGAL_PARAMETERS must map to INVALID_INVOCATION, SUCCEED
        // to null, and every other code to the UI code of the same name.
        for (code in AMSDKErrorCode.values()) {
            val ui = if (code == AMSDKErrorCode.ILLEGAL_PARAMETERS) "INVALID_INVOCATION" else code.name.takeIf { code != AMSDKErrorCode.SUCCEED }
            assertEquals(code.name, ui, AMUIMeetingConfigHelper.mapErrorCode(code)?.name)
        }
        for (code in AMSDKFinishCode.values()) {
            // Finish codes keep their names, except that CANCELLED becomes CANCELED, as in
            // AMUIFinishCode.MEETING_CANCELED.
            assertEquals(code.name.replace("CANCELLED", "CANCELED"), AMUIMeetingConfigHelper.mapFinishCode(code).name)
        }
    }
}

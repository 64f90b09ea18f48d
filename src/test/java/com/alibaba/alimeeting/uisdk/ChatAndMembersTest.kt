/*
 * Robolectric tests that drive the meeting screens through MeetingPageFixture. openPage opens the
 * meeting page, peer(uuid, token) adds another member whose request calls act in the meeting, and
 * meeting exposes the recorded meeting state that the assertions read. SheetTestBase adds helpers
 * that follow started activities, find and tap views by their visible text, and wait for dialog
 * fragments by tag. The screens it opens are destroyed after each test. ChatAndMembersTest checks
 * the chat screen and the member list with its per-member sheets, and each step waits for the UI
 * or meeting state instead of assuming instant replies.
 */
package com.alibaba.alimeeting.uisdk

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIChatMsgManager
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIMeetingChatActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIMeetingMemberListActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIMemberListFragment
import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIMemberOperateMenuFragment
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.host.AMSDKPermission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Follows the screens the page starts, finds views by text, answers dialogs. */
abstract class SheetTestBase : MeetingPageFixture() {
    /**
     * Controllers of every activity started through follow, kept so closeScreens can destroy them.
     */
    private val opened = ArrayList<ActivityController<out Activity>>()

    @After
    fun closeScreens() { opened.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }; opened.clear() }

    fun <T : Activity> Activity.follow(cls: Class<T>): T {
        // Robolectric hands out the started intent only once, so each follow needs a new start.
        // The target class is asserted before the activity is built from that same intent, so the
        // extras the page set reach it.
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get()
    }

    /**
     * Collects texts depth first. Only each TextView's own visibility is checked, so text inside a
     * hidden parent still counts.
     */
    fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString())

    /**
     * Returns the first TextView, in depth-first order, whose text equals text exactly.
     * runCatching turns a child subtree's miss into null so the search moves on. A miss at the top
     * level throws with all visible texts in the message.
     */
    fun View.byText(text: String): TextView = if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { runCatching { g.getChildAt(it).byText(text) }.getOrNull() } }
        ?: throw AssertionError("no '$text' in ${texts(this)}")

    /** Clicks the row or menu item that holds [text]. */
    fun View.tap(text: String) {
        var v: View = byText(text)
        // Climbs from the matching label to the nearest ancestor with a click listener, for
        // example from a name to its whole row.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    fun FragmentActivity.shown(tag: String): DialogFragment {
        // Waits until the fragment exists and its dialog is showing, because a fragment
        // transaction is committed later, not during show().
        waitFor("sheet $tag") { (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        return supportFragmentManager.findFragmentByTag(tag) as DialogFragment
    }

    /**
     * Waits for the fragment to be removed, not just hidden, so the next tap cannot hit the old
     * sheet.
     */
    fun FragmentActivity.closed(tag: String) = waitFor("$tag closed") { supportFragmentManager.findFragmentByTag(tag) == null }

    fun FragmentActivity.confirm(tag: String) =
        (shown(tag).dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    fun memberList(page: Activity): AMUIMeetingMemberListActivity {
        page.findViewById<View>(R.id.btnMemberListEntry).performClick()
        return page.follow(AMUIMeetingMemberListActivity::class.java)
    }

    /** The page (a host) sets a meeting permission through the SDK. */
    fun allow(permission: AMSDKPermission, granted: Boolean) {
        // Only onSuccess sets done. A failure leaves it false, so the wait does not pass.
        var done = false
        AMUIManagerHolder.curManager!!.hostManager.setMeetingPermission(permission, granted, object : AMSDKActionCallBack {
            override fun onSuccess() { done = true }
            override fun onFailed(errCode: String, errorMsg: String?) = Unit
        })
        waitFor("meeting permission set") { done }
    }

    /**
     * Throws a NullPointerException if the meeting has no member with that uuid.
     */
    fun member(uuid: String) = meeting.member(uuid)!!
}

@RunWith(RobolectricTestRunner::class)
class ChatAndMembersTest : SheetTestBase() {

    private fun chatOf(page: Activity): AMUIMeetingChatActivity {
        // The chat entry sits in the ongoing-meeting action bar, so the search starts from that
        // layout.
        page.findViewById<View>(R.id.meetingOngoingLayout).findViewById<View>(R.id.actionLayoutChat).performClick()
        return page.follow(AMUIMeetingChatActivity::class.java)
    }

    private fun say(peer: Peer, text: String) =
        peer.request("chat", JSONObject().fluentPut("message", JSONObject().fluentPut("type", "plainText").fluentPut("text", text)), "meeting")

    @Test
    fun chatShowsHistorySendsAndReceives() {
        val page = openPage()
        val bob = peer("member-b", "token-b")
        say(bob, "hello from Bob")
        // AMUIChatMsgManager must keep the message before the chat screen opens, so the screen has
        // to show it as history.
        waitFor("message kept") { AMUIChatMsgManager.getChatMessages().any { it.msg.text == "hello from Bob" } }
        // While the chat screen is closed, an incoming message shows a popup in the form "name:
        // text".
        val popup = shadowOf(app).latestPopupWindow!!
        assertTrue(popup.isShowing)
        assertEquals("Bob: hello from Bob", popup.contentView.findViewById<TextView>(R.id.alertContent).text.toString())
        popup.dismiss()
        val chat = chatOf(page)
        val list = chat.findViewById<RecyclerView>(R.id.chatList)
        waitFor("history shown") { "hello from Bob" in texts(list) }

        chat.findViewById<EditText>(R.id.editMessage).setText("hi all")
        chat.findViewById<View>(R.id.btnSendMessage).performClick()
        // Bob receiving the text shows that the page's message went through the meeting. The next
        // line checks that it was recorded with member-a in it.
        waitFor("server relays") { bob.pushed("chat")?.getString("text") == "hi all" }
        assertTrue(meeting.chatMessages.any { "hi all" in it && "member-a" in it })
        waitFor("own message shown") { "hi all" in texts(list) }
        assertEquals("", chat.findViewById<EditText>(R.id.editMessage).text.toString())

        (1..20).forEach { say(bob, "line $it") }
        // 22 = Bob's first message + Alice's "hi all" + 20 lines.
        waitFor("received") { list.adapter!!.itemCount >= 22 }
        // If no new popup appeared, latestPopupWindow is still the first one, which was dismissed,
        // so showing false proves that no popup opened.
        assertFalse("no popup while the chat screen is open", shadowOf(app).latestPopupWindow!!.isShowing)
        list.scrollToPosition(0)
        // Scrolling to the top moves the last line out of view, so the next message lands out of
        // sight and the new-message button has to appear.
        waitFor("scrolled up") { "line 20" !in texts(list) }
        say(bob, "new one")
        val newButton = chat.findViewById<View>(R.id.btnNewMessage)
        waitFor("new-message button") { newButton.visibility == View.VISIBLE }
        newButton.performClick()
        // Clicking the button hides it at once, without a wait.
        assertEquals(View.GONE, newButton.visibility)
    }

    @Test
    fun chatIsClosedToAMemberWhileTheHostForbidsIt() {
        val alice = peer("member-a", "token-a")
        // Alice forbids chat before Bob's page opens, so the page must start in the forbidden
        // state rather than switch to it.
        alice.request("appointmentprivilegeupdate", JSONObject().fluentPut("permission", "Chat").fluentPut("granted", false))
        val chat = chatOf(openPage(joinConfig("member-b", "token-b", "Bob").builder()))
        val edit = chat.findViewById<EditText>(R.id.editMessage)
        assertFalse(edit.isEnabled)
        assertEquals(View.GONE, chat.findViewById<View>(R.id.btnSendMessage).visibility)
        assertEquals(chat.getString(R.string.meeting_chat_tips_permission_denied), edit.hint.toString())

        alice.request("appointmentprivilegeupdate", JSONObject().fluentPut("permission", "Chat").fluentPut("granted", true))
        // The regrant arrives while the screen is open, so this wait proves the screen reacts to
        // the change.
        waitFor("chat allowed again") { edit.isEnabled }
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.btnSendMessage).visibility)
    }

    /**
     * Set by openMembers in each test that calls it, and read by menu and str.
     */
    private lateinit var list: AMUIMeetingMemberListActivity
    private lateinit var rows: RecyclerView

    /** Alice's page with Bob and Carol online, and her member list open. */
    private fun openMembers(): Pair<Peer, Peer> {
        val page = openPage()
        val peers = peer("member-b", "token-b") to peer("member-c", "token-c")
        list = memberList(page)
        rows = list.findViewById(R.id.meetingMemberList)
        // Waits for all three names: the page's own Alice plus both peers.
        waitFor("rows") { texts(rows).containsAll(listOf("Alice", "Bob", "Carol")) }
        return peers
    }

    /**
     * Waits for any earlier member menu to go first, so shown finds the new sheet and not the
     * closing one.
     */
    private fun menu(name: String): View { list.closed("memeber_menu"); rows.tap(name); return list.shown("memeber_menu").requireView() }
    private fun str(id: Int) = list.getString(id)

    @Test
    fun memberListShowsMembersAndMutesAll() {
        val (bob, _) = openMembers()
        // The title carries the member count, which is 3 here.
        assertEquals(str(R.string.meeting_member_list_title) + "(3)", list.findViewById<TextView>(R.id.txtTitle).text.toString())
        fun micOn(name: String): Boolean {
            // Climbs to the direct child of the RecyclerView, which is the row, so icAudioStatus
            // is looked up inside that member's row only. Selected means the mic is on.
            var row: View = rows.byText(name); while (row.parent !== rows) row = row.parent as View
            return row.findViewById<View>(R.id.icAudioStatus).isSelected
        }
        assertTrue(micOn("Bob"))
        // Bob mutes himself through a mute request on the meeting_status topic, and his row must
        // follow.
        bob.request("mute", JSONObject().fluentPut("memberUUID", "member-b").fluentPut("mute", true), "meeting_status")
        waitFor("Bob's mic off") { !micOn("Bob") }
        assertTrue(micOn("Carol"))

        list.findViewById<View>(R.id.muteAllClientLayout).performClick()
        list.confirm("confirm_dialog")
        waitFor("Carol muted") { member("member-c").mute }
        // The host who pressed mute all stays unmuted.
        assertFalse(member("member-a").mute)
        waitFor("row updated") { !micOn("Carol") }
        // Once the others are muted, the mute-all entry is disabled.
        assertFalse(list.findViewById<View>(R.id.muteAllClientLayout).isEnabled)
    }

    @Test
    fun memberSheetMutesAsksHangsUpAndCalls() {
        val (bob, _) = openMembers()
        menu("Bob").tap(str(R.string.meeting_member_menu_mute_hime))
        waitFor("Bob muted") { member("member-b").mute }
        menu("Bob").tap(str(R.string.meeting_quit_mute))
        // The unmute entry sends Bob a muteadvice with mute false rather than unmuting him.
        waitFor("Bob asked to unmute") { bob.pushed("muteadvice")?.getBooleanValue("mute") == false }
        assertEquals(str(R.string.meeting_unmute_request_sended), ShadowToast.getTextOfLatestToast())

        menu("Carol").tap(str(R.string.meeting_member_menu_hangup_him))
        list.confirm("confirm_dialog")
        // Hanging up removes Carol from the meeting's online members, and then her row leaves the
        // list.
        waitFor("Carol hung up") { "member-c" !in meeting.onlineMembers }
        waitFor("row gone") { "Carol" !in texts(rows) }

        bob.leave()
        val client = AMUIManagerHolder.curManager!!.getClient("member-b")!!
        waitFor("Bob left") { !client.isOnline }
        val fragment = list.supportFragmentManager.fragments.first { it is AMUIMemberListFragment } as AMUIMemberListFragment
        // The offline menu is built by hand with Bob's offline client and the list fragment as the
        // listener, under its own tag.
        AMUIMemberOperateMenuFragment().apply { setData(client); setClickListener(fragment) }.safeShow(list, "offline_menu")
        list.shown("offline_menu").requireView().tap(str(R.string.meeting_member_menu_call_him))
        // Calling an offline member is recorded in the meeting as called.
        waitFor("Bob called") { member("member-b").called }
    }

    @Test
    fun memberSheetMakesAndRemovesCoHostAndSetsPermissions() {
        openMembers()
        menu("Bob").tap(str(R.string.meeting_action_set_as_master))
        list.confirm("make_host_confirm")
        waitFor("Bob co-host") { "member-b" in meeting.hosts }
        // The co-host flag text appears in Bob's row.
        waitFor("host flag") { str(R.string.meeting_flag_host) in texts(rows) }
        menu("Bob").tap(str(R.string.meeting_action_set_as_not_master))
        list.confirm("remove_host_confirm")
        waitFor("Bob no longer co-host") { "member-b" !in meeting.hosts }

        // Unmuting is forbidden for members first, so Carol's sheet starts with that switch off
        // and one click grants it.
        allow(AMSDKPermission.UnMuteAudio, false)
        menu("Carol").tap(str(R.string.meeting_action_set_client_permission))
        val sheet = list.shown("client_permission").requireView()
        sheet.findViewById<View>(R.id.configEnableAttendUnMuteAudio).findViewById<View>(R.id.configSwitch).performClick()
        sheet.findViewById<View>(R.id.btnConfirm).performClick()
        waitFor("Carol may unmute") { "UnMuteAudio" in member("member-c").allowedPermissions }

        // The member page is closed before the server answers: the answer still gets its toast.
        for ((item, tag, done) in listOf(Triple(R.string.meeting_action_set_as_master, "make_host_confirm", R.string.meeting_make_cohost_success_tips),
                Triple(R.string.meeting_action_set_as_not_master, "remove_host_confirm", R.string.meeting_remove_cohost_success_tips))) {
            // Each round opens a new member list from the meeting page, because closeScreens
            // destroyed the previous one.
            list = memberList(controller!!.get()); rows = list.findViewById(R.id.meetingMemberList)
            waitFor("rows") { "Carol" in texts(rows) }
            menu("Carol").tap(str(item))
            list.confirm(tag)
            // Runs the main-thread work queued by the confirm click before the screens are
            // destroyed.
            shadowOf(Looper.getMainLooper()).idle()
            closeScreens()
            // list is destroyed by now, but its resources still format the expected text with
            // Carol's name.
            waitFor("toast") { ShadowToast.getTextOfLatestToast() == list.getString(done, "Carol") }
        }
    }
}

/*
 * Robolectric tests of the host's sheets and of how a member's page follows host decisions, built
 * on SheetTestBase. Peers act as the other members. A test opens either the default page, where
 * Alice is host, or Bob's page through bobsPage. It then works through sheets found by tag and
 * checks both the screens and the meeting's recorded state, such as applications,
 * allowedPermissions, forbiddenPermissions and locked. The last test covers the invite sheet:
 * copying to the clipboard, rebuilding the sheet from its arguments, and starting SMS or mail only
 * when an app can take them.
 */
package com.alibaba.alimeeting.uisdk

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.widget.AMUIMeetingMemberTabLayout
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.api.host.AMSDKPermission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HostSheetsTest : SheetTestBase() {

    /**
     * A peer applies for one permission by its name, for example UnMuteAudio.
     */
    private fun apply(peer: Peer, permission: String) = peer.request("permissionapply", JSONObject().fluentPut("permission", permission))
    /**
     * Bob joins muted by default. The page is returned only after both the meeting and the mic
     * icon show him muted.
     */
    private fun bobsPage() = openPage(joinConfig("member-b", "token-b", "Bob").setMuteAudioDefault(true).builder())
        .also { waitFor("Bob muted") { member("member-b").mute && !mic(it).isSelected } }
    /**
     * A selected action-bar mic means unmuted, so !isSelected is the muted state.
     */
    private fun mic(page: Activity) = page.findViewById<View>(R.id.meetingOngoingLayout).findViewById<View>(R.id.icActionAudio)
    /**
     * Each config row holds its own configSwitch, so the row id picks the switch.
     */
    private fun switchOf(sheet: View, id: Int) = sheet.findViewById<View>(id).findViewById<SwitchCompat>(R.id.configSwitch)

    @Test
    fun hostSeesApplicationsNewestFirstAndGrantsOrRefuses() {
        val page = openPage()
        // Both permissions are forbidden first, so the applications below have something to ask
        // for.
        allow(AMSDKPermission.UnMuteAudio, false); allow(AMSDKPermission.UnMuteVideo, false)
        val bob = peer("member-b", "token-b"); val carol = peer("member-c", "token-c")
        apply(bob, "UnMuteAudio")
        // The pause gives Carol's applications a later time than Bob's, which the newest-first
        // check relies on.
        Thread.sleep(20)
        apply(carol, "UnMuteAudio"); apply(carol, "UnMuteVideo")
        val list = memberList(page)
        // Tab 1 is the applications tab, and its new flag shows once applications arrive.
        val tab = list.findViewById<AMUIMeetingMemberTabLayout>(R.id.tabLayout).getTabAt(1)!!
        waitFor("new-application flag") { tab.findViewById<View>(R.id.tabNewFlag).visibility == View.VISIBLE }
        tab.performClick()
        val rows = list.findViewById<RecyclerView>(R.id.permissionApplyList)
        waitFor("applicants") { texts(rows).containsAll(listOf("Bob", "Carol")) }
        // Carol applied last, so she is listed above Bob.
        assertEquals("newest first", listOf("Carol", "Bob"), texts(rows).filter { it == "Bob" || it == "Carol" })
        val asks = list.getString(R.string.meeting_permission_apply_unmute_audio)
        // A fresh application reads "right now" followed by the description of what was asked.
        assertTrue(texts(rows).contains(list.getString(R.string.meeting_apply_time_format_rightnow) + " " +
            list.getString(R.string.meeting_permission_apply_description_one, asks)))

        rows.tap("Bob")
        var sheet = list.shown("client_permission_apply").requireView()
        // Bob asked only for audio, so the video row is hidden and the audio switch starts off.
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.configEnableAttendUnMuteVideo).visibility)
        assertFalse(switchOf(sheet, R.id.configEnableAttendUnMuteAudio).isChecked)
        switchOf(sheet, R.id.configEnableAttendUnMuteAudio).performClick()
        sheet.findViewById<View>(R.id.btnConfirm).performClick()
        waitFor("granted") { "UnMuteAudio" in member("member-b").allowedPermissions }
        // Granting the permission also removes the application from the meeting.
        assertFalse("member-b:UnMuteAudio" in meeting.applications)

        // Waits for Bob's sheet to be gone so shown returns Carol's sheet.
        list.closed("client_permission_apply")
        rows.tap("Carol")
        sheet = list.shown("client_permission_apply").requireView()
        // Carol asked for both permissions, so the video row shows.
        assertTrue(sheet.findViewById<View>(R.id.configEnableAttendUnMuteVideo).isShown)
        // Confirming with no switch changed refuses the application.
        sheet.findViewById<View>(R.id.btnConfirm).performClick()
        // The awaited, unrelated permission change leaves time for the refusal to be handled
        // before the checks.
        allow(AMSDKPermission.ShareScreen, true)
        assertTrue("refused", member("member-c").allowedPermissions.isEmpty())
        // A refused application stays recorded in the meeting.
        assertTrue("member-c:UnMuteVideo" in meeting.applications)
        carol.leave()
        // An applicant who leaves drops out of the list.
        waitFor("applicant gone offline") { "Carol" !in texts(rows) }
    }

    @Test
    fun memberMayUnmuteOnceTheHostGrantsIt() {
        val alice = peer("member-a", "token-a")
        // UnMuteAudio is forbidden for members before Bob joins.
        alice.request("appointmentprivilegeupdate", JSONObject().fluentPut("permission", "UnMuteAudio").fluentPut("granted", false))
        val page = bobsPage()
        // The grant is sent only after Bob's page knows the host is in the meeting.
        waitFor("host online") { AMUIManagerHolder.curManager!!.hostManager.hasHostJoined() }
        alice.request("memberprivilegeupdate", JSONObject().fluentPut("memberUUID", "member-b").fluentPut("permission", "UnMuteAudio").fluentPut("granted", true))
        // With the grant, a tap on the mic unmutes Bob directly.
        mic(page).performClick()
        waitFor("Bob unmuted") { !member("member-b").mute }
    }

    @Test
    fun unmuteRequestIsConfirmedByTheMember() {
        val alice = peer("member-a", "token-a")
        val page = bobsPage()
        // Alice asks Bob to unmute. Bob's page asks him to confirm and names Alice.
        alice.request("muteadvice", JSONObject().fluentPut("targetMemberUUID", "member-b").fluentPut("mute", false))
        val dialog = page.shown("unmute_confirm").dialog as AlertDialog
        assertEquals(page.getString(R.string.meeting_ask_unmute_alert_content, "Alice"), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("Bob unmuted") { !member("member-b").mute }
    }

    @Test
    fun hostSettingsLockPermissionsAndMuteAll() {
        val page = openPage()
        peer("member-b", "token-b")
        // An online count of 2 means Bob's peer has reached the page.
        waitFor("Bob online") { page.findViewById<TextView>(R.id.txtOnlineCount).text.toString() == "2" }
        page.findViewById<View>(R.id.btnActionMore).performClick()
        page.shown("more_action_sheet").requireView().tap(page.getString(R.string.meeting_host_settings_title))
        val sheet = page.shown("host_settings").requireView()
        val ids = listOf(R.id.configEnableAttendUnMuteAudio, R.id.configEnableAttendUnMuteVideo, R.id.configEnableAttendScreenShare, R.id.configEnableAttendChat)
        // All four member permissions start allowed.
        waitFor("all allowed") { ids.all { switchOf(sheet, it).isChecked } }
        assertTrue(meeting.forbiddenPermissions.isEmpty())
        switchOf(sheet, R.id.configEnableAttendChat).performClick()
        // Turning the chat switch off forbids exactly Chat.
        waitFor("chat forbidden") { meeting.forbiddenPermissions == setOf("Chat") }
        switchOf(sheet, R.id.configEnableAttendChat).performClick()
        waitFor("chat allowed") { meeting.forbiddenPermissions.isEmpty() }

        // Mute all before the lock: each lock answer and lock event rebuilds the sheet.
        val muteAll = sheet.findViewById<View>(R.id.iconMuteAll)
        assertTrue(muteAll.isEnabled)
        muteAll.performClick()
        waitFor("Bob muted") { member("member-b").mute }
        assertFalse("the host keeps his microphone", member("member-a").mute)
        // The mute-all icon is disabled once everyone else is muted.
        assertFalse(muteAll.isEnabled)

        val lock = sheet.findViewById<View>(R.id.iconChangeLockStatus)
        val label = sheet.findViewById<TextView>(R.id.txtChangeLockStatus)
        lock.performClick()
        // Locking updates the meeting, the icon's selection and the label, which then offers
        // unlock.
        waitFor("locked") { meeting.locked && lock.isSelected && label.text.toString() == page.getString(R.string.meeting_action_unlock_meeting) }
        lock.performClick()
        waitFor("unlocked") { !meeting.locked && !lock.isSelected && label.text.toString() == page.getString(R.string.meeting_action_lock_meeting) }
    }

    @Test
    fun inviteSheetCopiesAndStartsSmsAndMail() {
        val text = "Join Weekly sync, code 123456"
        // A detail with a subject, a link and a message but no password.
        val page = openPage(joinConfig().setMeetingDetail(AMUIMeetingDetail().apply {
            subject = "Weekly sync"; shareLink = "https://meet.example/123456"; shareMessage = text }).builder())
        fun sheet(): View { page.findViewById<View>(R.id.layoutMeetingDetail).performClick(); return page.shown("meeting_detail").requireView() }
        fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        fun press(button: Int, toast: Int) {
            sheet().findViewById<View>(button).performClick()
            // Each copy button shows its toast and closes the sheet, and the close is awaited
            // before the next press.
            assertEquals(page.getString(toast), ShadowToast.getTextOfLatestToast()); page.closed("meeting_detail")
        }
        val shown = sheet()
        assertEquals("Weekly sync", shown.findViewById<TextView>(R.id.txtMeetingSubject).text.toString())
        assertTrue(shown.findViewById<TextView>(R.id.txtMeetingCode).text.contains("123456"))
        // No password was set, so its row is hidden.
        assertEquals(View.GONE, shown.findViewById<View>(R.id.txtMeetingPassword).visibility)
        // The sheet as the system recreates it: the detail comes back from its arguments.
        val first = page.shown("meeting_detail")
        // Builds the same class through the fragment factory, as the system would when it
        // recreates the sheet, and gives it only the old arguments.
        val restored = page.supportFragmentManager.fragmentFactory.instantiate(page.classLoader, first.javaClass.name) as DialogFragment
        restored.arguments = first.arguments
        first.dismiss(); page.closed("meeting_detail")
        restored.show(page.supportFragmentManager, "meeting_detail")
        assertEquals("Weekly sync", page.shown("meeting_detail").requireView().findViewById<TextView>(R.id.txtMeetingSubject).text.toString())
        page.shown("meeting_detail").dismiss(); page.closed("meeting_detail")
        press(R.id.btnCopyCode, R.string.meeting_schedule_tips_code_copyed); assertEquals("123456", clip())
        press(R.id.btnCopyLink, R.string.meeting_schedule_tips_link_copyed); assertEquals("https://meet.example/123456", clip())
        press(R.id.btnCopyInvite, R.string.meeting_schedule_tips_message_copyed); assertEquals(text, clip())

        sheet().findViewById<View>(R.id.btnSendMessage).performClick()
        // No activity handles SENDTO yet, so the sheet shows the system error toast and starts
        // nothing.
        assertEquals("no SMS app", page.getString(R.string.meeting_error_system), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(page).nextStartedActivity)
        page.shown("meeting_detail").dismiss(); page.closed("meeting_detail")
        // Registers one activity with a SENDTO filter for each scheme. Inside the loop, app is the
        // scheme's name and hides the fixture's app.
        for ((scheme, app) in listOf("smsto" to "sms", "mailto" to "mail")) {
            val cn = ComponentName("example.$app", "example.$app.Compose")
            shadowOf(page.packageManager).addActivityIfNotPresent(cn)
            shadowOf(page.packageManager).addIntentFilterForActivity(cn,
                IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
        }
        sheet().findViewById<View>(R.id.btnSendMessage).performClick()
        val sms = shadowOf(page).nextStartedActivity
        // The SMS intent has an empty smsto: address and the invite text in sms_body.
        assertEquals("smsto:" to text, sms.data.toString() to sms.getStringExtra("sms_body"))
        page.closed("meeting_detail")
        sheet().findViewById<View>(R.id.btnSendMail).performClick()
        val mail = shadowOf(page).nextStartedActivity
        // The mail intent uses mailto: and carries the invite text in EXTRA_TEXT.
        assertEquals("mailto:" to text, mail.data.toString() to mail.getStringExtra(Intent.EXTRA_TEXT))
    }
}

/*
 * Drives the meeting page's bottom bar against meeting-1 and checks both the page and the server's
 * member records. It covers mic and camera toggles, camera and audio-route switching, the unmute
 * gate for a non-host, and the choices on the leave sheet for hosts and members. Each test opens
 * the page with openPage, clicks views inside meetingOngoingLayout, then polls with waitFor,
 * because server replies arrive on network threads. Peers made with peer() act as other members,
 * sending host requests or leaving, so their effects reach the page only through the server.
 */
package com.alibaba.alimeeting.uisdk

import android.content.DialogInterface
import android.hardware.Camera
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailActivity
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

/** Mic, camera and speaker, leaving and ending the meeting, and their AMUIMeetingCallBack notifications. */
@RunWith(RobolectricTestRunner::class)
class MeetingControlsTest : MeetingPageFixture() {

    /**
     * Looks only inside meetingOngoingLayout, so an id that also occurs elsewhere on the page
     * resolves to the bottom-bar view.
     */
    private fun AMUIMeetingDetailActivity.bar(id: Int): View = findViewById<View>(R.id.meetingOngoingLayout).findViewById(id)
    private fun AMUIMeetingDetailActivity.label(id: Int) = (bar(id) as TextView).text.toString()
    /**
     * Returns null while no fragment has the tag, or while that fragment is not a DialogFragment
     * holding an AlertDialog; the waitFor loops rely on that null to keep polling.
     */
    private fun AMUIMeetingDetailActivity.dialog(tag: String) =
        (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog as? AlertDialog
    /**
     * If the view is missing, text is null and toString() yields the string "null", so the
     * assertion reports a mismatch instead of throwing.
     */
    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)?.text.toString()
    /**
     * Reads the server's record of the member, so it reflects what the page sent, not what the
     * page shows; the !! fails the test for an unknown member.
     */
    private fun mute(uuid: String) = meeting.member(uuid)!!.mute
    /**
     * Bob is not a host in meeting-1 and joins with audio muted, which the unmute-gate and member
     * tests start from.
     */
    private fun bob() = joinConfig("member-b", "token-b", "Bob").setMuteAudioDefault(true).builder()

    /** Taps hang-up; returns the leave dialog's title, message and rows. */
    private fun AMUIMeetingDetailActivity.openLeave(): Triple<String, String, List<TextView>> {
        bar(R.id.icActionHangup).performClick()
        // The sheet's view exists only after its fragment transaction runs on the main looper, so
        // requireView must wait for it.
        waitFor("leave dialog") { supportFragmentManager.findFragmentByTag("leave_fragment")?.view != null }
        val v = supportFragmentManager.findFragmentByTag("leave_fragment")!!.requireView()
        val rows = v.findViewById<ViewGroup>(R.id.menu_container)
        // Each row of menu_container gives its itemTitle TextView in display order, so index 0 is
        // the first choice shown.
        return Triple(v.findViewById<TextView>(R.id.title).text.toString(), v.findViewById<TextView>(R.id.hint).text.toString(),
            (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.itemTitle) })
    }

    @Test
    fun micMuteAndUnmute() {
        val page = openPage()
        assertEquals("Mute", page.label(R.id.txtActionAudio))
        page.bar(R.id.icActionAudio).performClick()
        waitFor("muted") { mute("member-a") && page.label(R.id.txtActionAudio) == "Unmute" }
        // The toast is read only after the wait, when the latest toast is the one that muting
        // raised.
        assertEquals("You muted the microphone", ShadowToast.getTextOfLatestToast())
        page.bar(R.id.icActionAudio).performClick()
        waitFor("unmuted") { !mute("member-a") && page.label(R.id.txtActionAudio) == "Mute" }
    }

    @Test
    fun cameraOnOffSwitchAndSpeaker() {
        // Registers a front camera and a back camera with the shadow before the page opens, so the
        // switch button has a second camera to move to.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val page = openPage()
        page.bar(R.id.icActionCamera).performClick()
        waitFor("camera off") { meeting.member("member-a")!!.vmute && page.label(R.id.txtActionCamera) == "Start video" }
        // While video is off, the camera-switch button is disabled.
        assertFalse(page.bar(R.id.statusCamera).isEnabled)
        page.bar(R.id.icActionCamera).performClick()
        waitFor("camera on") { !meeting.member("member-a")!!.vmute && page.label(R.id.txtActionCamera) == "Stop video" }
        val mgr = AMUIManagerHolder.curManager as AMSDKMeetingManagerImpl
        // Keeps the current index so that the switch is detected as any change, without assuming
        // which index is the front camera.
        val camera = mgr.getCurrentInputCameraIndex()
        page.bar(R.id.statusCamera).performClick()
        waitFor("camera switched") { mgr.getCurrentInputCameraIndex() != camera }
        page.bar(R.id.statusSpeaker).performClick()
        waitFor("earpiece") { ShadowToast.getTextOfLatestToast() == "Switched to earpiece" }
        // Switching to the earpiece must turn speakerphone off in AudioManager and also swap the
        // icon; createdFromResId tells which drawable resource was set.
        assertFalse(app.getSystemService(AudioManager::class.java).isSpeakerphoneOn)
        assertEquals(R.drawable.ic_meeting_new_speaker_mute,
            shadowOf((page.bar(R.id.statusSpeaker) as ImageView).drawable).createdFromResId)
    }

    /** The gate: no host online -> alert; forbidden -> offer to apply; once host -> unmutes at once. */
    @Test
    fun unmuteGateForMemberAndHost() {
        // Bob joins while the host, Alice, is offline.
        val page = openPage(bob())
        waitFor("joined muted") { page.label(R.id.txtActionAudio) == "Unmute" }
        page.bar(R.id.icActionAudio).performClick()
        // With no host online, tapping unmute shows an alert instead of unmuting.
        waitFor("no-host alert") { page.dialog("unmute_alert") != null }
        assertEquals("The host has not joined yet, you cannot unmute now.", page.dialog("unmute_alert")!!.text(android.R.id.message))
        val alice = peer("member-a", "token-a")
        // Alice comes online as host and forbids unmuting; request blocks until the server
        // replies, so the rule is in force before the next tap.
        alice.request("appointmentprivilegeupdate", JSONObject().fluentPut("permission", "UnMuteAudio").fluentPut("granted", false))
        waitFor("host online") { AMUIManagerHolder.curManager!!.hostManager.hasHostJoined() }
        page.bar(R.id.icActionAudio).performClick()
        waitFor("apply offer") { page.dialog("unmute_confirm") != null }
        val confirm = page.dialog("unmute_confirm")!!
        assertEquals("The host does not allow unmuting", confirm.text(androidx.appcompat.R.id.alertTitle))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming sends an application, which the server records as member:permission and
        // pushes to the host's socket as permissionapplymasternotify.
        waitFor("applied") { "member-b:UnMuteAudio" in meeting.applications && alice.pushed("permissionapplymasternotify") != null }
        // Applying for permission does not unmute Bob.
        assertTrue(mute("member-b"))
        // Alice makes Bob a co-host; once publisherClient reports isHost, the gate no longer
        // applies and a single tap unmutes.
        alice.request("appointmentmasterset", JSONObject().fluentPut("memberUUID", "member-b"))
        waitFor("co-host") { AMUIManagerHolder.curManager!!.publisherClient!!.isHost }
        page.bar(R.id.icActionAudio).performClick()
        waitFor("host unmutes") { !mute("member-b") }
    }

    @Test
    fun leaveAloneNotifiesHostApp() {
        val page = openPage()
        val (title, _, rows) = page.openLeave()
        assertEquals("Leave or end the meeting?", title)
        // Alice is the host, so the sheet offers both leaving and ending for all, in this order.
        assertEquals(listOf("Leave meeting", "End meeting for all"), rows.map { it.text.toString() })
        rows[0].performClick()
        // Leaving finishes the page, calls onUserLeaveMeeting and reports NORMAL_QUIT through
        // onMeetingFinished; the server-side check waits separately for Alice to be marked
        // offline.
        waitFor("left") { page.isFinishing && callBack.left && callBack.finished != null }
        assertEquals(AMUIFinishCode.NORMAL_QUIT, callBack.finished)
        assertFalse(AliMeetingUIManager.isInMeeting())
        waitFor("offline on server") { "member-a" !in meeting.onlineMembers }
    }

    @Test
    fun hostSeesMemberLeaveThenEndsForAll() {
        val page = openPage()
        val bob = peer("member-b", "token-b")
        val carol = peer("member-c", "token-c")
        waitFor("3 online") { page.findViewById<TextView>(R.id.txtOnlineCount).text.toString() == "3" }
        bob.leave()
        waitFor("bob left") { page.findViewById<TextView>(R.id.txtOnlineCount).text.toString() == "2" }
        // The page names the member who left.
        assertEquals("Bob left", ShadowToast.getTextOfLatestToast())
        page.openLeave().third.first { it.text.toString() == "End meeting for all" }.performClick()
        // Ending marks the meeting ended on the server and pushes appointmentend to the other
        // members, checked here on Carol's socket.
        waitFor("ended") { meeting.ended && carol.pushed("appointmentend") != null && page.isFinishing }
        assertTrue(callBack.ended)
        assertFalse(AliMeetingUIManager.isInMeeting())
    }

    /** The last host online may not leave others without a host; with another host online he may. */
    @Test
    fun lastHostMustNameCoHostBeforeLeaving() {
        val page = openPage()
        peer("member-b", "token-b")
        waitFor("2 online") { page.findViewById<TextView>(R.id.txtOnlineCount).text.toString() == "2" }
        // Row 0 is Leave meeting; with Bob online and no other host, leaving is refused with an
        // alert.
        page.openLeave().third[0].performClick()
        waitFor("co-host alert") { page.dialog("leave_confirm") != null }
        assertEquals("Make another attendee co-host before you leave the meeting.", page.dialog("leave_confirm")!!.text(android.R.id.message))
        // While the alert shows, neither the page nor the callback moves.
        assertFalse(page.isFinishing || callBack.left)
        assertTrue(AliMeetingUIManager.isInMeeting())
        // Dave is added as a second host and comes online, which lifts the refusal for Alice.
        server.addMember("meeting-1", "member-d", "Dave", "token-d", host = true)
        peer("member-d", "token-d")
        waitFor("3 online") { page.findViewById<TextView>(R.id.txtOnlineCount).text.toString() == "3" }
        page.openLeave().third[0].performClick()
        waitFor("left") { page.isFinishing && callBack.left }
    }

    @Test
    fun memberSeesLeaveOnlyAndTheMeetingEnd() {
        // Alice, the host, is online before Bob joins, so she can end the meeting later.
        val alice = peer("member-a", "token-a")
        val page = openPage(bob())
        val (title, msg, rows) = page.openLeave()
        assertEquals("Leave the meeting?" to "The meeting goes on without you.", title to msg)
        // A non-host sees only the leave row.
        assertEquals(listOf("Leave meeting"), rows.map { it.text.toString() })
        // Closes the sheet without choosing anything.
        page.supportFragmentManager.findFragmentByTag("leave_fragment")!!.requireView().findViewById<View>(R.id.dialog_cancel).performClick()
        // The host ends the meeting for everyone. Bob's page shows a notice and the callback gets
        // MEETING_CANCELED, but onUserLeaveMeeting is not called, since Bob did not choose to
        // leave.
        alice.request("hangupall")
        waitFor("ended notice") { page.dialog("confirm_dialog") != null }
        assertEquals("The meeting has ended", page.dialog("confirm_dialog")!!.text(android.R.id.message))
        assertEquals(AMUIFinishCode.MEETING_CANCELED, callBack.finished)
        assertFalse(AliMeetingUIManager.isInMeeting() || callBack.left)
        // The page closes only once the notice is confirmed.
        page.dialog("confirm_dialog")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("closed") { page.isFinishing }
        assertNull(callBack.error)
    }
}

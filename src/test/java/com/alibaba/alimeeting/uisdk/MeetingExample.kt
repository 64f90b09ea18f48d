package com.alibaba.alimeeting.uisdk

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailActivity
import com.obravex.meetingserver.MeetingServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The host app's part, run by the README's start command: joins the meeting of stubs/meetings.json on the
 * server stand-in as its host, shows what the meeting page shows, then leaves.
 */
@RunWith(RobolectricTestRunner::class)
class MeetingExample {

    private fun say(line: String) = println("[example] $line")

    @Test
    fun joinShowAndLeave() {
        // The server stand-in on a free port of this machine, with its meeting and members from the data file.
        val server = MeetingServer().load(File("stubs/meetings.json")).start()
        val meeting = server.meeting("mt-1001")!!
        val me = meeting.members.first { it.host }
        say("server on ${server.domain}: meeting ${meeting.code} \"${meeting.title}\", joining as ${me.name}")

        // Application#onCreate of the host app.
        val app = RuntimeEnvironment.getApplication()
        AliMeetingUIManager.initManager(app)

        // The join config points at the server; the host app keeps the callback's news.
        var joined = false
        var left = false
        val config = AMUIMeetingJoinConfig.Builder()
            .setUserId(me.userId).setUserName(me.name).setMeetingCode(meeting.code)
            .setMeetingDetail(AMUIMeetingDetail().apply { subject = meeting.title })
            .setMeetingDetailConfig("example-app", "tok-alice", server.domain, meeting.code, meeting.uuid, me.uuid)
            .setSecurityTransport(false)
            .setMeetingCallBack(object : AMUIMeetingCallBack() {
                override fun onJoinMeetingError(code: AMUIErrorCode, msg: String?) = say("join error $code: $msg")
                override fun onMeetingJoined() { joined = true }
                override fun onMeetingFinished(code: AMUIFinishCode, msg: String?) = say("meeting finished: $code")
                override fun onUserLeaveMeeting() { left = true }
            })
            .builder()
        AliMeetingUIManager.joinMeeting(app, config)

        // The system starts the activity that joinMeeting asked for.
        val controller = Robolectric.buildActivity(AMUIMeetingDetailActivity::class.java, shadowOf(app).nextStartedActivity)
        val page = controller.setup().get()

        // The user allows the microphone and camera that the page asks for.
        val asked = shadowOf(page).lastRequestedPermission
        say("the page asks for ${asked.requestedPermissions.joinToString { it.substringAfterLast('.') }}: allowed")
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        waitFor("joined") { joined && AliMeetingUIManager.isInMeeting() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        val title = page.findViewById<TextView>(R.id.initialMeetingTitle).text
        val info = page.findViewById<TextView>(R.id.txtMeetingInfo).text
        val duration = page.findViewById<TextView>(R.id.txtMeetingDuration).text
        val online = page.findViewById<TextView>(R.id.txtOnlineCount).text
        say("joined \"$title\" ($info), duration $duration, online $online")
        val grid = page.findViewById<RecyclerView>(R.id.video_grid)
        say("tiles: " + (0 until grid.childCount).map { grid.getChildAt(it) }
            .joinToString { it.findViewById<TextView>(R.id.user_name).text })

        // The user taps hang up and chooses "Leave meeting".
        page.findViewById<View>(R.id.meetingOngoingLayout).findViewById<View>(R.id.icActionHangup).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = page.supportFragmentManager.findFragmentByTag("leave_fragment")!!.requireView()
        sheet.findViewById<ViewGroup>(R.id.menu_container).getChildAt(0).findViewById<View>(R.id.itemTitle).performClick()
        controller.pause().stop().destroy()
        waitFor("left") { left && me.uuid !in meeting.onlineMembers }
        say("left the meeting; in the meeting now on the server: ${meeting.onlineMembers.size}")
        server.shutdown()
    }
}

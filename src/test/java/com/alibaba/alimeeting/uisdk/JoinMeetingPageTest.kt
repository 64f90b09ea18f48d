/*
 * Checks joining through AliMeetingUIManager against meeting-1 of the fixture. A successful join
 * shows the title and an online count that follows new members. A join config without the detail
 * config throws. A wrong token reports a join error through the recorded callback and leaves the
 * SDK out of the meeting.
 */
package com.alibaba.alimeeting.uisdk

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JoinMeetingPageTest : MeetingPageFixture() {

    @Test
    fun joinShowsTheOngoingMeeting() {
        val page = openPage()
        assertEquals("Weekly sync", page.findViewById<TextView>(R.id.initialMeetingTitle).text.toString())
        assertEquals("1", page.findViewById<TextView>(R.id.txtOnlineCount).text.toString())
        // onlineMembers is the server's list, so this confirms that the join reached the server
        // and did not only change the page.
        assertTrue("member-a" in meeting.onlineMembers)
        peer("member-b", "token-b")
        // The count changes only after the peer's socket reaches the server and the change is
        // pushed to the page, so it is polled rather than asserted.
        waitFor("count 2") { page.findViewById<TextView>(R.id.txtOnlineCount).text.toString() == "2" }
    }

    @Test(expected = AMUIMeetingException::class)
    fun joinConfigWithoutDetailConfigThrows() {
        // Only the user id and the meeting code are set, and joinMeeting rejects the config.
        AliMeetingUIManager.joinMeeting(app, AMUIMeetingJoinConfig.Builder().setUserId("user-a").setMeetingCode("123456").builder())
    }

    @Test
    fun wrongTokenEndsInJoinError() {
        AliMeetingUIManager.joinMeeting(app, joinConfig(token = "bad").builder())
        // The page is built from the started intent without openPage, because openPage would wait
        // for a join that never comes; keeping the controller lets teardown destroy it.
        org.robolectric.Robolectric.buildActivity(com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailActivity::class.java,
            org.robolectric.Shadows.shadowOf(app).nextStartedActivity).also { controller = it }.setup()
        waitFor("join error") { callBack.error != null }
        assertFalse(AliMeetingUIManager.isInMeeting())
    }
}

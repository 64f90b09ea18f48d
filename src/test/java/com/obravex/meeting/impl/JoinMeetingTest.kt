/*
 * Checks joining a MeetingServer meeting through the SDK's own networking, in three cases: a
 * successful join and leave, a token that the server rejects, and a token that belongs to another
 * meeting. setUp starts a fresh server holding meeting-1 with Alice as its only member. join
 * builds Alice's config with the given token and meeting, starts the join and returns the manager
 * with its Recorder. Each test then waits on the Recorder's fields and on the server's state.
 */
package com.obravex.meeting.impl

import com.alibaba.alimeeting.uisdk.waitFor
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMeetingCallBack
import com.obravex.meeting.api.AMSDKMeetingConfig
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.api.render.AMSDKEglBase
import com.obravex.meetingserver.MeetingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JoinMeetingTest {
    /**
     * Assigned in setUp before each test.
     */
    private lateinit var server: MeetingServer

    private class Recorder : AMSDKMeetingCallBack() {
        var joined = false
        var finish: AMSDKFinishCode? = null
        /**
         * Unlike the other recorders, this one keeps the error code, so the failure tests can wait
         * on it.
         */
        var error: AMSDKErrorCode? = null
        override fun onMeetingJoined() { joined = true }
        override fun onMeetingFinish(code: AMSDKFinishCode, reason: String?) { finish = code }
        override fun onError(code: AMSDKErrorCode, reason: String?) { error = code }
        override fun onClientListChange(clients: List<AMSDKMeetingClient>, event: AMSDKClientListEvent) {}
        override fun onClientStatusChange(client: AMSDKMeetingClient, statusEvent: AMSDKStatusEvent) {}
    }

    @Before
    fun setUp() {
        server = MeetingServer().start()
        server.addMeeting("meeting-1", "123456", "Weekly sync")
        server.addMember("meeting-1", "member-a", "Alice", "token-a", userId = "user-a")
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * Only the token and the meeting vary between tests; the member, user and name are always
     * Alice's.
     */
    private fun join(token: String, meetingUuid: String = "meeting-1"): Pair<AMSDKMeetingManager, Recorder> {
        val configs = AMSDKMeetingConfig.Builder(RuntimeEnvironment.getApplication(), meetingUuid)
            .setMemberUuid("member-a").setUserId("user-a").setUserName("Alice")
            .setMeetingToken(token).setMeetingDomain(server.domain)
            .setSecurityTransport(false).setEglBase(AMSDKEglBase())
            .build()
        // The Recorder is created and passed to joinMeeting before the pair is returned, so it is
        // attached from the first event on.
        return AMSDKMeetingManager.create().let { it to Recorder().also { cb -> it.joinMeeting(configs, cb) } }
    }

    /**
     * Uses the server's own view of meeting-1, independent of what the SDK reports.
     */
    private fun online() = server.meeting("meeting-1")!!.onlineMembers

    @Test
    fun joinsTheServerAndLeaves() {
        val (manager, callback) = join("token-a")
        // Also waits for the publisher to appear among the online clients, so the status and
        // publisher checks below see a finished join.
        waitFor { callback.joined && manager.onlineClients.any { it.isPublisher } }
        assertEquals(AMSDKMeetingStatus.STATUS_JOINED, manager.status)
        val publisher = manager.publisherClient!!
        assertEquals("member-a", publisher.uuid)
        assertEquals("Alice", publisher.name)
        assertTrue("member-a" in online())

        manager.leaveMeeting()
        // The leave is checked on the server side as well as through the finish callback.
        waitFor { "member-a" !in online() && callback.finish != null }
        assertEquals(AMSDKFinishCode.NORMAL_QUIT, callback.finish)
        assertEquals(AMSDKMeetingStatus.STATUS_FINISHED, manager.status)
    }

    @Test
    fun wrongTokenFailsToInitialize() {
        // The server does not know "wrong-token", so the join should end in INITIALIZE_FAILED and
        // STATUS_ERROR without joined ever being set.
        val (manager, callback) = join("wrong-token")
        waitFor { callback.error != null }
        assertEquals(AMSDKErrorCode.INITIALIZE_FAILED, callback.error)
        assertEquals(AMSDKMeetingStatus.STATUS_ERROR, manager.status)
        assertFalse(callback.joined)
    }

    @Test
    fun meetingInfoErrorFailsAndClosesTheChannel() {
        // The token is Alice's in another meeting: the meeting info request is refused.
        val (_, callback) = join("token-a", "meeting-2")
        waitFor { callback.error != null }
        assertEquals(AMSDKErrorCode.INITIALIZE_FAILED, callback.error)
        // After the refusal, the server must count no open connections.
        waitFor("channel closed") { server.openConnections == 0 }
        assertFalse(callback.joined)
    }
}

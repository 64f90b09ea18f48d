/*
 * Robolectric tests run the host manager against a local meeting server, with other members played
 * by raw WebSocket peers. join builds a config for that server without secure transport, registers
 * one HostEvents object as both meeting and host callback, and polls until the meeting is joined.
 * Host callbacks append text to a shared list, tagged when delivered off the main thread, and
 * tests poll that list with waitFor while idling the main looper. act turns one SDK action into
 * its callback outcome string, so each step can be asserted in order.
 */
package com.obravex.meeting.impl

import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMeetingCallBack
import com.obravex.meeting.api.AMSDKMeetingConfig
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.host.AMSDKHostCallBack
import com.obravex.meeting.api.host.AMSDKMeetingPermission
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.host.AMSDKPermissionCheckCallBack
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.api.render.AMSDKEglBase
import com.obravex.meetingserver.MeetingServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One side of each test is the SDK, the other a member that speaks the wire format itself.
 */
@RunWith(RobolectricTestRunner::class)
class HostManagerTest {
    private lateinit var server: MeetingServer
    /**
     * Written by callbacks that may run on other threads and read by the polling loop, hence a
     * copy-on-write list.
     */
    private val events = CopyOnWriteArrayList<String>()

    private inner class HostEvents : AMSDKMeetingCallBack(), AMSDKHostCallBack {
        var joined = false
        // Tags any event delivered away from the main looper; both tests end by asserting that no
        // event carries the tag.
        private fun add(e: String) { events += if (Looper.myLooper() == Looper.getMainLooper()) e else "off main: $e" }
        override fun onMeetingJoined() { joined = true }
        override fun onMeetingFinish(code: AMSDKFinishCode, reason: String?) {}
        override fun onError(code: AMSDKErrorCode, reason: String?) {}
        override fun onClientListChange(clients: List<AMSDKMeetingClient>, event: AMSDKClientListEvent) {}
        override fun onClientStatusChange(client: AMSDKMeetingClient, statusEvent: AMSDKStatusEvent) {}
        override fun onHostJoined(client: AMSDKMeetingClient) = add("hostJoined ${client.uuid}")
        override fun onHostChanged(client: AMSDKMeetingClient) = add("hostChanged ${client.uuid} ${client.isHost}")
        override fun onMeetingLockStatusChanged(lockStatus: Boolean) = add("locked $lockStatus")
        override fun onMeetingPermissionChanged(permission: AMSDKMeetingPermission) = add("audio forbidden ${permission.unMuteAudio}")
        override fun onPermissionRequested(client: AMSDKMeetingClient, permission: AMSDKPermission, timeStamp: Long) =
            add("requested ${client.uuid} $permission")
        override fun onClientPermissionChanged(client: AMSDKMeetingClient, permission: AMSDKPermission, granted: Boolean) =
            add("permission ${client.uuid} $permission $granted")
    }

    /**
     * Both callback kinds write one string: "ok", an error code, or "granted" with the flag, which
     * act waits for and returns.
     */
    private class Result : AMSDKActionCallBack, AMSDKPermissionCheckCallBack {
        var done: String? = null
        override fun onSuccess() { done = "ok" }
        override fun onFailed(errCode: String, errorMsg: String?) { done = errCode }
        override fun onSuccess(permission: AMSDKPermission, granted: Boolean) { done = "granted $granted" }
        override fun onFailed(permission: AMSDKPermission, code: String, errMsg: String?) { done = code }
    }

    /** A member on its own WebSocket: it joins with a member-list request and keeps every frame. */
    private inner class Peer(uuid: String, token: String) : WebSocketListener() {
        val frames = CopyOnWriteArrayList<JSONObject>()
        private var ids = 0
        /**
         * Connects at construction to the server's WebSocket path with uuid and token in the
         * query, and this object receives every message.
         */
        val ws: WebSocket = OkHttpClient().newWebSocket(
            Request.Builder().url("ws://${server.domain}${MeetingServer.WS_PATH}?memberUuid=$uuid&token=$token").build(), this)

        override fun onMessage(webSocket: WebSocket, text: String) { frames += JSON.parseObject(text) }

        /**
         * Each request gets a fresh id (peer-1, peer-2 and so on), is sent as a topic,
         * messageType, requestId and content frame, and blocks until a frame with that id comes
         * back, which is returned as the response.
         */
        fun request(type: String, content: JSONObject = JSONObject(), topic: String = "meeting_control"): JSONObject {
            val id = "peer-${++ids}"
            ws.send(JSONObject().fluentPut("topic", topic).fluentPut("messageType", type).fluentPut("requestId", id)
                .fluentPut("content", content).toJSONString())
            waitFor { frames.any { it.getString("requestId") == id } }
            return frames.first { it.getString("requestId") == id }
        }

        /**
         * The newest pushed, non-response frame of the type, with its data field parsed from a
         * JSON string; null while none has arrived.
         */
        fun pushed(type: String): JSONObject? = frames.lastOrNull { it.getString("messageType") == type && !it.getBooleanValue("response") }
            ?.let { JSON.parseObject(it.getString("data")) }
    }

    @Before
    fun setUp() {
        server = MeetingServer().start()
        server.addMeeting("meeting-1", "123456", "Weekly sync")
        // Alice is host and creator; Bob and Carol are plain members.
        server.addMember("meeting-1", "member-a", "Alice", "token-a", host = true, creator = true)
        server.addMember("meeting-1", "member-b", "Bob", "token-b")
        server.addMember("meeting-1", "member-c", "Carol", "token-c")
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun join(uuid: String, token: String): Pair<AMSDKMeetingManager, HostEvents> {
        val configs = AMSDKMeetingConfig.Builder(RuntimeEnvironment.getApplication(), "meeting-1")
            .setMemberUuid(uuid).setUserId(uuid).setUserName(uuid)
            .setMeetingToken(token).setMeetingDomain(server.domain)
            .setSecurityTransport(false).setEglBase(AMSDKEglBase())
            .build()
        val manager = AMSDKMeetingManager.create()
        val events = HostEvents()
        manager.hostManager.setHostCallBack(events)
        // The meeting is joined only once onMeetingJoined flips the flag, so join polls for it.
        manager.joinMeeting(configs, events)
        waitFor { events.joined }
        return manager to events
    }

    /**
     * 15 s deadline; each round idles the main looper so posted callbacks run, then sleeps 20 ms
     * for network threads, and a timeout lists the events seen so far.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out, events: $events", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun act(block: (Result) -> Unit): String = Result().also { block(it); waitFor { it.done != null } }.done!!

    private fun content(vararg pairs: Pair<String, Any>) = JSONObject(mapOf(*pairs))

    @Test
    fun hostMakesCoHostLocksAndGrants() {
        val (manager, _) = join("member-a", "token-a")
        val host = manager.hostManager
        // Bob is online to the SDK only after his peer has asked for the member list.
        val bob = Peer("member-b", "token-b").apply { request("memberlist", topic = "meeting_status") }
        waitFor { manager.getClient("member-b")?.isOnline == true }

        assertEquals("ok", act { host.makeCoHost("member-b", it) })
        waitFor { "hostChanged member-b true" in events }
        assertTrue(manager.getClient("member-b")!!.isHost)
        waitFor { bob.pushed("appointmentmastersetnotify") != null }
        assertEquals("ok", act { host.removeCoHost("member-b", it) })
        waitFor { "hostChanged member-b false" in events }
        assertFalse(manager.getClient("member-b")!!.isHost)

        assertEquals("ok", act { host.lockMeeting(it) })
        waitFor { "locked true" in events }
        assertTrue(manager.isMeetingLocked)
        // While locked, a new peer's member-list request is refused with response code 423.
        assertEquals(423, Peer("member-c", "token-c").request("memberlist", topic = "meeting_status").getIntValue("responseCode"))
        assertEquals("ok", act { host.unlockMeeting(it) })
        waitFor { "locked false" in events }
        assertFalse(manager.isMeetingLocked)

        // Setting UnMuteAudio to false is reported through the permission callback as audio
        // forbidden true.
        assertEquals("ok", act { host.setMeetingPermission(AMSDKPermission.UnMuteAudio, false, it) })
        waitFor { "audio forbidden true" in events }
        assertEquals(200, bob.request("permissionapply", content("permission" to "UnMuteAudio")).getIntValue("responseCode"))
        waitFor { "requested member-b UnMuteAudio" in events }
        assertEquals("ok", act { host.setClientPermission("member-b", AMSDKPermission.UnMuteAudio, true, it) })
        waitFor { bob.pushed("memberprivilegenotify")?.getBooleanValue("granted") == true }
        assertTrue(events.none { it.startsWith("off main") })
        manager.leaveMeeting()
    }

    @Test
    fun memberIsForbiddenAppliesAndIsGranted() {
        val (manager, _) = join("member-b", "token-b")
        val host = manager.hostManager
        // Bob joins first, so host features are on but no host has joined yet.
        assertTrue(manager.isHostEnabled)
        assertFalse(host.hasHostJoined())
        val alice = Peer("member-a", "token-a").apply { request("memberlist", topic = "meeting_status") }
        waitFor { "hostJoined member-a" in events }
        assertTrue(host.hasHostJoined())

        alice.request("appointmentprivilegeupdate", content("permission" to "UnMuteAudio", "granted" to false))
        waitFor { "audio forbidden true" in events }
        // With audio forbidden for the meeting, the check reports not granted until the host
        // grants Bob personally.
        assertEquals("granted false", act { host.checkClientPermission(AMSDKPermission.UnMuteAudio, it) })
        assertEquals("ok", act { host.requestPermission(AMSDKPermission.UnMuteAudio, it) })
        assertEquals("member-b", alice.pushed("permissionapplymasternotify")?.getString("memberUUID"))
        alice.request("memberprivilegeupdate", content("memberUUID" to "member-b", "permission" to "UnMuteAudio", "granted" to true))
        waitFor { "permission member-b UnMuteAudio true" in events }
        assertEquals("granted true", act { host.checkClientPermission(AMSDKPermission.UnMuteAudio, it) })

        // As a non-host Bob gets 403 from lockMeeting, and the lock flag stays false.
        assertEquals("403", act { host.lockMeeting(it) })
        assertFalse(manager.isMeetingLocked)
        alice.request("appointmentmasterset", content("memberUUID" to "member-b"))
        waitFor { "hostChanged member-b true" in events }
        // Once appointed by Alice, Bob's own client reports host status.
        assertTrue(manager.publisherClient!!.isHost)
        assertTrue(events.none { it.startsWith("off main") })
        manager.leaveMeeting()
    }
}

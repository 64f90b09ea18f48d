/*
 * Tests a meeting between Alice, who joins through the SDK, and Bob, whom the test plays over a
 * raw WebSocket. setUp starts a fresh server with Alice as host and creator and Bob as an ordinary
 * member. Every manager and socket a test opens is recorded, so tearDown can leave and cancel each
 * of them before shutting the server down. Alice's Recorder collects SDK callbacks, and Bob keeps
 * every frame he receives. Each test then checks one side's actions as seen by the other, through
 * Recorder fields, Bob.pushed and the server's member state.
 */
package com.obravex.meeting.impl

import android.Manifest
import android.hardware.Camera
import com.alibaba.alimeeting.uisdk.waitFor
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMediaStatusCallBack
import com.obravex.meeting.api.AMSDKMeetingCallBack
import com.obravex.meeting.api.AMSDKMeetingConfig
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.device.AMSDKDeviceManager
import com.obravex.meeting.api.device.AMSDKMediaDevice
import com.obravex.meeting.api.device.AMSDKMediaDeviceChangeCallback
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKClientType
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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Alice joins through the SDK; Bob is a second member on a plain WebSocket that the test drives
 * (a second SDK manager would end the first one's meeting when it joins).
 */
@RunWith(RobolectricTestRunner::class)
class MembersAndMediaTest {
    /**
     * Assigned in setUp before each test.
     */
    private lateinit var server: MeetingServer
    /**
     * join adds each manager before joining, so tearDown also leaves the meetings of tests that
     * fail partway.
     */
    private val managers = ArrayList<AMSDKMeetingManager>()
    /**
     * Bob adds his socket on construction, so tearDown cancels it even if the test fails.
     */
    private val sockets = ArrayList<WebSocket>()

    private class Recorder : AMSDKMeetingCallBack() {
        var joined = false
        var finish: AMSDKFinishCode? = null
        // Callbacks may append while the test thread iterates these lists inside waitFor. A
        // CopyOnWriteArrayList allows that without a ConcurrentModificationException.
        val statuses = CopyOnWriteArrayList<Pair<String, AMSDKStatusEvent>>()
        val chats = CopyOnWriteArrayList<Pair<AMSDKChatMessage, AMSDKMeetingClient?>>()
        // Holds only the latest mute advice, as its requester and mute flag.
        var advice: Pair<AMSDKMeetingClient, Boolean>? = null
        var command: String? = null
        override fun onMeetingJoined() { joined = true }
        override fun onMeetingFinish(code: AMSDKFinishCode, reason: String?) { finish = code }
        override fun onError(code: AMSDKErrorCode, reason: String?) {}
        override fun onClientListChange(clients: List<AMSDKMeetingClient>, event: AMSDKClientListEvent) {}
        override fun onClientStatusChange(client: AMSDKMeetingClient, statusEvent: AMSDKStatusEvent) { statuses += client.uuid to statusEvent }
        override fun onChatMessage(msg: AMSDKChatMessage, client: AMSDKMeetingClient?) { chats += msg to client }
        override fun onReceiveAudioMute(requester: AMSDKMeetingClient, mute: Boolean) { advice = requester to mute }
        override fun onReceiveMeetingCommand(command: String?) { this.command = command }
    }

    /**
     * An inner class, so that it can read the test's server for its URL. The socket opens as soon
     * as a Bob is constructed.
     */
    private inner class Bob : WebSocketListener() {
        val pushes = CopyOnWriteArrayList<JSONObject>()
        @Volatile var closed = false
        private val ws = OkHttpClient().newWebSocket(Request.Builder()
            .url("http://${server.domain}${MeetingServer.WS_PATH}?memberUuid=member-b&token=token-b").build(), this)

        /**
         * The socket is created before this block runs, because ws is declared above it. OkHttp
         * queues these frames until the connection opens, so registering first and then asking for
         * the member list keeps that order on the wire.
         */
        init {
            sockets += ws
            send("wsmessage", "register", "token" to "token-b")
            send("meeting_status", "memberlist", "eventId" to 10001)
        }

        /**
         * Wraps the pairs as the content object. For example, send("meeting", "chat", "memberUUID"
         * to "member-b") sends
         * {"topic":"meeting","msgType":"chat","content":{"memberUUID":"member-b"}}.
         */
        fun send(topic: String, type: String, vararg content: Pair<String, Any?>) {
            ws.send(JSONObject(mapOf("topic" to topic, "msgType" to type, "content" to JSONObject(content.toMap()))).toJSONString())
        }

        /**
         * Keeps frames of the given messageType that are not replies. getBooleanValue gives false
         * for a missing "response", so such frames count as pushes. Their "data" is a JSON string,
         * which is parsed a second time.
         */
        fun pushed(type: String): List<JSONObject> =
            pushes.filter { it.getString("messageType") == type && !it.getBooleanValue("response") }.map { JSON.parseObject(it.getString("data")) }

        override fun onMessage(webSocket: WebSocket, text: String) { pushes += JSON.parseObject(text) }
        /**
         * Set as soon as the server begins the close, before the socket is fully closed.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { closed = true }
    }

    @Before
    fun setUp() {
        server = MeetingServer().start()
        server.addMeeting("meeting-1", "123456", "Weekly sync")
        server.addMember("meeting-1", "member-a", "Alice", "token-a", userId = "user-a", host = true, creator = true)
        server.addMember("meeting-1", "member-b", "Bob", "token-b", userId = "user-b")
    }

    @After
    fun tearDown() {
        managers.forEach { it.leaveMeeting() }
        sockets.forEach { it.cancel() }
        server.shutdown()
    }

    /**
     * receiveVideo feeds setReceiveVideoDefault. The call waits until the join callback has fired
     * and Alice's publisher is online, so callers get a meeting that is ready.
     */
    private fun join(receiveVideo: Boolean = true): Pair<AMSDKMeetingManager, Recorder> {
        val configs = AMSDKMeetingConfig.Builder(RuntimeEnvironment.getApplication(), "meeting-1")
            .setMemberUuid("member-a").setUserId("user-a").setUserName("Alice")
            .setMeetingToken("token-a").setMeetingDomain(server.domain)
            .setSecurityTransport(false).setEglBase(AMSDKEglBase())
            .setReceiveVideoDefault(receiveVideo).build()
        val joined = AMSDKMeetingManager.create().also { managers += it }.let { it to Recorder().also { cb -> it.joinMeeting(configs, cb) } }
        waitFor { joined.second.joined && joined.first.publisherClient?.isOnline == true }
        return joined
    }

    /** Alice, once her manager lists Bob online; Bob, once he has seen Alice in the member list. */
    private fun joinBoth(): Triple<AMSDKMeetingManager, Recorder, Bob> {
        val (manager, alice) = join()
        val bob = Bob()
        waitFor { manager.onlineClients.any { it.uuid == "member-b" } && bob.pushed("memberlist").isNotEmpty() }
        return Triple(manager, alice, bob)
    }

    @Test
    fun membersSeeEachOtherAndTheirStateChatAndAdvice() {
        val (manager, alice, bob) = joinBoth()
        val b = manager.getClient("member-b")!!
        assertEquals("Bob", b.name)
        assertEquals(AMSDKClientType.TYPE_USER, b.clientType)
        assertTrue(b.isAudioOn)
        // single() fails unless Bob's latest member list holds exactly one entry for member-a.
        val a = bob.pushed("memberlist").last().getJSONArray("members").map { it as JSONObject }.single { it.getString("memberUUID") == "member-a" }
        assertEquals("Alice", a.getString("displayName"))
        assertEquals(AMSDKMemberType.MEMBER_INNER.innerCode, a.getIntValue("memberType"))
        assertTrue(a.getJSONArray("devices").isNotEmpty())

        // The server marks Bob as talking, and Alice mutes his video through her client object for
        // him. Alice should then get both a main-speaker event and a video event for member-b.
        server.setTalking("meeting-1", "member-b", true)
        b.muteVideo(true, null)
        waitFor { ("member-b" to AMSDKStatusEvent.STATUS_MAIN_SPEAKER) in alice.statuses && ("member-b" to AMSDKStatusEvent.STATUS_VIDEO) in alice.statuses }
        assertTrue(b.isMainSpeaker)
        assertFalse(b.isVideoOn)
        // Bob mutes his own audio over the socket, and Alice should see an audio status event for
        // him.
        bob.send("meeting_control", "mute", "memberUUID" to "member-b", "mute" to true)
        waitFor { ("member-b" to AMSDKStatusEvent.STATUS_AUDIO) in alice.statuses }
        assertFalse(b.isAudioOn)
        manager.publisherClient!!.muteAudio(true, null)
        // Waits until Bob receives a devicechange push that shows member-a muted.
        waitFor { bob.pushed("devicechange").any { it.getIntValue("deviceMsgType") == 2 && it.getString("uuid") == "member-a" && it.getBooleanValue("mute") } }

        manager.sendChatMessage(AMSDKChatMessage().apply { text = "hi Bob" }, null)
        bob.send("meeting", "chat", "memberUUID" to "member-b", "message" to mapOf("text" to "hi Alice"))
        // Chat goes both ways: Alice's message must reach Bob and Bob's must reach Alice's
        // recorder.
        waitFor { alice.chats.any { it.first.text == "hi Alice" } && bob.pushed("chat").any { it.getString("text") == "hi Bob" } }
        // The server stamps each chat with its sender as originMemberUUID.
        assertEquals("member-a", bob.pushed("chat").first { it.getString("text") == "hi Bob" }.getString("originMemberUUID"))
        assertEquals("member-b", alice.chats.first { it.first.text == "hi Alice" }.second!!.uuid)

        // Bob asks Alice to unmute, and Alice sends Bob the same advice through his client object.
        // Each side should receive the other's request.
        bob.send("meeting_control", "muteadvice", "targetMemberUUID" to "member-a", "mute" to false)
        b.requestAudioMute(false, null)
        waitFor { alice.advice != null && bob.pushed("muteadvice").isNotEmpty() }
        assertEquals("member-b", alice.advice!!.first.uuid)
        assertFalse(alice.advice!!.second)
        assertEquals("member-a", bob.pushed("muteadvice").single().getString("originMemberUUID"))

        val id = server.sendCustomCommand("meeting-1", "member-a", "raise hands")
        // Passes once the server marks this command id true in its commands map and Alice has
        // received the command text.
        waitFor { server.meeting("meeting-1")!!.commands[id] == true && alice.command == "raise hands" }
    }

    @Test
    fun otherMembersVideoStaysOffUntilTurnedOnWhenJoiningWithoutReceivingVideo() {
        // Bob is online before Alice joins with receiveVideo false, so his video must start off
        // while Alice's own video stays on.
        val bob = Bob()
        waitFor { "member-b" in server.meeting("meeting-1")!!.onlineMembers }
        val manager = join(receiveVideo = false).first
        waitFor { manager.onlineClients.any { it.uuid == "member-b" } && bob.pushed("memberlist").isNotEmpty() }
        val b = manager.getClient("member-b")!!
        assertFalse(b.isVideoOn)
        assertTrue(manager.publisherClient!!.isVideoOn)
        b.enableVideo(true, null)
        // Checked right after the call with no wait, so enableVideo must update isVideoOn at once.
        assertTrue(b.isVideoOn)
    }

    @Test
    fun devicesAndMediaStats() {
        // Grants the camera permission and registers two Robolectric shadow cameras, a back one
        // with id 0 and a front one with id 1, so there is a camera to switch to.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        repeat(2) { ShadowCamera.addCameraInfo(it, Camera.CameraInfo().apply { facing = it }) }
        val manager = join().first
        assertEquals("member-a", manager.publisherClient!!.getAttribute("streamUuid"))
        val devices = AMSDKDeviceManager.getManager(RuntimeEnvironment.getApplication())
        devices.enableSpeaker(true)
        assertTrue(devices.isSpeakerEnabled)
        devices.enableSpeaker(false)
        assertFalse(devices.isSpeakerEnabled)

        var camera: AMSDKMediaDevice? = null
        devices.addMediaDeviceChangeCallBack(object : AMSDKMediaDeviceChangeCallback {
            override fun onAudioOutputDeviceChanged(device: AMSDKMediaDevice) {}
            override fun onMediaDeviceChange(isAdd: Boolean, device: AMSDKMediaDevice) {}
            override fun onVideoInputDeviceChanged(device: AMSDKMediaDevice) { camera = device }
        })
        devices.switchCamera()
        waitFor { camera != null }
        // With the two cameras registered, the switch must report the camera whose id is "1".
        assertEquals("1", camera!!.deviceId)

        var stats: Map<String, Any?>? = null
        manager.getMediaStats(object : AMSDKMediaStatusCallBack {
            override fun onMediaStatus(status: Map<String, Any?>?) { stats = status }
        })
        waitFor { stats != null }
        // The stats callback must deliver a map that contains an "audio" entry.
        assertNotNull(stats!!["audio"])
    }

    @Test
    fun hangUpAndFinish() {
        val (manager, _, bob) = joinBoth()
        manager.getClient("member-b")!!.hangup(null)
        // Hanging up Bob must both close his socket and remove him from Alice's online list.
        waitFor { bob.closed && manager.onlineClients.none { it.uuid == "member-b" } }
        assertEquals("member-b", bob.pushed("hangup").single().getString("memberUUID"))
        var called = false
        // Bob can still be called after the hangup. The call must succeed, be recorded on the
        // server and leave his client ringing.
        manager.getClient("member-b")!!.call(AMSDKCallType.CELL_PHONE, object : AMSDKActionCallBack {
            override fun onSuccess() { called = true }
            override fun onFailed(errCode: String, errorMsg: String?) {}
        })
        waitFor { called && server.meeting("meeting-1")!!.member("member-b")!!.called }
        assertTrue(manager.getClient("member-b")!!.isRinging)

        // A second socket takes Bob back online before Alice ends the meeting for everyone.
        val bob2 = Bob()
        waitFor { manager.onlineClients.any { it.uuid == "member-b" } && bob2.pushed("memberlist").isNotEmpty() }
        manager.finishMeeting()
        waitFor { bob2.closed }
        // Ending the meeting sends Bob exactly one appointmentend push, naming Alice as the
        // operator, and marks the meeting ended on the server.
        assertEquals("member-a", bob2.pushed("appointmentend").single().getString("operatorMemberUUID"))
        assertEquals(AMSDKMeetingStatus.STATUS_FINISHED, manager.status)
        assertTrue(server.meeting("meeting-1")!!.ended)
    }

    @Test
    fun removedOrEndedByTheOther() {
        // Runs two scenarios in turn, each with a fresh join. First Bob hangs Alice up, which
        // gives REMOVED_FROM_MEETING. Then Bob ends the call for everyone, which gives
        // MEETING_CANCELLED.
        val (_, removed, bob) = joinBoth()
        bob.send("meeting_control", "hangup", "memberUUID" to "member-a")
        waitFor { removed.finish != null }
        assertEquals(AMSDKFinishCode.REMOVED_FROM_MEETING, removed.finish)

        val (_, ended, bob2) = joinBoth()
        bob2.send("meeting_control", "hangupall")
        waitFor { ended.finish != null }
        assertEquals(AMSDKFinishCode.MEETING_CANCELLED, ended.finish)
    }
}

/*
 * Holds the shared setup for the page tests: a polling helper, a WebSocket client that acts as
 * another meeting member, and a base class. The base class starts a MeetingServer with meeting-1,
 * initializes AliMeetingUIManager and opens the meeting page. A test calls openPage, which joins
 * through the SDK, builds the activity from the intent the join started, and waits until the
 * ongoing layout shows. Peers connect to the same server to raise events the page must react to.
 * Teardown leaves the meeting, destroys the activity and resets the SDK holders before stopping
 * the server.
 */
package com.alibaba.alimeeting.uisdk

import android.Manifest
import android.os.Looper
import android.view.View
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailActivity
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIFloatingWindowManager
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.meetingserver.MeetingServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CopyOnWriteArrayList

/** Idles the main looper until [condition] holds (network callbacks come on other threads). */
fun waitFor(what: String = "condition", condition: () -> Boolean) {
    // Fails with the given label after 15 s. Each pass runs pending main-looper tasks, where
    // posted UI work executes under Robolectric, then sleeps 20 ms so network threads can deliver.
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        assertTrue("timed out: $what", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Another member of the meeting on its own WebSocket (the SDK allows one meeting a process). */
class Peer(domain: String, val uuid: String, token: String) : WebSocketListener() {
    /**
     * Appended by the OkHttp reader thread and read by the test thread, hence a copy-on-write
     * list.
     */
    val frames = CopyOnWriteArrayList<JSONObject>()
    /**
     * Numbers this peer's requests, so each requestId, such as member-b-1, is distinct.
     */
    private var ids = 0
    /**
     * The connection starts as soon as the object is built, with this listener receiving the
     * frames.
     */
    val ws: WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url("ws://$domain${MeetingServer.WS_PATH}?memberUuid=$uuid&token=$token").build(), this)

    /**
     * Runs after ws is set, because initializers run in declaration order; it blocks until the
     * server answers, so a constructed Peer is already connected.
     */
    init { request("memberlist", JSONObject().fluentPut("eventId", 10001), "meeting_status") }

    /**
     * Every frame is kept, replies and pushes alike.
     */
    override fun onMessage(webSocket: WebSocket, text: String) { frames += JSON.parseObject(text) }

    /** Sends a request and waits for its reply. */
    fun request(type: String, content: JSONObject = JSONObject(), topic: String = "meeting_control"): JSONObject {
        val id = "$uuid-${++ids}"
        ws.send(JSONObject().fluentPut("topic", topic).fluentPut("messageType", type).fluentPut("requestId", id)
            .fluentPut("content", content).toJSONString())
        // Blocks for up to waitFor's 15 s; a reply is recognised only by its matching requestId.
        waitFor("reply to $type") { frames.any { it.getString("requestId") == id } }
        return frames.first { it.getString("requestId") == id }
    }

    /**
     * Pushes are frames whose response flag is not true; this returns the latest one of the type
     * with its data field parsed, or null if none has arrived.
     */
    fun pushed(type: String): JSONObject? = frames.lastOrNull { it.getString("messageType") == type && !it.getBooleanValue("response") }
        ?.let { JSON.parseObject(it.getString("data")) }

    /**
     * 1000 is the WebSocket normal-closure code.
     */
    fun leave() = ws.close(1000, "bye")
}

/**
 * The host app's part for the page's tests: a server stand-in with meeting-1 (Alice host and creator,
 * Bob, Carol), the manager initialized, and [openPage] joining through AliMeetingUIManager.
 */
abstract class MeetingPageFixture {
    lateinit var server: MeetingServer
    /**
     * Read through the getter on each access, so it follows the application that Robolectric
     * creates for each test.
     */
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each field holds only the latest event of its kind; JUnit makes a new fixture, and so a new
     * Recorder, for each test.
     */
    val callBack = Recorder()
    /**
     * Set wherever a test builds the page, so teardown can destroy it.
     */
    var controller: ActivityController<AMUIMeetingDetailActivity>? = null
    /**
     * Looks the meeting up on each access, so assertions see the server's current state.
     */
    val meeting get() = server.meeting("meeting-1")!!

    class Recorder : AMUIMeetingCallBack() {
        var joined = false; var left = false; var ended = false
        var finished: AMUIFinishCode? = null; var error: AMUIErrorCode? = null
        override fun onJoinMeetingError(code: AMUIErrorCode, msg: String?) { error = code }
        override fun onMeetingJoined() { joined = true }
        override fun onMeetingFinished(code: AMUIFinishCode, msg: String?) { finished = code }
        override fun onUserLeaveMeeting() { left = true }
        override fun onUserFinishMeeting() { ended = true }
    }

    @Before
    fun startServer() {
        server = MeetingServer().start()
        server.addMeeting("meeting-1", "123456", "Weekly sync")
        // Alice is host and creator; Bob and Carol are ordinary members. Their userId values match
        // joinConfig's mapping from member-x to user-x.
        server.addMember("meeting-1", "member-a", "Alice", "token-a", userId = "user-a", host = true, creator = true)
        server.addMember("meeting-1", "member-b", "Bob", "token-b", userId = "user-b", cellphone = "10000000002")
        server.addMember("meeting-1", "member-c", "Carol", "token-c", userId = "user-c")
        // Granting the mic and the camera up front keeps the page from stopping at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        AliMeetingUIManager.initManager(app)
    }

    @After
    fun stopServer() {
        // Leaves before the page is destroyed so the server sees the member go; the safe call
        // skips this when no manager is set.
        AMUIManagerHolder.curManager?.leaveMeeting()
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        AMUIFloatingWindowManager.hideFloating()
        shadowOf(Looper.getMainLooper()).idle()
        // Clearing the holders keeps the next test from reusing this test's manager or presenter.
        AMUIManagerHolder.curManager = null
        AMUIManagerHolder.curDetailPresenter = null
        server.shutdown()
    }

    /**
     * Derives userId from the uuid, for example member-b becomes user-b, to match startServer; it
     * returns the builder so callers can add options before builder().
     */
    fun joinConfig(uuid: String = "member-a", token: String = "token-a", name: String = "Alice") =
        AMUIMeetingJoinConfig.Builder().setUserId(uuid.replace("member", "user")).setUserName(name).setMeetingCode("123456")
            .setMeetingDetail(AMUIMeetingDetail().apply { subject = "Weekly sync" })
            .setMeetingDetailConfig("app", token, server.domain, "123456", "meeting-1", uuid)
            .setSecurityTransport(false).setMeetingCallBack(callBack)

    /** Joins as the given member and returns the meeting page once it shows the ongoing meeting. */
    fun openPage(config: AMUIMeetingJoinConfig = joinConfig().builder()): AMUIMeetingDetailActivity {
        AliMeetingUIManager.joinMeeting(app, config)
        // joinMeeting only requests the activity; Robolectric records the intent, and the page is
        // built from it here.
        val activity = Robolectric.buildActivity(AMUIMeetingDetailActivity::class.java, shadowOf(app).nextStartedActivity)
            .also { controller = it }.setup().get()
        // Waits for both the joined callback and the SDK's own in-meeting state.
        waitFor("joined") { callBack.joined && AliMeetingUIManager.isInMeeting() }
        waitFor("ongoing layout") { activity.findViewById<View>(R.id.meetingOngoingLayout).visibility == View.VISIBLE }
        return activity
    }

    fun peer(uuid: String, token: String) = Peer(server.domain, uuid, token)
}

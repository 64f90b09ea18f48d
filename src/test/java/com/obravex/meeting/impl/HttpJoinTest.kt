/*
 * Joins a meeting on an in-process MeetingServer while the SDK makes its HTTP API calls through a
 * network client that the test supplies. OkHttpCallClient posts each call to the server and turns
 * the reply into a callback. Recorder keeps the join flag and finish code that the test waits on.
 * The test joins, mutes Alice's publisher audio and checks the server's copy of her mute state,
 * then leaves and expects a normal quit with Alice offline.
 */
package com.obravex.meeting.impl

import com.alibaba.alimeeting.uisdk.waitFor
import com.alibaba.fastjson.JSON
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMeetingCallBack
import com.obravex.meeting.api.AMSDKMeetingConfig
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.api.network.AMSDKNetworkCallClient
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.api.render.AMSDKEglBase
import com.obravex.meetingserver.MeetingServer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class HttpJoinTest {
    /**
     * Started when the test instance is built. JUnit builds one instance per test method, so each
     * test gets its own server, which tearDown shuts down.
     */
    private val server = MeetingServer().start()

    /** The caller's part: posts the params as a form, with the member's token in a header. */
    private class OkHttpCallClient(private val base: String, private val token: String) : AMSDKNetworkCallClient {
        private val client = OkHttpClient()
        // The URL is base followed directly by apiName, with no separator added. Null parameter
        // values are dropped from the form, so {a="1", b=null} posts only a=1.
        override fun <T> networkCall(apiName: String, params: Map<String, String?>?, callBack: AMSDKResultCallBack<T>?) {
            val form = FormBody.Builder().apply { params?.forEach { (k, v) -> if (v != null) add(k, v) } }.build()
            client.newCall(Request.Builder().url(base + apiName).header("token", token).post(form).build()).enqueue(object : Callback {
                // A transport failure, where no HTTP response arrives, reaches the callback as
                // code "-1" with the exception's message.
                override fun onFailure(call: Call, e: IOException) { callBack?.onError("-1", e.message) }
                override fun onResponse(call: Call, response: Response) {
                    // The body can be read only once, so it is kept as text for both the error and
                    // the success branch.
                    val text = response.body()!!.string()
                    if (!response.isSuccessful) {
                        // A non-2xx reply is parsed as a JSON object, and its "code" and "msg"
                        // fields become the onError arguments.
                        JSON.parseObject(text).let { callBack?.onError(it.getString("code"), it.getString("msg")) }
                    } else if (callBack != null) {
                        // On success, a callback typed to String gets the raw body, and any other
                        // type gets fastjson's parse of the body into callBack.getType().
                        @Suppress("UNCHECKED_CAST")
                        callBack.onResult((if (callBack.getType() == String::class.java) text else JSON.parseObject<Any>(text, callBack.getType())) as T)
                    }
                }
            })
        }
    }

    /**
     * Keeps only the join flag and the finish code; the other events are ignored.
     */
    private class Recorder : AMSDKMeetingCallBack() {
        var joined = false
        var finish: AMSDKFinishCode? = null
        override fun onMeetingJoined() { joined = true }
        override fun onMeetingFinish(code: AMSDKFinishCode, reason: String?) { finish = code }
        override fun onError(code: AMSDKErrorCode, reason: String?) {}
        override fun onClientListChange(clients: List<AMSDKMeetingClient>, event: AMSDKClientListEvent) {}
        override fun onClientStatusChange(client: AMSDKMeetingClient, statusEvent: AMSDKStatusEvent) {}
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun joinsThroughTheCallersClientAndMutes() {
        server.addMeeting("meeting-1", "123456", "Weekly sync")
        server.addMember("meeting-1", "member-a", "Alice", "token-a", userId = "user-a")
        // Security transport is off, so the SDK reaches the local server over plain HTTP. The
        // KEY_NETWORK_CLIENT extra hands the SDK the test's client, which sends the same token
        // "token-a" in its header.
        val configs = AMSDKMeetingConfig.Builder(RuntimeEnvironment.getApplication(), "meeting-1")
            .setMemberUuid("member-a").setUserId("user-a").setUserName("Alice")
            .setMeetingToken("token-a").setMeetingDomain(server.domain)
            .setSecurityTransport(false).setEglBase(AMSDKEglBase())
            .addExtraParams(AMSDKMeetingConfigExtension.KEY_NETWORK_CLIENT, OkHttpCallClient("http://${server.domain}", "token-a"))
            .build()
        val manager = AMSDKMeetingManager.create()
        val callback = Recorder()
        manager.joinMeeting(configs, callback)
        // Waits for both the join callback and a publisher client, because the mute below needs
        // publisherClient.
        waitFor { callback.joined && manager.publisherClient != null }

        var muted = false
        manager.publisherClient!!.muteAudio(true, object : AMSDKActionCallBack {
            override fun onSuccess() { muted = true }
            override fun onFailed(errCode: String, errorMsg: String?) {}
        })
        val alice = server.meeting("meeting-1")!!.member("member-a")!!
        // The mute must be acknowledged on the SDK side and also recorded on Alice's member entry
        // on the server.
        waitFor { muted && alice.mute }

        manager.leaveMeeting()
        // Leaving must both deliver the finish callback and mark Alice offline on the server.
        waitFor { callback.finish != null && !alice.online }
        assertEquals(AMSDKFinishCode.NORMAL_QUIT, callback.finish)
    }
}

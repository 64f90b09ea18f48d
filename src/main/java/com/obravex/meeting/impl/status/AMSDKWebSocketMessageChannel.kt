/*
 * Keeps one live OkHttp WebSocket at a time and routes its frames. The field webSocket names the
 * current socket, and each Listener callback first checks that its socket is still that one, so
 * events from a replaced or closed socket are ignored. connect clears closedByClient and opens a
 * socket. A loss goes through onLost, which either schedules reopen with a growing delay or ends
 * the channel and cancels the heartbeat. sendMessage stores a callback in pending under its
 * requestId before sending, and onMessage removes it when the matching reply arrives. disconnect
 * sets closedByClient first, which makes later onLost and reopen calls do nothing.
 */
package com.obravex.meeting.impl.status

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The status channel to the meeting server: an OkHttp WebSocket to url with the member uuid and
 * token in the query. A request sent with a callback carries a fresh requestId, and the reply with
 * that id (response true, responseCode 200) resolves it; every other frame goes to the observers.
 * A connection that fails after it was open is reopened up to MAX_RECONNECT times (onReconnecting,
 * then onConnected again); a close by the server, a failed first connect or the last failed retry
 * reaches the observers as onDisconnect. Requests in flight on a lost connection get no reply.
 */
class AMSDKWebSocketMessageChannel(
    okHttpClient: OkHttpClient?,
    private val url: String,
    private val memberUuid: String,
    private val token: String
) : AMSDKInternalMessageChannel {
    /**
     * A null client falls back to a default OkHttpClient built here.
     */
    private val client = okHttpClient ?: OkHttpClient()
    private val observers = CopyOnWriteArraySet<AMSDKChannelObserver>()
    /**
     * Callbacks waiting for a reply, keyed by the requestId sent with the request. An entry leaves
     * on its reply, on a failed send, or when the connection is lost or closed.
     */
    private val pending = ConcurrentHashMap<String, AMSDKMessageCallBack>()
    @Volatile
    private var webSocket: WebSocket? = null
    @Volatile
    private var connected = false
    @Volatile
    private var closedByClient = false
    /**
     * Set by the first onOpen and never cleared here. Only a channel that was open at least once
     * is retried after a failure.
     */
    private var everConnected = false
    /**
     * Counts retries since the last successful open. onOpen resets it to 0, and it scales the
     * retry delay.
     */
    private var reconnectCount = 0
    private var heartBeatTask: AMSDKSchedulerUtils.AMSDKTask? = null

    override fun connect() {
        closedByClient = false
        open()
    }

    /**
     * Assigns webSocket before OkHttp can call back, which is what lets the new socket's onOpen
     * pass the identity check in Listener.
     */
    private fun open() {
        val httpUrl = HttpUrl.get(url).newBuilder()
            .addQueryParameter("memberUuid", memberUuid)
            .addQueryParameter("token", token)
            .build()
        // encodedPath leaves out the query, so memberUuid and token are not logged.
        AMSDKLogger.debug(TAG, "connect ${httpUrl.encodedPath()} reconnect:$reconnectCount")
        webSocket = client.newWebSocket(Request.Builder().url(httpUrl).build(), Listener())
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (webSocket !== this@AMSDKWebSocketMessageChannel.webSocket) return
            connected = true
            everConnected = true
            reconnectCount = 0
            observers.forEach { it.onConnected() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket !== this@AMSDKWebSocketMessageChannel.webSocket) return
            val message = try {
                JSON.parseObject(text, AMSDKWSMessageResponse::class.java)
            } catch (e: Exception) {
                AMSDKLogger.error(TAG, "drop frame that is no message: $text", e)
                return
            }
            // A frame resolves a callback only if it has a requestId, response is true and that id
            // is still pending. remove makes each callback fire at most once. Any other frame goes
            // to the observers, including a late reply whose entry was already cleared.
            val callBack = message.requestId?.takeIf { message.response }?.let { pending.remove(it) }
            if (callBack != null) {
                // Codes 200 and 0 both count as success. For example, responseCode 403 with no
                // responseMsg calls onFailed("403", "").
                if (message.responseCode == 200 || message.responseCode == 0) {
                    // data is preferred, with body as the fallback.
                    callBack.onSuccess(message.data ?: message.body)
                } else {
                    callBack.onFailed(message.responseCode.toString(), message.responseMsg ?: "")
                }
            } else {
                observers.forEach { it.onReceived(message.messageType ?: "", message, message.topic ?: "") }
            }
        }

        /**
         * Answers the server's close with code 1000, then reports the loss without a retry. The
         * later onClosed for the same socket finds webSocket already null and returns early.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            onLost(webSocket, "closed by server, code:$code reason:$reason", false)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            onLost(webSocket, "closed, code:$code reason:$reason", false)
        }

        /**
         * Only failures ask for a retry: a network error, a failed handshake, or cancel() from
         * startReconnect.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            onLost(webSocket, "failure ${response?.code() ?: ""} ${t.message}", true)
        }
    }

    @Synchronized
    private fun onLost(socket: WebSocket, reason: String, retry: Boolean) {
        // Drops a socket that is no longer current and any loss after disconnect. Because
        // webSocket is nulled below, each socket is reported at most once.
        if (socket !== webSocket || closedByClient) return
        AMSDKLogger.warn(TAG, "connection lost: $reason")
        connected = false
        webSocket = null
        pending.clear()
        // Retries only a failure on a channel that was open before and still has retries left. For
        // example, the third failure in a row waits 3 × 1000 = 3000 ms, and a fourth ends the
        // channel with onDisconnect.
        if (retry && everConnected && reconnectCount < MAX_RECONNECT) {
            reconnectCount++
            AMSDKMonitor.event("conference", "WSReconnectWarn", mapOf("reason" to reason, "count" to reconnectCount.toString()))
            observers.forEach { it.onReconnecting() }
            AMSDKSchedulerUtils.scheduleIo({ reopen() }, RECONNECT_DELAY_MS * reconnectCount)
        } else {
            AMSDKMonitor.event("conference", "ConferenceWssClosed", mapOf("reason" to reason))
            heartBeatTask?.cancel()
            observers.forEach { it.onDisconnect(reason) }
        }
    }

    @Synchronized
    private fun reopen() {
        // Skips the open if disconnect came during the delay or if a socket already exists.
        if (!closedByClient && webSocket == null) {
            open()
        }
    }

    @Synchronized
    override fun disconnect(notifyDisConnect: Boolean) {
        // Set before closing, so the onClosing, onClosed or onFailure that the close triggers are
        // dropped in onLost and no retry starts.
        closedByClient = true
        connected = false
        heartBeatTask?.cancel()
        pending.clear()
        webSocket?.close(1000, "disconnect")
        webSocket = null
        if (notifyDisConnect) {
            observers.forEach { it.onDisconnect("disconnect by client") }
        }
    }

    override fun addChannelObserver(msgObserver: AMSDKChannelObserver?) {
        msgObserver?.let { observers.add(it) }
    }

    override fun removeChannelObserver(msgObserver: AMSDKChannelObserver?) {
        observers.remove(msgObserver)
    }

    override fun isConnected(): Boolean {
        return connected
    }

    /**
     * Every HEARTBEAT_INTERVAL_MS while connected, until disconnect.
     */
    override fun startHeartBeat() {
        // Cancels any earlier chain so only one heartbeat loop runs. Each run schedules the next
        // one, 15 s later.
        heartBeatTask?.cancel()
        heartBeatTask = AMSDKSchedulerUtils.scheduleIo({
            // While not connected, such as during a retry delay, the beat is skipped but the loop
            // keeps going.
            if (connected) {
                sendMessage(AMSDKChannelMsgBody(AMSDKChannelMsgBody.MSG_TOPIC_WS, "heartbeat", JSONObject()), object : AMSDKMessageCallBack {
                    override fun onSuccess(responseBody: String?) {
                    }

                    override fun onFailed(errCode: String, errMsg: String) {
                        AMSDKLogger.warn(TAG, "heartbeat failed, code:$errCode msg:$errMsg")
                    }
                })
            }
            // Here only closedByClient, set by disconnect, ends the loop. A final onLost ends it
            // by cancelling heartBeatTask instead.
            if (!closedByClient) {
                startHeartBeat()
            }
        }, HEARTBEAT_INTERVAL_MS)
    }

    /**
     * Drops the current connection, which is then reopened as a lost one.
     */
    override fun startReconnect() {
        val socket = webSocket
        if (socket != null) {
            // OkHttp reports a cancelled socket through onFailure, so onLost runs with retry, and
            // the usual count and delay apply.
            socket.cancel()
        } else {
            reopen()
        }
    }

    override fun sendMessage(body: AMSDKChannelMsgBody, callBack: AMSDKMessageCallBack?) {
        // With a callback, a fresh UUID is used so the reply can be matched. Without one, the
        // body's own requestId is sent as it is.
        val requestId = if (callBack != null) UUID.randomUUID().toString() else body.requestId
        val frame = JSONObject()
        frame["topic"] = body.topic
        frame["msgType"] = body.msgType
        frame["content"] = body.content
        frame["requestId"] = requestId
        frame["response"] = body.isResponse
        // Registered before the send, so a reply that arrives at once still finds its callback.
        if (callBack != null && requestId != null) {
            pending[requestId] = callBack
        }
        // OkHttp's send returns false when the socket is closing or its queue is full, and a null
        // socket counts as a failure too. The callback then fails at once with code -1. Without a
        // callback, the frame is simply dropped.
        if (webSocket?.send(frame.toJSONString()) != true && callBack != null) {
            pending.remove(requestId)
            callBack.onFailed("-1", "message channel not connected")
        }
    }

    override fun sendMessage(content: String) {
        // Sends raw text with no requestId or callback. It does nothing while no socket exists.
        webSocket?.send(content)
    }

    companion object {
        private const val TAG = "AMSDKWebSocketChannel"
        /**
         * Retries allowed in one streak of failures. Retry n waits RECONNECT_DELAY_MS × n.
         */
        private const val MAX_RECONNECT = 3
        private const val RECONNECT_DELAY_MS = 1000L
        private const val HEARTBEAT_INTERVAL_MS = 15_000L
    }
}

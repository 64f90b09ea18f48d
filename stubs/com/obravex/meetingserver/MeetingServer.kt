/*
 * Stand-in for the meeting server that the SDK joins. One port of this machine serves the status WebSocket at
 * /aliyunmeeting/websocket/channelwithauth?memberUuid=…&token=… (the wire format of AMSDKWebSocketMessageChannel)
 * and the HTTP calls of AMSDKNetworkImpl. It keeps meetings, members, their devices and states, hosts, lock and
 * permissions; every reply is computed from that state and the request. No media and no telephony: a call only
 * marks the member as being called.
 */
package com.obravex.meetingserver

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicLong

/** A refusal: [code] is sent as responseCode (WebSocket) or as HTTP status with {"code","msg"}. */
class MeetingServerException(val code: Int, message: String) : Exception(message)

class MeetingServer {
    /** A meeting; public members are read-only views of the server's state. */
    class Meeting internal constructor(
        val uuid: String, val code: String, val title: String, val appointmentId: Long, val roomId: Long,
        val guestToken: String?,
    ) {
        internal val memberMap = LinkedHashMap<String, Member>()
        internal val forbidden = LinkedHashSet<String>()
        internal val chats = ArrayList<JSONObject>()
        internal val commandMap = LinkedHashMap<String, Boolean>()
        internal val applicationList = ArrayList<String>()
        @Volatile var locked = false; internal set
        @Volatile var ended = false; internal set
        val members: List<Member> get() = synchronized(memberMap) { memberMap.values.toList() }
        val onlineMembers: List<String> get() = members.filter { it.online }.map { it.uuid }
        val hosts: List<String> get() = members.filter { it.host }.map { it.uuid }
        /** Meeting permissions that are forbidden (AMSDKPermission names). */
        val forbiddenPermissions: Set<String> get() = forbidden.toSet()
        val chatMessages: List<String> get() = chats.map { it.toJSONString() }
        /** Custom commands sent: messageId → confirmed by the target. */
        val commands: Map<String, Boolean> get() = LinkedHashMap(commandMap)
        /** Permission applications as "memberUuid:Permission". */
        val applications: List<String> get() = applicationList.toList()
        fun member(uuid: String?): Member? = synchronized(memberMap) { memberMap[uuid] }
    }

    class Member internal constructor(
        val uuid: String, val userId: String, val name: String, internal val token: String?, val meeting: Meeting,
        val memberType: Int, val cellphone: String?, val extensionPhone: String?,
    ) {
        @Volatile var host = false; internal set
        var creator = false; internal set
        @Volatile var mute = false; internal set
        @Volatile var vmute = false; internal set
        @Volatile var talking = false; internal set
        @Volatile internal var callState: JSONObject? = null
        @Volatile internal var conn: Conn? = null
        internal val allowed = LinkedHashSet<String>()
        val online: Boolean get() = conn != null
        val called: Boolean get() = callState != null
        /** Permissions this member is allowed despite the meeting's ban (AMSDKPermission names). */
        val allowedPermissions: Set<String> get() = allowed.toSet()
    }

    private val lock = Any()
    private val web = MockWebServer()
    private val meetings = LinkedHashMap<String, Meeting>()
    private val conns = LinkedHashSet<Conn>()
    private val toClose = ArrayList<Triple<Conn, Int, String>>()
    private val ids = AtomicLong(1000)
    /** ICE servers handed out by getIceServerList: objects with url, username, credential. */
    val iceServers = JSONArray()
    /** Flat string map answered to getClientConfig. */
    val clientConfig = linkedMapOf("mediaSDKConfig" to "{}")
    val port: Int get() = web.port
    /** The join config's meetingDomain for this server (security transport off). */
    val domain: String get() = "localhost:$port"
    /** WebSocket connections open now. */
    val openConnections: Int get() = synchronized(lock) { conns.size }

    fun start(port: Int = 0): MeetingServer {
        web.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = serve(request)
        })
        web.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() {
        synchronized(lock) { conns.toList() }.forEach { it.ws?.close(1001, "server shutdown") }
        web.shutdown()
    }

    fun addMeeting(
        uuid: String, code: String, title: String, appointmentId: Long = ids.incrementAndGet(),
        roomId: Long = ids.incrementAndGet(), guestToken: String? = null,
    ): Meeting = synchronized(lock) { Meeting(uuid, code, title, appointmentId, roomId, guestToken).also { meetings[uuid] = it } }

    fun addMember(
        meetingUuid: String, uuid: String, name: String, token: String, userId: String = uuid, host: Boolean = false,
        creator: Boolean = false, cellphone: String? = null, extensionPhone: String? = null,
    ): Member = synchronized(lock) {
        val m = meetings[meetingUuid] ?: throw IllegalArgumentException("no meeting $meetingUuid")
        require(byToken(token) == null) { "token already used" }
        Member(uuid, userId, name, token, m, 1, cellphone, extensionPhone).also {
            it.host = host; it.creator = creator; synchronized(m.memberMap) { m.memberMap[uuid] = it }
        }
    }

    fun meeting(uuid: String): Meeting? = synchronized(lock) { meetings[uuid] }

    /** A talking change as the media side would report it: pushed as device message 4. */
    fun setTalking(meetingUuid: String, memberUuid: String, talking: Boolean) =
        locked { talk(online(meetings[meetingUuid] ?: fail(404, "no meeting"), memberUuid), talking) }

    /** Sends a custom command to one member (or all online members); returns its messageId. */
    fun sendCustomCommand(meetingUuid: String, targetUuid: String?, body: String): String =
        locked { command(meetings[meetingUuid] ?: fail(404, "no meeting"), null, targetUuid, body) }

    /** Reads meetings, members, clientConfig and iceServers from a JSON file (see stubs/meetings.json). */
    fun load(file: File): MeetingServer {
        val root = JSON.parseObject(file.readText())
        root.getJSONObject("clientConfig")?.forEach { (k, v) -> clientConfig[k] = v.toString() }
        root.getJSONArray("iceServers")?.let { iceServers.addAll(it) }
        for (mo in root.getJSONArray("meetings").map { it as JSONObject }) {
            val m = addMeeting(mo.getString("uuid"), mo.getString("code"), mo.getString("title"),
                mo.getLong("appointmentId") ?: ids.incrementAndGet(), mo.getLong("roomId") ?: ids.incrementAndGet(),
                mo.getString("guestToken"))
            m.locked = mo.getBooleanValue("locked")
            mo.getJSONArray("forbidden")?.forEach { m.forbidden += perm(it.toString()) }
            for (u in mo.getJSONArray("members").map { it as JSONObject }) {
                addMember(m.uuid, u.getString("uuid"), u.getString("name"), u.getString("token"),
                    u.getString("userId") ?: u.getString("uuid"), u.getBooleanValue("host"),
                    u.getBooleanValue("creator"), u.getString("cellphone"), u.getString("extensionPhone"))
            }
        }
        return this
    }

    // ---- transport ----

    internal inner class Conn(val memberUuid: String?, val token: String?) : WebSocketListener() {
        var ws: WebSocket? = null
        var member: Member? = null

        fun send(topic: String, type: String, data: Any?, requestId: String? = null, code: Int = 200, msg: String? = null, id: String? = null) {
            ws?.send(obj("topic" to topic, "messageType" to type, "messageId" to (id ?: "s" + ids.incrementAndGet()),
                "response" to (requestId != null), "requestId" to requestId, "responseCode" to code, "responseMsg" to msg,
                "data" to data?.let { JSON.toJSONString(it) }).toJSONString())
        }

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            ws = webSocket; conns += this
            member = resolve(token, memberUuid)?.second
        }

        override fun onMessage(webSocket: WebSocket, text: String) = frame(this, text)
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); closed(this) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(this)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(this)
    }

    private fun <T> locked(block: () -> T): T {
        try {
            return synchronized(lock, block)
        } finally {
            val closing = synchronized(lock) { toClose.toList().also { toClose.clear() } }
            closing.forEach { (c, code, why) -> c.ws?.close(code, why) }
        }
    }

    private fun closed(c: Conn) {
        synchronized(lock) {
            conns -= c
            c.member?.let { if (it.conn === c) leave(it) }
        }
    }

    private fun frame(c: Conn, text: String) {
        val f = try { JSON.parseObject(text) } catch (e: Exception) { null } ?: return
        val topic = f.getString("topic") ?: ""
        val type = f.getString("msgType") ?: f.getString("messageType") ?: ""
        val rid = f.getString("requestId")
        locked {
            try {
                val data = handle(c, topic, type, f.getJSONObject("content") ?: JSONObject())
                if (rid != null) c.send(topic, type, data, rid, 200, "ok")
            } catch (e: MeetingServerException) {
                if (rid != null) c.send(topic, type, null, rid, e.code, e.message)
                if (type == "memberlist") toClose += Triple(c, 4000 + e.code % 100, e.message ?: "")
            }
        }
    }

    private fun serve(r: RecordedRequest): MockResponse {
        val url = r.requestUrl
        if (url.encodedPath() == WS_PATH) {
            return if ("websocket".equals(r.getHeader("Upgrade"), true)) {
                MockResponse().withWebSocketUpgrade(Conn(url.queryParameter("memberUuid"), url.queryParameter("token")))
            } else MockResponse().setResponseCode(400)
        }
        val p = HashMap<String, String>()
        url.queryParameterNames().forEach { p[it] = url.queryParameter(it) ?: "" }
        val body = r.body.readUtf8().trim()
        if (body.startsWith("{")) JSON.parseObject(body).forEach { (k, v) -> if (v != null) p[k] = v.toString() }
        else if (body.isNotEmpty()) body.split('&').map { it.split('=', limit = 2) }
            .forEach { p[URLDecoder.decode(it[0], "UTF-8")] = URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
        return try {
            val data = locked { http(url.encodedPath(), p, r.getHeader("token") ?: p["token"]) }
            MockResponse().setHeader("Content-Type", "application/json").setBody(JSON.toJSONString(data))
        } catch (e: MeetingServerException) {
            MockResponse().setResponseCode(e.code).setHeader("Content-Type", "application/json")
                .setBody(obj("code" to e.code.toString(), "msg" to e.message).toJSONString())
        }
    }

    // ---- requests ----

    private fun handle(c: Conn, topic: String, type: String, q: JSONObject): Any? {
        when (type) {
            "register" -> return register(c, q)
            "heartbeat" -> return obj("timestamp" to System.currentTimeMillis())
        }
        val me = c.member ?: fail(401, "not registered")
        val m = me.meeting
        if (m.ended) fail(410, "meeting ended")
        return when (type) {
            "getIceServerList" -> iceList()
            "getMeetingInfo" -> {
                q.getString("meetingUUID")?.let { if (it != m.uuid) fail(404, "no meeting $it") }
                admit(me); meetingInfo(me)
            }
            "getClientConfig" -> JSONObject(clientConfig.toMap())
            "memberlist" -> join(c, me)
            "chat" -> chat(me, q.getJSONObject("message") ?: JSONObject())
            "mute" -> mute(online(m, q.getString("memberUUID")), q.getBooleanValue("mute"))
            "vmute" -> vmute(online(m, q.getString("memberUUID")), q.getBooleanValue("vmute"))
            "talking" -> talk(me, q.getBooleanValue("talking"))
            "muteadvice" -> {
                val t = online(m, q.getString("targetMemberUUID"))
                obj("originMemberUUID" to me.uuid, "targetMemberUUID" to t.uuid, "mute" to q.getBooleanValue("mute"))
                    .also { t.conn?.send(CONTROL, "muteadvice", it) }
            }
            "hangup" -> hangUp(me, online(m, q.getString("memberUUID")))
            "hangupall" -> end(me)
            "call" -> call(me, known(m, q.getString("memberUUID")), q.getString("callNumber"), q.getString("type"))
            "appointmentcustomcommand" -> if (topic == "custom_command") {
                obj("messageId" to command(m, me.uuid, q.getString("targetMemberUUID"), q.getString("body")))
            } else {
                val id = q.getString("messageId")
                if (!m.commandMap.containsKey(id)) fail(404, "no command $id")
                m.commandMap[id] = true; obj("messageId" to id)
            }
            CHECK -> {
                val t = q.getString("memberUUID")?.let { known(m, it) } ?: me
                val p = perm(q.getString("permission"))
                obj("permission" to p, "granted" to granted(t, p), "memberUUID" to t.uuid)
            }
            APPLY -> {
                val p = perm(q.getString("permission"))
                val hosts = m.members.filter { it.host && it.online && it !== me }
                if (hosts.isEmpty()) fail(404, "no host online")
                val ts = System.currentTimeMillis()
                m.applicationList += "${me.uuid}:$p"
                val n = obj("memberUUID" to me.uuid, "permission" to p, "timeStamp" to ts)
                hosts.forEach { it.conn?.send(CONTROL, "permissionapplymasternotify", n) }
                n
            }
            SET_HOST, RECYCLE_HOST -> setHost(host(me), known(m, q.getString("memberUUID")), type == SET_HOST)
            LOCK -> {
                host(me); m.locked = q.getBooleanValue("lock")
                obj("lock" to m.locked, "operatorMemberUUID" to me.uuid)
                    .also { broadcast(m, null, CONTROL, "appointmentlocknotify", it) }
            }
            MEETING_PRIVILEGE -> {
                host(me)
                if (q.containsKey("permission")) meetingPermission(me, perm(q.getString("permission")), q.getBooleanValue("granted"))
                else FORBIDDEN_KEYS.forEach { (p, k) -> if (q.containsKey(k)) meetingPermission(me, p, !q.getBooleanValue(k)) }
                obj("appointmentPrivilege" to privilege(m), "meetingPermission" to forbiddenObj(m))
            }
            MEMBER_PRIVILEGE -> {
                host(me)
                val t = known(m, q.getString("memberUUID"))
                if (q.containsKey("permission")) memberPermission(me, t, perm(q.getString("permission")), q.getBooleanValue("granted"))
                else ENTITY_KEYS.forEach { (p, k) -> if (p != "Chat" && q.containsKey(k)) memberPermission(me, t, p, q.getBooleanValue(k)) }
                obj("memberUUID" to t.uuid, "memberPrivilege" to privilege(t))
            }
            else -> fail(400, "unknown message $topic/$type")
        }
    }

    private fun http(path: String, p: Map<String, String>, token: String?): Any? {
        val (m, found) = resolve(token, p["outerMemberUUID"]) ?: fail(401, "invalid token")
        val me = found ?: guest(m, p["outerMemberUUID"]!!, p["outerAliasName"])
        if (m.ended) fail(410, "meeting ended")
        (p["appointment_id"] ?: p["appointmentId"])?.let { if (it != m.appointmentId.toString()) fail(404, "no appointment $it") }
        return when (path) {
            "/conference/api/meetingInfo" -> { admit(me); meetingInfo(me) }
            "/conference/gbc/getIceServerList" -> iceList()
            "/conference/api/getClientConfig" -> JSONObject(clientConfig.toMap())
            "/conference/api/muteMeetingMember" -> mute(online(m, p["member_uuid"]), p["status"] == "true")
            "/conference/api/vmuteMeetingMember" -> vmute(online(m, p["member_uuid"]), p["status"] == "true")
            "/conference/api/hangUpMeetingMember" -> hangUp(me, online(m, p["member_uuid"]))
            "/conference/api/v2/hangUpAll" -> end(me)
            "/conference/api/callMeetingMember" -> call(me, known(m, p["member_uuid"]), p["callnumber"], p["type"])
            else -> fail(404, "no api $path")
        }
    }

    // ---- state changes ----

    private fun register(c: Conn, q: JSONObject): Any {
        c.member = null
        val (m, found) = resolve(q.getString("token"), c.memberUuid) ?: fail(401, "invalid token")
        val me = found ?: run {
            if (q.getIntValue("userId") != -1 || q.getString("meetingUUID") != m.uuid) fail(401, "invalid token")
            guest(m, c.memberUuid!!, q.getString("userName"))
        }
        if (m.ended) fail(410, "meeting ended")
        admit(me)
        c.member = me
        return obj("memberUUID" to me.uuid, "meetingUUID" to m.uuid)
    }

    private fun join(c: Conn, me: Member): Any? {
        val m = me.meeting
        val wasOnline = me.online
        if (me.conn !== c) {
            admit(me)
            me.conn?.let { old -> old.member = null; toClose += Triple(old, 1000, "replaced by a new connection") }
            me.conn = c; me.callState = null
            me.mute = !granted(me, "UnMuteAudio"); me.vmute = !granted(me, "UnMuteVideo")
        }
        c.send(STATUS, "memberlist", obj("eventId" to 10001, "members" to JSONArray(m.members.map { state(it) })))
        if (!wasOnline) {
            broadcast(m, me, STATUS, "userchange", obj("type" to 2, "members" to JSONArray(listOf(state(me)))))
            broadcast(m, me, STATUS, "devicechange", device(me, 0))
            if (me.host) broadcast(m, me, CONTROL, "masteronlinenotify", obj("memberUUID" to me.uuid, "online" to true))
        }
        return null
    }

    private fun leave(me: Member) {
        val m = me.meeting
        me.conn = null; me.talking = false
        broadcast(m, me, STATUS, "devicechange", device(me, 1))
        if (me.token == null) {
            synchronized(m.memberMap) { m.memberMap.remove(me.uuid) }
            broadcast(m, me, STATUS, "userchange", obj("type" to 1, "members" to JSONArray(listOf(state(me)))))
        }
    }

    private fun mute(t: Member, mute: Boolean): Any {
        t.mute = mute
        broadcast(t.meeting, null, STATUS, "devicechange", device(t, 2))
        return obj("memberUUID" to t.uuid, "mute" to mute)
    }

    private fun vmute(t: Member, vmute: Boolean): Any {
        t.vmute = vmute
        broadcast(t.meeting, null, STATUS, "devicechange", device(t, 3))
        return obj("memberUUID" to t.uuid, "vmute" to vmute)
    }

    private fun talk(t: Member, talking: Boolean): Any {
        t.talking = talking
        broadcast(t.meeting, null, STATUS, "devicechange", device(t, 4))
        return obj("memberUUID" to t.uuid, "talking" to talking)
    }

    private fun chat(me: Member, msg: JSONObject): Any {
        val m = me.meeting
        if (!granted(me, "Chat")) fail(403, "chat is forbidden")
        val out = obj("type" to (msg.getString("type") ?: "plainText"),
            "timestamp" to (msg.getLong("timestamp")?.takeIf { it > 0 } ?: System.currentTimeMillis()),
            "originMemberUUID" to me.uuid, "text" to msg.getString("text"), "identifier" to msg.getIntValue("identifier"))
        m.chats += out
        broadcast(m, null, MEETING, "chat", out)
        return out
    }

    private fun hangUp(me: Member, t: Member): Any {
        val c = t.conn!!
        c.send(CONTROL, "hangup", obj("memberUUID" to t.uuid, "operatorMemberUUID" to me.uuid))
        leave(t)
        toClose += Triple(c, 1000, "hung up by ${me.uuid}")
        return obj("memberUUID" to t.uuid)
    }

    private fun end(me: Member): Any {
        val m = me.meeting
        m.ended = true
        for (t in m.members.filter { it.online }) {
            val c = t.conn!!
            if (t !== me) c.send(MEETING, "appointmentend", obj("meetingUUID" to m.uuid, "operatorMemberUUID" to me.uuid))
            t.conn = null; t.talking = false
            toClose += Triple(c, 1000, "meeting ended")
        }
        return obj("meetingUUID" to m.uuid, "ended" to true)
    }

    private fun call(me: Member, t: Member, number: String?, type: String?): Any {
        if (t.online) fail(409, "${t.uuid} is already in the meeting")
        val ext = type == "extension"
        t.callState = obj("status" to "calling", "callNumber" to (number ?: if (ext) t.extensionPhone else t.cellphone),
            "type" to (if (ext) "extension" else "cellphone"), "operatorMemberUUID" to me.uuid)
        broadcast(t.meeting, null, STATUS, "userchange", obj("type" to 3, "members" to JSONArray(listOf(state(t)))))
        return obj("memberUUID" to t.uuid, "callState" to t.callState)
    }

    private fun command(m: Meeting, origin: String?, target: String?, body: String?): String {
        val to = if (target != null) listOf(online(m, target)) else m.members.filter { it.online && it.uuid != origin }
        val id = "cmd" + ids.incrementAndGet()
        m.commandMap[id] = false
        val data = obj("messageId" to id, "body" to body, "originMemberUUID" to origin)
        to.forEach { it.conn?.send("custom_command", "appointmentcustomcommand", data, id = id) }
        return id
    }

    private fun setHost(me: Member, t: Member, host: Boolean): Any {
        val m = t.meeting
        if (!host && !t.host) fail(400, "${t.uuid} is not a host")
        t.host = host
        val n = obj("memberUUID" to t.uuid, "operatorMemberUUID" to me.uuid, "masterMemberUUIDs" to m.hosts)
        broadcast(m, null, CONTROL, if (host) "appointmentmastersetnotify" else "appointmentmasterrecyclenotify", n)
        broadcast(m, null, STATUS, "userchange", obj("type" to 3, "members" to JSONArray(listOf(state(t)))))
        return n
    }

    private fun meetingPermission(me: Member, p: String, granted: Boolean) {
        val m = me.meeting
        if (granted) m.forbidden -= p else m.forbidden += p
        broadcast(m, null, CONTROL, "appointmentprivilegenotify", obj("permission" to p, "granted" to granted,
            "operatorMemberUUID" to me.uuid, "appointmentPrivilege" to privilege(m), "meetingPermission" to forbiddenObj(m)))
    }

    private fun memberPermission(me: Member, t: Member, p: String, granted: Boolean) {
        if (p == "Chat") fail(400, "Chat is a meeting permission")
        if (granted == (p in t.allowed)) return
        if (granted) { t.allowed += p; t.meeting.applicationList -= "${t.uuid}:$p" } else t.allowed -= p
        val n = obj("memberUUID" to t.uuid, "permission" to p, "granted" to granted, "operatorMemberUUID" to me.uuid,
            "memberPrivilege" to privilege(t))
        (t.meeting.members.filter { it.host } + t).distinct().forEach { it.conn?.send(CONTROL, "memberprivilegenotify", n) }
    }

    // ---- lookups and views ----

    private fun byToken(token: String?): Member? =
        if (token == null) null else meetings.values.asSequence().flatMap { it.members.asSequence() }.firstOrNull { it.token == token }

    /** The meeting and member a token admits: a member's own token, or a meeting's guest token with a member uuid. */
    private fun resolve(token: String?, memberUuid: String?): Pair<Meeting, Member?>? {
        byToken(token)?.let { return if (memberUuid == null || memberUuid == it.uuid) it.meeting to it else null }
        val m = meetings.values.firstOrNull { it.guestToken != null && it.guestToken == token } ?: return null
        return if (memberUuid == null) null else m to m.member(memberUuid)
    }

    private fun guest(m: Meeting, uuid: String, name: String?): Member =
        Member(uuid, "-1", name ?: "", null, m, 3, null, null).also { synchronized(m.memberMap) { m.memberMap[uuid] = it } }

    private fun admit(me: Member) {
        if (me.meeting.locked && !me.host && !me.online) fail(423, "meeting locked")
    }

    private fun known(m: Meeting, uuid: String?): Member = m.member(uuid) ?: fail(404, "no member $uuid")
    private fun online(m: Meeting, uuid: String?): Member = known(m, uuid).also { if (!it.online) fail(409, "$uuid is not in the meeting") }
    private fun host(me: Member): Member = if (me.host) me else fail(403, "not a host")

    private fun granted(t: Member, p: String) = t.host || p !in t.meeting.forbidden || p in t.allowed

    private fun broadcast(m: Meeting, except: Member?, topic: String, type: String, data: Any) =
        m.members.filter { it !== except }.forEach { it.conn?.send(topic, type, data) }

    private fun iceList() = obj("iceServerList" to iceServers.toJSONString())

    private fun meetingInfo(me: Member): JSONObject {
        val m = me.meeting
        val creator = m.members.firstOrNull { it.creator } ?: m.members.firstOrNull { it.host }
        return obj("appointmentId" to m.appointmentId, "roomid" to m.roomId, "mcuAppointmentId" to 0,
            "meetingUUID" to m.uuid, "meetingCode" to m.code, "title" to m.title,
            "masterEnableFlag" to m.members.any { it.host }, "masterOnlineFlag" to m.members.any { it.host && it.online },
            "appointmentLockFlag" to m.locked, "videoMixingFlag" to false,
            "masterUserId" to creator?.userId, "masterMemberUUID" to creator?.uuid, "memberInfo" to state(me),
            "masterMemberInfoList" to JSONArray(m.members.filter { it.host }.map { state(it) }),
            "appointmentPrivilege" to privilege(m), "meetingPermission" to forbiddenObj(m))
    }

    /** A member as AMSDKUserState, plus its devices (one WebRTC device while online). */
    private fun state(t: Member) = obj("memberUUID" to t.uuid, "displayName" to t.name, "empId" to t.userId,
        "cellphone" to t.cellphone, "extensionPhone" to t.extensionPhone, "memberType" to t.memberType, "roomType" to 0,
        "masterFlag" to t.host, "creatorFlag" to t.creator, "memberPrivilege" to privilege(t), "callState" to t.callState,
        "devices" to JSONArray(if (t.online) listOf(device(t, null)) else emptyList<Any>()))

    private fun device(t: Member, msgType: Int?) = obj("deviceMsgType" to msgType, "uuid" to msgType?.let { t.uuid },
        "deviceType" to 0, "hasVideo" to true, "mute" to t.mute, "vmute" to t.vmute, "talking" to t.talking, "streamReady" to false)

    /** AMSDKPermissionEntity of the meeting: true = allowed (the inverse of the forbidden flags). */
    private fun privilege(m: Meeting) = obj(*ENTITY_KEYS.map { (p, k) -> k to (p !in m.forbidden) }.toTypedArray())

    /** AMSDKPermissionEntity of a member: true = allowed to this member although the meeting forbids it. */
    private fun privilege(t: Member) = obj(*ENTITY_KEYS.filter { it.first != "Chat" }.map { (p, k) -> k to (p in t.allowed) }.toTypedArray())

    /** AMSDKMeetingPermission's fields: true = forbidden. */
    private fun forbiddenObj(m: Meeting) = obj(*FORBIDDEN_KEYS.map { (p, k) -> k to (p in m.forbidden) }.toTypedArray())

    companion object {
        const val WS_PATH = "/aliyunmeeting/websocket/channelwithauth"
        private const val MEETING = "meeting"
        private const val STATUS = "meeting_status"
        private const val CONTROL = "meeting_control"
        private const val CHECK = "permissioncheck"
        private const val APPLY = "permissionapply"
        private const val SET_HOST = "appointmentmasterset"
        private const val RECYCLE_HOST = "appointmentmasterrecycle"
        private const val LOCK = "appointmentlockupdate"
        private const val MEMBER_PRIVILEGE = "memberprivilegeupdate"
        private const val MEETING_PRIVILEGE = "appointmentprivilegeupdate"
        private val ENTITY_KEYS = listOf("UnMuteAudio" to "unAudioMute", "UnMuteVideo" to "unVideoMute", "ShareScreen" to "share", "Chat" to "chat")
        private val FORBIDDEN_KEYS = listOf("UnMuteAudio" to "unMuteAudio", "UnMuteVideo" to "unMuteVideo", "ShareScreen" to "share", "Chat" to "chat")

        private fun obj(vararg p: Pair<String, Any?>) = JSONObject(true).apply { p.forEach { put(it.first, it.second) } }
        private fun fail(code: Int, msg: String): Nothing = throw MeetingServerException(code, msg)
        private fun perm(p: String?): String = ENTITY_KEYS.firstOrNull { it.first == p }?.first ?: fail(400, "unknown permission $p")

        /** Starts the server alone: `[port (0 = free)] [data file, default stubs/meetings.json]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = MeetingServer().load(File(args.getOrNull(1) ?: "stubs/meetings.json")).start(args.getOrNull(0)?.toInt() ?: 0)
            Runtime.getRuntime().addShutdownHook(Thread { s.shutdown() })
            println("meeting server on ${s.domain} (meetingDomain; security transport off)")
            for (m in s.meetings.values) {
                println("meeting ${m.uuid} code ${m.code} \"${m.title}\" appointment ${m.appointmentId}" +
                    (m.guestToken?.let { ", guest token $it" } ?: ""))
                m.members.forEach { println("  member ${it.uuid} userId ${it.userId} \"${it.name}\" token ${it.token}${if (it.host) " (host)" else ""}") }
            }
        }
    }
}

/*
 * Keeps one meeting's members in arrival order and turns user and device messages into calls to
 * the AMSDKClientStatusChangeListener. onUsersMsg creates or updates clients, and onDeviceMsg then
 * applies device state to clients that already exist. A stream whose member is not known yet is
 * held until that member arrives. Map changes happen under the manager's lock, while listener and
 * online-count callbacks run after it on lists collected inside. release drops every listener and
 * clears every map.
 */
package com.obravex.meeting.impl.member

import com.obravex.mediasdk.stream.AMRTCMediaStream
import com.obravex.meeting.api.AMSDKMeetingConfig
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKClientStatusChangeListener
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.loggor.AMSDKLogger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The members of one meeting by uuid, and the screen-share and MCU feeds by stream id. User and
 * device messages update them and reach the listeners as list and status changes.
 */
internal class AMSDKMemberManager(private val manager: AMSDKMeetingManagerImpl) {
    /**
     * LinkedHashMap keeps arrival order, and putting a known uuid again keeps its place;
     * allClients lists these first.
     */
    private val clients = LinkedHashMap<String, AMSDKMeetingClientImpl>()
    /**
     * Screen-share and MCU pseudo-clients keyed by stream id; getClient finds them, but hasMember
     * and getCreator do not look here.
     */
    private val feeds = LinkedHashMap<String, AMSDKMeetingClientImpl>()
    // a stream that came before its member (the local one, when the member list is late)
    private val pendingStreams = HashMap<String, AMRTCMediaStream>()
    /**
     * Copy-on-write lets the callbacks iterate the listeners outside the lock while add or release
     * changes the list.
     */
    private val listeners = CopyOnWriteArrayList<AMSDKClientStatusChangeListener>()
    private var onlineUserChangeListener: OnlineUserChangeListener? = null
    /**
     * onUsersMsg marks a member as creator when its uuid matches creatorUuid or its user id
     * matches creatorUserId, besides the member's own creatorFlag.
     */
    private var creatorUserId: String? = null
    private var creatorUuid: String? = null
    /**
     * getPublisherClient and isPublisher compare against this uuid, and a new client is built with
     * uuid == selfId as its third argument.
     */
    private var selfId: String? = null

    val myId: String?
        get() = selfId

    /**
     * A copy taken under the lock, with members first and then feeds; later changes do not show in
     * it.
     */
    val allClients: List<AMSDKMeetingClient>
        get() = synchronized(this) { clients.values.toList() + feeds.values }

    /**
     * notifyOnlineCount reports the size of this list, so feeds count as well as members.
     */
    val onlineClients: List<AMSDKMeetingClient>
        get() = allClients.filter { it.isOnline }

    fun setOnlineUserChangeListener(listener: OnlineUserChangeListener) {
        onlineUserChangeListener = listener
    }

    fun setCreatorMemberUuid(masterUserId: String?, masterMemberUUID: String?) {
        creatorUserId = masterUserId
        creatorUuid = masterMemberUUID
    }

    fun setMyId(id: String?) {
        selfId = id
    }

    fun addStateChangeListener(listener: AMSDKClientStatusChangeListener) {
        // Adding a listener that is already registered does nothing.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Members are looked up before feeds, so a feed with the same id as a member stays hidden.
     */
    fun getClient(uuid: String?): AMSDKInternalMeetingClient? = synchronized(this) { clients[uuid] ?: feeds[uuid] }

    fun getShareUser(feedId: String): AMSDKInternalMeetingClient? = synchronized(this) { feeds[feedId] }

    /**
     * Takes the first flagged member in arrival order.
     */
    fun getCreator(): AMSDKInternalMeetingClient? = synchronized(this) { clients.values.firstOrNull { it.isCreator } }

    fun getPublisherClient(): AMSDKInternalMeetingClient? = getClient(selfId)

    fun isPublisher(uuid: String?): Boolean = uuid != null && uuid == selfId

    fun hasMember(id: String?): Boolean = synchronized(this) { clients.containsKey(id) }

    /**
     * A stream of a member reached through SIP (a device of type 1).
     */
    fun isCiscoDevice(streamId: String?): Boolean {
        // An unknown id, or a client without a user or device list, gives false.
        return getClient(streamId)?.user?.deviceList?.any { it.deviceType == 1 } == true
    }

    /**
     * The member whose screen a share stream carries.
     */
    fun getShareId(streamId: String?): String? = streamId?.removeSuffix(AMSDKMeetingDevice.SCREEN_SUFFIX)

    /**
     * 0 sets the members to the list (EVENT_INIT with all), 1 removes (EVENT_REMOVE), 2 adds
     * (EVENT_ADD with the new ones), 3 updates profiles (no list event). A known member keeps its
     * devices. Without the receive-video default, each other member's video is off as he appears.
     */
    fun onUsersMsg(type: Int, data: List<AMSDKUserMsg>) {
        // User message types: 0 is the full list, 1 removes, 2 adds and 3 updates.
        AMSDKLogger.debug(TAG, "onUsersMsg ${AMSDKUserMsg.msgToString(type)} ${data.size}")
        val changed = ArrayList<AMSDKMeetingClient>()
        val appeared = ArrayList<AMSDKMeetingClient>()
        // changed and appeared collect clients inside the lock for the listener and video calls
        // made after it.
        synchronized(this) {
            if (type == 1) {
                // Uuids that are not known are skipped, so changed holds only the members actually
                // removed.
                data.forEach { msg -> clients.remove(msg.uuid)?.let { changed.add(it) } }
            } else {
                // Members missing from a full list are dropped without being reported. For
                // example, known {a,b} and list [b,c] keep b, add c, and EVENT_INIT carries [b,c].
                if (type == 0) clients.keys.retainAll(data.mapNotNull { it.uuid }.toSet())
                for (msg in data) {
                    // Messages without a uuid are skipped.
                    val uuid = msg.uuid ?: continue
                    val known = clients[uuid]
                    // The new profile reuses the known member's device list, so device state
                    // survives a profile update.
                    val user = AMSDKUser(msg, known?.user?.deviceList ?: CopyOnWriteArrayList())
                    // A known client is updated in place. A new client takes any stream that
                    // onDeviceMsg held for its uuid and is noted for the receive-video check.
                    val client = known?.also { it.updateUser(user) } ?: AMSDKMeetingClientImpl(manager.hashCode(), user, uuid == selfId)
                        .also { c -> pendingStreams.remove(uuid)?.let { c.setMediaStream(it) }; appeared.add(c) }
                    // The creator flag is set again on every message, so a member loses it when
                    // none of the three tests holds.
                    client.setIsCreator(msg.userState?.creatorFlag == true || uuid == creatorUuid
                            || (creatorUserId != null && user.userId == creatorUserId))
                    clients[uuid] = client
                    // Devices that come with the list are applied before any listener hears of the
                    // member.
                    msg.devices.forEach { client.updateDeviceState(it) }
                    // A full list reports every listed member, while types 2 and 3 report only new
                    // ones; a type 3 update of a known member reports nothing.
                    if (known == null || type == 0) changed.add(client)
                }
            }
        }
        // Only an explicit false turns video off, and a missing key keeps it on; the publisher is
        // skipped.
        if (manager.meetingConfigs.commonConfig.originalConfigs[AMSDKMeetingConfig.KEY_RECEIVE_VIDEO] == false) {
            appeared.filter { !it.isPublisher }.forEach { it.enableVideo(false, null) }
        }
        // Types 2, 3 and any other type are all reported as EVENT_ADD.
        val event = when (type) {
            0 -> AMSDKClientListEvent.EVENT_INIT
            1 -> AMSDKClientListEvent.EVENT_REMOVE
            else -> AMSDKClientListEvent.EVENT_ADD
        }
        // A full list is reported even when empty, so listeners learn that no members remain.
        if (changed.isNotEmpty() || type == 0) {
            listeners.forEach { it.onClientListChange(changed, event) }
        }
        // Only a full list or a removal recounts here; adds and updates do not.
        if (type == 1 || type == 0) {
            notifyOnlineCount()
        }
    }

    /**
     * Applies the message to its client (and the stream, when given); with notify, the listeners
     * get the status event of the message type.
     */
    fun onDeviceMsg(msg: AMSDKDeviceMsg, stream: AMRTCMediaStream?, notify: Boolean = true) {
        val client = getClient(msg.uuid)
        // The message is dropped, but a stream it carries is held until onUsersMsg creates the
        // member. A later stream for the same uuid replaces the held one.
        if (client == null) {
            if (stream != null && msg.uuid != null) synchronized(this) { pendingStreams[msg.uuid] = stream }
            AMSDKLogger.warn(TAG, "drop device message of unknown client $msg")
            return
        }
        // A null stream leaves the client's current stream in place.
        stream?.let { client.setMediaStream(it) }
        // The online count is reported only when this message flips the client's online state.
        val wasOnline = client.isOnline
        client.updateDeviceState(msg)
        // updateMainSpeaker returns early unless the client is now talking and is not already the
        // main speaker.
        if (msg.deviceMsgType == 4) {
            updateMainSpeaker(client, notify)
        }
        if (wasOnline != client.isOnline) {
            notifyOnlineCount()
        }
        // Types 0 and 1 both report STATUS_ONLINE, while type 6 and unknown types report nothing.
        val event = when (msg.deviceMsgType) {
            0, 1 -> AMSDKStatusEvent.STATUS_ONLINE
            2 -> AMSDKStatusEvent.STATUS_AUDIO
            3 -> AMSDKStatusEvent.STATUS_VIDEO
            4 -> AMSDKStatusEvent.STATUS_TALKING
            5 -> AMSDKStatusEvent.STATUS_STREAM_READY
            7 -> AMSDKStatusEvent.STATUS_NETWORK_QUALITY
            else -> null
        }
        if (notify && event != null) {
            notifyStatus(client, event)
        }
    }

    /**
     * The member who starts talking becomes the main speaker, and the one before stops being it.
     */
    private fun updateMainSpeaker(client: AMSDKInternalMeetingClient, notify: Boolean) {
        if (!client.isTalking || client.isMainSpeaker) return
        // Only members are searched, not feeds; the earlier speakers are collected under the lock
        // and changed outside it.
        val previous = synchronized(this) { clients.values.filter { it.isMainSpeaker } }
        previous.forEach { it.setMainSpeaker(false) }
        client.setMainSpeaker(true)
        // Each earlier speaker, then the new one, gets STATUS_MAIN_SPEAKER, with every flag
        // already updated.
        if (notify) {
            (previous + client).forEach { notifyStatus(it, AMSDKStatusEvent.STATUS_MAIN_SPEAKER) }
        }
    }

    fun onMcuComing(stream: AMRTCMediaStream) = addFeed(stream, true)

    fun onScreenShareStart(stream: AMRTCMediaStream) = addFeed(stream, false)

    fun onMcuUnSubscribe(stream: AMRTCMediaStream) = removeFeed(stream)

    fun onScreenShareStop(stream: AMRTCMediaStream) = removeFeed(stream)

    private fun addFeed(stream: AMRTCMediaStream, mcu: Boolean) {
        val feed = AMSDKMeetingClientImpl(manager.hashCode(), stream, false, mcu, !mcu)
        // A feed with the same stream id replaces the earlier one, and the earlier one gets no
        // EVENT_REMOVE.
        synchronized(this) { feeds[stream.streamId] = feed }
        listeners.forEach { it.onClientListChange(listOf(feed), AMSDKClientListEvent.EVENT_ADD) }
    }

    private fun removeFeed(stream: AMRTCMediaStream) {
        // Unknown stream ids are ignored; the feed's stream is cleared before the listeners hear
        // of the removal.
        val feed = synchronized(this) { feeds.remove(stream.streamId) } ?: return
        feed.setMediaStream(null)
        listeners.forEach { it.onClientListChange(listOf(feed), AMSDKClientListEvent.EVENT_REMOVE) }
    }

    fun onStartCallRinging(client: AMSDKInternalMeetingClient) {
        client.setIsRing(true)
        notifyStatus(client, AMSDKStatusEvent.STATUS_RINGING)
    }

    /**
     * The same event is sent as for ringing; only the flag set just before differs.
     */
    fun cancelRingingStatus(client: AMSDKInternalMeetingClient) {
        client.setIsRing(false)
        notifyStatus(client, AMSDKStatusEvent.STATUS_RINGING)
    }

    fun dispatchVideoEvent(uuid: String) {
        // Unknown uuids are ignored.
        getClient(uuid)?.let { notifyStatus(it, AMSDKStatusEvent.STATUS_VIDEO) }
    }

    /**
     * Clears without calling any listener or the online-count callback; unlike removeFeed, it does
     * not clear the clients' streams.
     */
    fun release() {
        listeners.clear()
        onlineUserChangeListener = null
        synchronized(this) {
            clients.clear()
            feeds.clear()
            pendingStreams.clear()
        }
    }

    private fun notifyStatus(client: AMSDKMeetingClient, event: AMSDKStatusEvent) {
        listeners.forEach { it.onClientStatusChange(client, event) }
    }

    private fun notifyOnlineCount() {
        onlineUserChangeListener?.onOnlineUserChanged(onlineClients.size)
    }

    companion object {
        private const val TAG = "AMSDKMemberManager"
    }
}

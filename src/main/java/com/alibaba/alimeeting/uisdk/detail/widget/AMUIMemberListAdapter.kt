/*
 * Shows a meeting's online participants in a RecyclerView as one flat list: an optional invite
 * toolbar row, then a titled meeting-room section, then a titled people section. Two linked lists
 * hold the room and user clients. setMembers replaces them wholesale, while handleStateChange and
 * handleListChange patch them by uuid from SDK events. After most changes the lists are re-sorted
 * and the whole adapter is refreshed with notifyDataSetChanged. Row positions are turned into view
 * types and list indexes by arithmetic over the section sizes, so getItemCount, getItemViewType
 * and the two real-position helpers must stay in step.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.detail.AMUIManagerHolder
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingConfigHelper
import com.alibaba.alimeeting.uisdk.utils.bindClientAvatar
import com.alibaba.alimeeting.uisdk.utils.getClientName
import com.alibaba.alimeeting.uisdk.widget.AMUIAvatarLayout
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent

import java.util.Collections
import java.util.LinkedList

/**
 * When needAddMemberTools is true, the invite row takes position 0 and every other row shifts down
 * by one.
 */
class AMUIMemberListAdapter(private val context: Context, private val needAddMemberTools: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callbacks supplied by the host screen. Item clicks pass the bound client, and the invite
     * callbacks pass the tapped view.
     */
    interface IAMUIMemberListClickListener {
        fun onListItemClicked(client: AMSDKMeetingClient?)
        fun onInviteRoomClicked(v: View)
        fun onInviteMemberClicked(v: View)
    }

    /**
     * Clients shown in the people section, kept sorted by onArrayListChange. setMembers fills it
     * with online clients only, while EVENT_ADD inserts TYPE_USER clients as they arrive.
     */
    private val userAttends: LinkedList<AMSDKMeetingClient> = LinkedList()
    /**
     * Meeting-room clients for the room section, filled and sorted the same way but without host
     * ordering.
     */
    private val roomAttends: LinkedList<AMSDKMeetingClient> = LinkedList()

    private var mLayoutInflater = LayoutInflater.from(context)

    /**
     * Null until setListClickListener is called. Every click path uses a safe call, so clicks
     * before then do nothing.
     */
    private var mClickListener: IAMUIMemberListClickListener? = null

    companion object {
        private const val TAG = "MemberListAdapter"
        /**
         * View type codes returned by getItemViewType and switched on when creating and binding.
         * Their only requirement is that they are distinct.
         */
        private const val TYPE_USER_BAR = 0
        private const val TYPE_ROOM_BAR = 1
        private const val TYPE_USER_ITEM = 2
        private const val TYPE_ROOM_ITEM = 3
        private const val TYPE_MEM_ADD_TOOL = 4
    }

    fun setListClickListener(clickListener: IAMUIMemberListClickListener?) {
        mClickListener = clickListener
    }

    /**
     * Sorting happens before the notify so that rows rebound during the refresh see the final
     * order.
     */
    fun setMembers(userItems: List<AMSDKMeetingClient>, roomItems: List<AMSDKMeetingClient>) {
        setMemberClients(userItems)
        setConfClients(roomItems)
        onArrayListChange()
        this.notifyDataSetChanged()
    }

    /**
     * Clearing first means repeated calls never duplicate entries. Clients whose isOnline is false
     * are dropped.
     */
    private fun setMemberClients(userItems: List<AMSDKMeetingClient>) {
        userAttends.clear()
        for (client in userItems) {
            if (client.isOnline) {
                userAttends.add(client)
            }
        }
    }

    /**
     * Same filtering as setMemberClients, applied to the room list.
     */
    private fun setConfClients(roomItems: List<AMSDKMeetingClient>) {
        roomAttends.clear()
        for (client in roomItems) {
            if (client.isOnline) {
                roomAttends.add(client)
            }
        }
    }

    /**
     * Both bar types share one layout and holder, and the bind step picks the title. Room and user
     * items share a layout but use different holder classes, and that difference matters because
     * each bind helper checks the holder class with `is`. An unknown type falls back to a user
     * item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_USER_BAR, TYPE_ROOM_BAR -> {
                val view: View = mLayoutInflater.inflate(R.layout.layout_meeting_member_list_conf_bar, parent, false)
                return AMUIBarViewHolder(view)
            }
            TYPE_USER_ITEM, TYPE_ROOM_ITEM -> {
                val view: View = mLayoutInflater.inflate(R.layout.layout_meeting_member_list_item, parent, false)
                return if (viewType == TYPE_ROOM_ITEM) AMUIRoomItemViewHolder(view) else AMUIUserItemViewHolder(view)
            }
            TYPE_MEM_ADD_TOOL -> {
                val view: View = mLayoutInflater.inflate(R.layout.layout_meeting_member_addop, parent, false)
                return AMUIAddToolViewHolder(view)
            }
        }
        val view: View = mLayoutInflater.inflate(R.layout.layout_meeting_member_list_item, parent, false)
        return AMUIUserItemViewHolder(view)
    }

    /**
     * The type is re-derived from the position. Each bind helper silently ignores a holder of the
     * wrong class.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_USER_BAR -> onBindUserBarViewHolder(holder, position)
            TYPE_ROOM_BAR -> onBindRoomBarViewHolder(holder, position)
            TYPE_USER_ITEM -> onBindPeopleItemViewHolder(holder, position)
            TYPE_ROOM_ITEM -> onBindRoomItemViewHolder(holder, position)
            TYPE_MEM_ADD_TOOL -> onBindAddToolViewHolder(holder, position)
        }
    }

    /**
     * Example with the tool row, 2 rooms and 3 users: position 0 is the tool row, 1 is the room
     * bar, 2–3 are room items, 4 is the user bar and 5–7 are user items.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0 && needAddMemberTools) {
            return TYPE_MEM_ADD_TOOL
        }
        var initialPosition = position
        if (needAddMemberTools) {
            initialPosition -= 1
        }
        // With rooms present, the room bar sits at 0, room items at 1..size and the user bar at
        // size+1. Anything after that is a user item.
        if (roomAttends.size > 0) {
            if (initialPosition == 0) {
                return TYPE_ROOM_BAR
            } else if (initialPosition <= roomAttends.size) {
                return TYPE_ROOM_ITEM
            } else if (initialPosition == roomAttends.size + 1) {
                return TYPE_USER_BAR
            }
        } else if (initialPosition == 0) {
            return TYPE_USER_BAR
        }
        return TYPE_USER_ITEM
    }

    /**
     * Listeners are reattached on every bind, so a recycled toolbar row always calls the current
     * mClickListener.
     */
    private fun onBindAddToolViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is AMUIAddToolViewHolder) {
            viewHolder.inviteConferenceBtn.setOnClickListener {
                mClickListener?.onInviteRoomClicked(it)
            }
            viewHolder.inviteMemberBtn.setOnClickListener {
                mClickListener?.onInviteMemberClicked(it)
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private fun onBindRoomBarViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is AMUIBarViewHolder) {
            // The title is the section label followed by the count in parentheses, for example
            // label(2) for two rooms.
            val description = String.format("%s(%d)", context.getString(R.string.meeting_member_list_conf), roomAttends.size)
            viewHolder.barTitleView.text = description
        }
    }

    @SuppressLint("DefaultLocale")
    private fun onBindUserBarViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is AMUIBarViewHolder) {
            val description = String.format("%s(%d)", context.getString(R.string.meeting_member_list_people), userAttends.size)
            viewHolder.barTitleView.text = description
        }
    }

    private fun onBindRoomItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is AMUIRoomItemViewHolder) {
            val itemRealPos = getRoomItemRealPosition(position)
            // Positions that do not map into the list leave the holder showing whatever it held
            // before.
            if (itemRealPos in 0 until roomAttends.size) {
                val client = roomAttends[itemRealPos]
                viewHolder.setUp(context, client, mClickListener)
            }
        }
    }

    private fun onBindPeopleItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is AMUIUserItemViewHolder) {
            val itemRealPos = getUserItemRealPosition(position)
            if (itemRealPos in 0 until userAttends.size) {
                val client = userAttends[itemRealPos]
                viewHolder.setUp(context, client, mClickListener)
            }
        }
    }

    /**
     * Removes the tool-row offset and then the room bar. With the tool row, position 3 becomes 2
     * and then index 1.
     */
    private fun getRoomItemRealPosition(position: Int): Int {
        var initialPosition = position
        if (needAddMemberTools) {
            initialPosition -= 1
        }
        return initialPosition - 1
    }

    /**
     * Example with the tool row and 2 rooms: position 5 becomes 4, then 1 after skipping the bar
     * and 2 rooms, then index 0 after skipping the people bar.
     */
    private fun getUserItemRealPosition(position: Int): Int {
        var initialPosition = position
        if (needAddMemberTools) {
            initialPosition -= 1
        }
        // 跳过会议室栏和会议室条目
        if (roomAttends.isNotEmpty()) {
            initialPosition -= roomAttends.size + 1
        }
        return initialPosition - 1
    }

    override fun getItemCount(): Int {
        // A section's bar is counted only when that section is non-empty. With 3 users, 2 rooms
        // and the tool row this gives 3+1+2+1+1 = 8.
        return userAttends.size + (if (userAttends.size == 0) 0 else 1) + roomAttends.size + (if (roomAttends.size == 0) 0 else 1) + if (needAddMemberTools) 1 else 0
    }

    /**
     * Replaces the stored object that has the same uuid with the incoming one. Unknown clients are
     * ignored, so status events never add rows by this path. It re-sorts because changed flags can
     * move the client.
     */
    private fun updateMember(client: AMSDKMeetingClient) {
        val index = getMemberIndex(client)
        if (index == -1) {
            return
        }

        if (client.clientType == AMSDKClientType.TYPE_MEETING_ROOM) {
            roomAttends[index] = client
        } else {
            userAttends[index] = client
        }
        onArrayListChange()
        this.notifyDataSetChanged()
    }

    /**
     * Searches roomAttends for meeting rooms and userAttends for any other type. It returns the
     * index of the first uuid match, compared with null-tolerant TextUtils.equals, or -1 if there
     * is none. The return inside forEach leaves getMemberIndex itself, because forEach is inline.
     */
    private fun getMemberIndex(client: AMSDKMeetingClient): Int {
        var idx = 0
        if (client.clientType == AMSDKClientType.TYPE_MEETING_ROOM) {
            roomAttends.forEach { attendee ->
                if (TextUtils.equals(client.uuid, attendee.uuid)) {
                    return idx
                }
                idx++
            }
        } else {
            userAttends.forEach { attendee ->
                if (TextUtils.equals(client.uuid, attendee.uuid)) {
                    return idx
                }
                idx++
            }
        }
        return -1
    }

    /**
     * Media and call status events only refresh rows that already exist. STATUS_ONLINE adds or
     * updates a client that is now online and removes one that is offline. All other events are
     * ignored.
     */
    fun handleStateChange(event: AMSDKStatusEvent, client: AMSDKMeetingClient) {
        when (event) {
            AMSDKStatusEvent.STATUS_AUDIO, AMSDKStatusEvent.STATUS_VIDEO, AMSDKStatusEvent.STATUS_TALKING, AMSDKStatusEvent.STATUS_STREAM_READY, AMSDKStatusEvent.STATUS_RINGING -> {
                updateMember(client)
            }

            AMSDKStatusEvent.STATUS_ONLINE -> {
                if (client.isOnline) {
                    updateOrAddClient(client)
                    // updateOrAddClient does not sort. updateMember then finds the client just
                    // stored, re-sorts and notifies.
                    updateMember(client)
                } else {
                    // The removal path does not re-sort; removing an element leaves the remaining
                    // order sorted.
                    removeClient(client)
                }
                this.notifyDataSetChanged()
            }

            else -> {}
        }
    }

    /**
     * EVENT_INIT changes nothing here. The lists change only through setMembers or through add and
     * remove events.
     */
    fun handleListChange(event: AMSDKClientListEvent, clients: List<AMSDKMeetingClient>) {
        if (event == AMSDKClientListEvent.EVENT_INIT) {
            return
        }
        if (event == AMSDKClientListEvent.EVENT_ADD) {
            memberAddEvent(clients)
            onArrayListChange()
            this.notifyDataSetChanged()
        } else if (event == AMSDKClientListEvent.EVENT_REMOVE) {
            memberRemoveEvent(clients)
            onArrayListChange()
            this.notifyDataSetChanged()
        }
    }

    /**
     * Host status affects user order and flags, so the lists are re-sorted and redrawn without
     * changing their contents.
     */
    fun onHostStatusChanged() {
        onArrayListChange()
        this.notifyDataSetChanged()
    }

    private fun memberAddEvent(clients: List<AMSDKMeetingClient>?) {
        clients?.forEach { client ->
            updateOrAddClient(client)
        }
    }

    /**
     * Upsert keyed by uuid. Clients that are neither meeting rooms nor users are neither added nor
     * replaced. isOnline is not checked here.
     */
    private fun updateOrAddClient(client: AMSDKMeetingClient?) {
        if (client == null) {
            return
        }
        val index = getMemberIndex(client)
        if (index == -1) {
            if (client.clientType == AMSDKClientType.TYPE_MEETING_ROOM) {
                roomAttends.add(client)
            } else if (client.clientType == AMSDKClientType.TYPE_USER) {
                userAttends.add(client)
            }
        } else {
            if (client.clientType == AMSDKClientType.TYPE_MEETING_ROOM) {
                roomAttends[index] = client
            } else if (client.clientType == AMSDKClientType.TYPE_USER) {
                userAttends[index] = client
            }
        }
    }

    private fun memberRemoveEvent(clients: List<AMSDKMeetingClient>?) {
        clients?.forEach { client ->
            removeClient(client)
        }
    }

    /**
     * Clients of any type other than meeting room are looked up in, and removed from, userAttends.
     * Unknown uuids are ignored.
     */
    private fun removeClient(client: AMSDKMeetingClient?) {
        if (client == null) {
            return
        }
        val index = getMemberIndex(client)
        if (index == -1) {
            return
        }
        if (client.clientType == AMSDKClientType.TYPE_MEETING_ROOM) {
            roomAttends.removeAt(index)
        } else {
            userAttends.removeAt(index)
        }
    }

    /**
     * Collections.sort is stable, so clients that compare equal keep their current relative order.
     */
    private fun onArrayListChange() {
        if (userAttends.isNotEmpty()) {
            Collections.sort(userAttends, ClientSortComparator(true))
        }

        if (roomAttends.isNotEmpty()) {
            Collections.sort(roomAttends, ClientSortComparator(false))
        }
    }

    /**
     * With checkMaster true (users), hosts come before non-hosts after the publisher. Rooms are
     * ordered by publisher and then name only. Names use case-sensitive String.compareTo, and a
     * null name counts as empty, so it sorts first.
     */
    private class ClientSortComparator(private val checkMaster: Boolean) : Comparator<AMSDKMeetingClient> {

        override fun compare(o1: AMSDKMeetingClient, o2: AMSDKMeetingClient): Int {
            // The local publisher ranks ahead of everyone regardless of host status or name.
            if (o1.isPublisher) {
                return -1
            } else if (o2.isPublisher) {
                return 1
            }

            val name1 = getClientName(o1) ?: ""
            val name2 = getClientName(o2) ?: ""

            if (checkMaster) {
                val host1 = o1.isHost
                val host2 = o2.isHost
                if (host1 == host2) {
                    return name1.compareTo(name2)
                } else {
                    return if (host1) -1 else 1
                }
            }

            return name1.compareTo(name2)
        }
    }

    /**
     * Stores the client and listener at bind time so that onClick reports the row's current
     * client. Subclasses decide whether itemView gets this holder as its click listener.
     */
    private open class AMUIItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        protected var avatar: AMUIAvatarLayout = itemView.findViewById(R.id.userAvatar)
        protected var name: TextView = itemView.findViewById(R.id.userName)
        protected var onlineState: TextView = itemView.findViewById(R.id.userDescription)
        protected var voiceIndicator: ImageView = itemView.findViewById(R.id.icAudioStatus)
        protected var userFlag: TextView = itemView.findViewById(R.id.userFlag)
        protected var actionEntry: ImageView = itemView.findViewById(R.id.actionEntry)

        protected var curClient: AMSDKMeetingClient? = null

        protected var curClickListener: IAMUIMemberListClickListener? = null

        /**
         * Subclass overrides call this first, so curClient is updated even when they return early
         * on a null client.
         */
        open fun setUp(context: Context, client: AMSDKMeetingClient?, listener: IAMUIMemberListClickListener?) {
            this.curClient = client
            this.curClickListener = listener
        }

        override fun onClick(v: View) {
            curClickListener?.onListItemClicked(curClient)
        }
    }

    private class AMUIBarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var barTitleView: TextView = itemView.findViewById(R.id.bar_title)
    }

    private class AMUIRoomItemViewHolder(itemView: View) : AMUIItemViewHolder(itemView) {
        override fun setUp(context: Context, client: AMSDKMeetingClient?, listener: IAMUIMemberListClickListener?) {
            super.setUp(context, client, listener)
            // Detaching the click listener prevents a recycled row from reporting a stale client.
            if (client == null) {
                itemView.setOnClickListener(null)
                return
            }
            val clientName = getClientName(client)
            bindClientAvatar(client, avatar)

            this.name.text = clientName
            this.onlineState.setTextColor(ContextCompat.getColor(context, R.color.meeting_member_list_status))
            if (client.isPublisher) {
                onlineState.setText(R.string.meeting_flag_self)
            } else {
                onlineState.text = ""
            }
            this.voiceIndicator.isSelected = client.isAudioOn
            voiceIndicator.visibility = if (client.isOnline) VISIBLE else INVISIBLE
            // With host mode enabled, visibility depends only on hasHostPermission. Otherwise, a
            // local publisher whose isMaster is true always gets the menu, and others get it
            // unless both hang-up and mute are host-only.
            if (AMUIMeetingConfigHelper.isHostEnabled()) {
                if (AMUIMeetingConfigHelper.hasHostPermission()) {
                    actionEntry.visibility = VISIBLE
                    itemView.setOnClickListener(this)
                } else {
                    actionEntry.visibility = GONE
                    itemView.setOnClickListener(null)
                }
            } else {
                val currentManager = AMUIManagerHolder.curManager
                // Defaults to false when there is no current manager or publisher. This check
                // reads isMaster, while the user row reads isHost.
                val isHost = currentManager?.publisherClient?.isMaster ?: false
                if (isHost) {
                    actionEntry.visibility = VISIBLE
                    itemView.setOnClickListener(this)
                } else {
                    // 如果会议限制只有主持人可以挂断和静音成员，就不显示菜单Menu按钮
                    if (AMUIMeetingConfigHelper.onlyHostCanHangUpClient() &&
                        AMUIMeetingConfigHelper.onlyHostCanMuteAudio()
                    ) {
                        actionEntry.visibility = GONE
                        itemView.setOnClickListener(null)
                    } else {
                        actionEntry.visibility = VISIBLE
                        itemView.setOnClickListener(this)
                    }
                }
            }
        }
    }

    private class AMUIUserItemViewHolder(itemView: View) : AMUIItemViewHolder(itemView) {
        override fun setUp(context: Context, client: AMSDKMeetingClient?, listener: IAMUIMemberListClickListener?) {
            super.setUp(context, client, listener)
            if (client == null) {
                itemView.setOnClickListener(null)
                return
            }
            // Only host clients show the flag label. Other rows hide it with GONE so the space
            // collapses.
            if (client.isHost) {
                this.userFlag.visibility = VISIBLE
                userFlag.setText(R.string.meeting_flag_host)
            } else {
                this.userFlag.visibility = GONE
            }
            val clientName = getClientName(client)
            bindClientAvatar(client, avatar)

            this.name.text = clientName
            if (client.isPublisher) {
                onlineState.setText(R.string.meeting_flag_self)
            } else {
                onlineState.text = ""
            }
            this.onlineState.setTextColor(ContextCompat.getColor(context, R.color.meeting_member_list_status))
            // User rows dim the status text to 40% opacity; room rows leave the alpha untouched.
            this.onlineState.alpha = 0.4f
            this.voiceIndicator.isSelected = client.isAudioOn
            voiceIndicator.visibility = if (client.isOnline) VISIBLE else INVISIBLE

            if (AMUIMeetingConfigHelper.isHostEnabled()) {
                if (AMUIMeetingConfigHelper.hasHostPermission()) {
                    actionEntry.visibility = VISIBLE
                    itemView.setOnClickListener(this)
                } else {
                    actionEntry.visibility = GONE
                    itemView.setOnClickListener(null)
                }
            } else { // 如果会议限制只有主持人可以挂断和静音成员，只有主持人本人显示菜单Menu按钮
                val currentManager = AMUIManagerHolder.curManager
                // Defaults to false when there is no current manager or publisher client.
                val isHost = currentManager?.publisherClient?.isHost ?: false
                if (AMUIMeetingConfigHelper.onlyHostCanHangUpClient() &&
                    AMUIMeetingConfigHelper.onlyHostCanMuteAudio()
                ) {
                    // When both actions are host-only, only the host's own row is clickable.
                    if (isHost && client.isPublisher) {
                        actionEntry.visibility = VISIBLE
                        itemView.setOnClickListener(this)
                    } else {
                        actionEntry.visibility = GONE
                        itemView.setOnClickListener(null)
                    }
                } else {
                    actionEntry.visibility = VISIBLE
                    itemView.setOnClickListener(this)
                }
            }
        }
    }

    /**
     * The invite buttons get their listeners in onBindAddToolViewHolder, not here.
     */
    protected class AMUIAddToolViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var inviteMemberBtn: View = itemView.findViewById(R.id.add_member)
        var inviteConferenceBtn: View = itemView.findViewById(R.id.add_conference)
    }

}

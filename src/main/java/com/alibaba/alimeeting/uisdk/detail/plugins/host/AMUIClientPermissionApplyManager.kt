/*
 * Keeps the permission requests sent by meeting clients, one set per client, and notifies a single
 * observer when they change. Requests come in through onReceivePermissionApply, and a client going
 * offline drops all of its requests. Two timestamps form an unread flag: cleanNewAppFlag clears it
 * and a later request raises it again.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.host

import com.alibaba.alimeeting.uisdk.event.AMUIEventBus
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.member.AMSDKMeetingClient

object AMUIClientPermissionApplyManager {

    private var permissionApplyObserver: IAMUIPermissionApplyObserver? = null
    private val permissionApplyList = AMUIPermissionApplyList()

    /**
     * Both times start equal, so hasNewPermissionApply is false until a request arrives.
     */
    private var lastCheckAppListTime = System.currentTimeMillis()
    private var newApplyReceiverTime = System.currentTimeMillis()

    init {
        AMUIEventBus.clientStatusEvent().observeForever { event ->
            if (event == null) {
                return@observeForever
            }
            // Runs on every offline event and notifies with null whether or not the client had any
            // requests.
            if (!event.client.isOnline) {
                permissionApplyList.removeClient(event.client)
                permissionApplyObserver?.onPermissionApplyListChanged(null)
            }
        }
    }

    fun initManager() {
        // Clearing the list and setting both times to the same value also resets the unread flag.
        permissionApplyList.release()
        lastCheckAppListTime = System.currentTimeMillis()
        newApplyReceiverTime = lastCheckAppListTime
    }

    fun setPermissionApplyObserver(observer: IAMUIPermissionApplyObserver?) {
        permissionApplyObserver = observer
    }

    fun getClientApplyItems(clientUuid: String): Array<AMSDKPermission>? {
        return permissionApplyList.getClientApplyItems(clientUuid)
    }

    fun onReceivePermissionApply(item: AMUIPermissionApplyItem) {
        // addItem returns true for every request, including a repeat of a permission already held,
        // so the observer hears of each one.
        if (permissionApplyList.addItem(item)) {
            newApplyReceiverTime = System.currentTimeMillis()
            permissionApplyObserver?.onPermissionApplyListChanged(item)
        }
    }

    fun hasNewPermissionApply(): Boolean {
        // Example: a check at 1000 and a request at 1200 give true. After cleanNewAppFlag at 1300
        // it is false until another request arrives. An empty list is never reported as new.
        return newApplyReceiverTime > lastCheckAppListTime && permissionApplyList.isNotEmpty()
    }

    fun cleanNewAppFlag() {
        lastCheckAppListTime = System.currentTimeMillis()
    }

    /**
     * Returns the live internal list, not a copy, so later adds and removals show through it.
     */
    fun getApplySets(): List<AMUIPermissionApplySet> {
        return permissionApplyList.applyItemList
    }

    private class AMUIPermissionApplyList {

        private val applyItemsMap = HashMap<String, AMUIPermissionApplySet>()
        val applyItemList = ArrayList<AMUIPermissionApplySet>()
        private val comparator = AMUIPermissionComparator()

        @Synchronized
        fun addItem(item: AMUIPermissionApplyItem): Boolean {
            val applySet = applyItemsMap[item.client.uuid]
            if (applySet == null) {
                val newApplySet = AMUIPermissionApplySet(item.client)
                newApplySet.addItem(item.arriveTime, item.permission)
                applyItemList.add(newApplySet)
                applyItemsMap[item.client.uuid] = newApplySet
                // Sorting happens only when a new client's set is inserted. Adding to an existing
                // set updates its latestArriveTime without sorting again.
                applyItemList.sortWith(comparator)
                return true
            } else {
                applySet.addItem(item.arriveTime, item.permission)
                return true
            }
        }

        fun getClientApplyItems(clientUuid: String): Array<AMSDKPermission>? {
            // Null when the client has no pending requests, otherwise a fresh array of its
            // permissions.
            val applySet = applyItemsMap[clientUuid] ?: return null
            return applySet.getPermissionList().toTypedArray()
        }

        @Synchronized
        fun removeItem(item: AMUIPermissionApplyItem): Boolean {
            val applySet = applyItemsMap[item.client.uuid] ?: return false
            applySet.remove(item.permission)
            if (applySet.isEmpty()) {
                applyItemsMap.remove(item.client.uuid)
                applyItemList.remove(applySet)
            }
            return true
        }

        fun isNotEmpty(): Boolean {
            return applyItemList.isNotEmpty()
        }

        /**
         * remove all of client's application items
         */
        fun removeClient(client: AMSDKMeetingClient): Boolean {
            val applySet = applyItemsMap[client.uuid] ?: return false
            applyItemsMap.remove(client.uuid)
            applyItemList.remove(applySet)
            return true
        }

        fun release() {
            applyItemsMap.clear()
            applyItemList.clear()
        }
    }
}

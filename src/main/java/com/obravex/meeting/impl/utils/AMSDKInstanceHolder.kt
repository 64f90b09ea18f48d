package com.obravex.meeting.impl.utils

import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the current meeting manager, the one that joined last, and every manager by its hash code
 * so that clients can reach the manager that created them.
 */
object AMSDKInstanceHolder {
    private val managers = ConcurrentHashMap<Int, WeakReference<AMSDKMeetingManagerImpl>>()

    var meetingManager: AMSDKMeetingManagerImpl? = null
        set(value) {
            field = value
            value?.let { managers[it.hashCode()] = WeakReference(it) }
        }

    var lastMeetingManager: AMSDKMeetingManagerImpl? = null

    fun getManager(hash: Int): AMSDKMeetingManagerImpl? {
        return managers[hash]?.get()
    }
}

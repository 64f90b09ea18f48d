/*
 * Gives the UI layer one typed channel per meeting event on top of LiveEventBus, with each
 * accessor mapping a fixed string key to its event class. Code that posts an event and code that
 * observes it reach the same channel by calling the same accessor. Accessing the object for the
 * first time also silences the library's logging.
 */
package com.alibaba.alimeeting.uisdk.event

import com.jeremyliao.liveeventbus.LiveEventBus
import com.jeremyliao.liveeventbus.core.Observable
import com.jeremyliao.liveeventbus.logger.Logger
import java.util.logging.Level

object AMUIEventBus {
    /**
     * Runs once, on first access of this object, so the silent logger is set before any channel is
     * fetched through it.
     */
    init {
        /**
         * 消除库打印的日志
         */
        LiveEventBus.config().setLogger(object : Logger {
            override fun log(level: Level?, msg: String?) {

            }

            // Both overloads are left empty, so messages that carry a throwable are discarded too.
            override fun log(level: Level?, msg: String?, th: Throwable?) {

            }
        })
    }

    /**
     * Each key is the event class's simple name, and a post under another key or type would not
     * reach these observers.
     */
    fun clientStatusEvent(): Observable<AMUIClientStateChangeEvent> =
        LiveEventBus.get("AMUIClientStateChangeEvent", AMUIClientStateChangeEvent::class.java)

    fun clientListChangeEvent(): Observable<AMUIClientListChangeEvent> =
        LiveEventBus.get("AMUIClientListChangeEvent", AMUIClientListChangeEvent::class.java)

    fun hostStatusChangedEvent(): Observable<AMUIHostStatusChangedEvent> =
        LiveEventBus.get("AMUIHostStatusChangedEvent", AMUIHostStatusChangedEvent::class.java)

    fun leaveMeetingEvent(): Observable<AMUILeaveConferenceEvent> =
        LiveEventBus.get("AMUILeaveConferenceEvent", AMUILeaveConferenceEvent::class.java)

    fun meetingLockStatusEvent(): Observable<AMUIMeetingLockStatusEvent> =
        LiveEventBus.get("AMUIMeetingLockStatusEvent", AMUIMeetingLockStatusEvent::class.java)

    fun meetingPermissionChangeEvent(): Observable<AMUIMeetingPermissionChangeEvent> =
        LiveEventBus.get("AMUIMeetingPermissionChangeEvent", AMUIMeetingPermissionChangeEvent::class.java)

    fun permissionApplyEvent(): Observable<AMUIPermissionApplyEvent> =
        LiveEventBus.get("AMUIPermissionApplyEvent", AMUIPermissionApplyEvent::class.java)

    fun quitMeetingEvent(): Observable<AMUIQuitMeetingEvent> =
        LiveEventBus.get("AMUIQuitMeetingEvent", AMUIQuitMeetingEvent::class.java)

    fun meetingFinishEvent(): Observable<AMUIMeetingFinishEvent> =
        LiveEventBus.get("AMUIMeetingFinishEvent", AMUIMeetingFinishEvent::class.java)

    fun unMuteRequestEvent(): Observable<AMUIUnMuteRequestEvent> =
        LiveEventBus.get("AMUIUnMuteRequestEvent", AMUIUnMuteRequestEvent::class.java)
}

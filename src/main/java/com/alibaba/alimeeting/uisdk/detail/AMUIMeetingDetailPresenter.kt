/*
 * Joins one meeting through the SDK and turns its meeting and host callbacks into calls on the
 * page view and posts on AMUIEventBus. createOrUpdatePresenter stores the presenter in
 * AMUIManagerHolder.curDetailPresenter. joinMeeting builds the SDK config from mJoinConfig, stores
 * the manager in AMUIManagerHolder.curManager, and registers this object as host callback and as
 * appStateListener. meetingPermissionCheck has to run before joinMeeting, because the camera only
 * opens by default once the check has set cameraGranted. onMeetingJoined starts the one-second
 * timer and the alive service; release stops both, and it runs from onDestroy only while no
 * floating window shows, or from onMeetingEnded.
 */
package com.alibaba.alimeeting.uisdk.detail

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.SystemClock
import androidx.fragment.app.FragmentActivity
import com.alibaba.alimeeting.uisdk.AMUIMeetingJoinConfig
import com.alibaba.alimeeting.uisdk.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIFloatingWindowManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIClientPermissionApplyManager
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIPermissionApplyItem
import com.alibaba.alimeeting.uisdk.detail.service.AMUIMeetingAliveService
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIMeetingConfigHelper
import com.alibaba.alimeeting.uisdk.event.AMUIClientListChangeEvent
import com.alibaba.alimeeting.uisdk.event.AMUIClientStateChangeEvent
import com.alibaba.alimeeting.uisdk.event.AMUIEventBus
import com.alibaba.alimeeting.uisdk.event.AMUIHostStatusChangedEvent
import com.alibaba.alimeeting.uisdk.event.AMUILeaveConferenceEvent
import com.alibaba.alimeeting.uisdk.event.AMUIMeetingFinishEvent
import com.alibaba.alimeeting.uisdk.event.AMUIMeetingLockStatusEvent
import com.alibaba.alimeeting.uisdk.event.AMUIMeetingPermissionChangeEvent
import com.alibaba.alimeeting.uisdk.event.AMUIPermissionApplyEvent
import com.alibaba.alimeeting.uisdk.event.AMUIUnMuteRequestEvent
import com.alibaba.alimeeting.uisdk.utils.AMUIMeetingLoggerPrinterImpl
import com.alibaba.alimeeting.uisdk.utils.AMUISDKAppStateMonitor
import com.alibaba.alimeeting.uisdk.utils.AMUISchedulerUtils
import com.alibaba.alimeeting.uisdk.utils.getClientName
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMeetingConfig
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.device.AMSDKDeviceManager
import com.obravex.meeting.api.device.AMSDKMediaDeviceChangeCallback
import com.obravex.meeting.api.host.AMSDKHostCallBack
import com.obravex.meeting.api.host.AMSDKMeetingPermission
import com.obravex.meeting.api.host.AMSDKMeetingPermissionCallBack
import com.obravex.meeting.api.host.AMSDKPermission
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.permission.PermissionUtil

/**
 * Presenter of the meeting page. It outlives the page while the floating window shows, turns the
 * SDK callbacks into view calls and event-bus posts, and keeps the timer, the app-state listener
 * and the ongoing notification for the meeting it joined.
 */
internal class AMUIMeetingDetailPresenter private constructor(private var mJoinConfig: AMUIMeetingJoinConfig) :
    AMUIBaseMeetingPresenter<IAMUIMeetingDetailView>(), AMUIIMeetingView, AMSDKHostCallBack {

    companion object {
        /**
         * A joined presenter of the same meeting is reused (back from the floating window or the
         * notification); otherwise a new one is made. Either way it becomes the current one.
         */
        @JvmStatic
        fun createOrUpdatePresenter(config: AMUIMeetingJoinConfig): AMUIMeetingDetailPresenter {
            val cur = AMUIManagerHolder.curDetailPresenter
            // Reuse needs both a joined meeting and an equal meeting uuid; any other case gets a
            // fresh presenter.
            val presenter = if (cur != null && cur.isMeetingJoined()
                && cur.meetingUuid == config.meetingDetailConfig?.meetingUUID) {
                // Only the config is swapped, so the running SDK manager, the timer start and the
                // permission flags are kept.
                cur.apply { mJoinConfig = config }
            } else {
                AMUIMeetingDetailPresenter(config)
            }
            // The previous presenter, if it was a different one, is replaced here without being
            // released by this method.
            AMUIManagerHolder.curDetailPresenter = presenter
            return presenter
        }
    }

    /**
     * Handed to the view on each return to the foreground, so the page can restore the data-saver
     * state.
     */
    var saveFlowModeOpen = false
        private set

    /**
     * Set only by meetingPermissionCheck; it stays false until that runs, and then joinMeeting
     * will not open the camera by default.
     */
    private var cameraGranted = false
    /**
     * Starts true. The meeting-wide permission stores the negation of permission.chat, while
     * onClientPermissionChanged stores the granted flag directly; whichever arrives last wins.
     */
    private var chatPermission = true
    /**
     * Snapshot taken when the app goes to the background and handed back when it returns to the
     * foreground.
     */
    private var videoOnBeforeBK = false
    /**
     * Zero means not yet joined. It is kept across a reused presenter, so the shown time keeps
     * counting from the first join.
     */
    private var joinedTimestamp = 0L
    private var meetingTimer: AMUISchedulerUtils.Task? = null
    /**
     * Makes sure a stop intent is sent only after a start, and at most once for each start.
     */
    private var aliveServiceStarted = false
    /**
     * Null until joinMeeting runs, so the alive service does not start before then and getString
     * falls back to AliMeetingUIManager.appContext.
     */
    private var appContext: Context? = null
    /**
     * Built lazily by getMediaDeviceChangeCallBack and removed from the device manager in release.
     */
    private var deviceChangeCallBack: AMSDKMediaDeviceChangeCallback? = null

    /**
     * False when there is no publisher client yet.
     */
    val isHost: Boolean
        get() = getPublisherClient()?.isHost == true

    val meetingUuid: String?
        get() = mJoinConfig.meetingDetailConfig?.meetingUUID

    /**
     * Null when there is no manager or when the attribute is not a String.
     */
    @Suppress("DEPRECATION")
    val pstnJoinPhoneNum: String?
        get() = meetingManager?.getAttribute("pstnPhoneNum") as? String

    val meetingDetail
        get() = mJoinConfig.meetingDetail

    /**
     * Registered in joinMeeting and unregistered in release.
     */
    private val appStateListener = object : AMUISDKAppStateMonitor.AMUIAbsAppStateListener() {
        override fun onActivityStart(activity: Activity?, isForeground: Boolean) {
            // Only a joined meeting restores state when the app returns to the foreground.
            if (isForeground && isMeetingJoined()) {
                getView()?.onBackgroundToForeground(saveFlowModeOpen, videoOnBeforeBK)
            }
        }

        override fun onActivityStop(activity: Activity?, isBackground: Boolean) {
            if (isBackground) {
                // A missing publisher counts as video off.
                videoOnBeforeBK = getPublisherClient()?.isVideoOn == true
            }
        }
    }

    fun getJoinConfig(): AMUIMeetingJoinConfig = mJoinConfig

    override fun getMeetingView(): AMUIIMeetingView? = this

    /**
     * Made once and cached, so every caller, and release, gets the same instance.
     */
    override fun getMediaDeviceChangeCallBack(): AMSDKMediaDeviceChangeCallback {
        return deviceChangeCallBack ?: object : MediaDeviceChangeCallbackTemplate(appContext) {
            override fun onAudioOutputChanged(audioDeviceType: AMUIAudioDeviceType, firstTime: Boolean) {
                getView()?.onAudioOutputChanged(audioDeviceType, firstTime)
            }
        }.also { deviceChangeCallBack = it }
    }

    /**
     * Asks for the microphone, and the camera too when video is on; the page gets the answer.
     */
    fun meetingPermissionCheck(enableVideo: Boolean) {
        // Returns silently when the view is not a FragmentActivity, and cameraGranted keeps its
        // old value.
        val activity = getView() as? FragmentActivity ?: return
        val permissions = if (enableVideo) {
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        } else {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        }
        PermissionUtil.checkAndRequestPermissions(activity, permissions) { granted, denied ->
            cameraGranted = granted.any { it.permissionName == Manifest.permission.CAMERA }
            getView()?.onPermissionCheckResult(granted, denied)
        }
    }

    fun joinMeeting(context: Context) {
        // Back to a meeting that is still joined: the page gets the joined state and the members
        // again.
        if (isMeetingJoined()) {
            // The !! throws if a joined state is ever reported without a manager.
            val manager = meetingManager!!
            getView()?.onMeetingJoined()
            // The offline count is all members minus online ones; for example, 5 members with 3
            // online gives 2.
            getView()?.onClientListChange(
                manager.allClients, AMSDKClientListEvent.EVENT_INIT,
                getOnlineMemberCount(), getAllMemberCount() - getOnlineMemberCount()
            )
            // The timer resumes from joinedTimestamp instead of restarting at zero.
            startMeetingTimer()
            return
        }
        // Without a detail config nothing is started and no listener is registered.
        val detailConfig = mJoinConfig.meetingDetailConfig ?: return
        // The application context stays usable for the service and the strings after the page is
        // gone.
        val ctx = context.applicationContext
        appContext = ctx
        val builder = AMSDKMeetingConfig.Builder(ctx, detailConfig.meetingUUID)
            .setUserId(mJoinConfig.userId)
            .setUserName(mJoinConfig.userName)
            .setMemberUuid(detailConfig.memberUUID)
            .setAppId(detailConfig.meetingAppId)
            .setMeetingToken(detailConfig.meetingToken)
            .setMeetingDomain(detailConfig.meetingDomain)
            .setMeetingCode(mJoinConfig.meetingCode)
            .setOpenSpeakerDefault(mJoinConfig.openSpeakerDefault)
            .setOpenCameraDefault(mJoinConfig.openCameraDefault && mJoinConfig.enableVideo && cameraGranted)
            .setDefaultMuteAudio(mJoinConfig.muteAudioDefault)
            .setSupportVideo(mJoinConfig.enableVideo)
            .setSecurityTransport(mJoinConfig.securityTransport)
            .setEglBase(getEglBase())
            .setLoggerPrinter(AMUIMeetingLoggerPrinterImpl())
        // The manager comes from startMeeting in the base presenter; the holder keeps it for code
        // outside the page.
        val manager = startMeeting(ctx, builder)
        AMUIManagerHolder.curManager = manager
        // Host events (host, lock, permissions) reach this object only after this registration.
        manager.hostManager.setHostCallBack(this)
        AMUISDKAppStateMonitor.getInstance().registerMonitor(appStateListener)
    }

    fun hangup() {
        // Same as leaveMeeting.
        leaveMeeting()
    }

    fun leaveMeeting() {
        // Both the callback and the leave event fire even when there is no manager.
        meetingManager?.leaveMeeting()
        mJoinConfig.meetingCallBack?.onUserLeaveMeeting()
        AMUIEventBus.leaveMeetingEvent().post(AMUILeaveConferenceEvent())
    }

    fun finishMeeting() {
        // Differs from leaveMeeting only in asking the SDK to finish the meeting instead of
        // leaving it.
        meetingManager?.finishMeeting()
        mJoinConfig.meetingCallBack?.onUserFinishMeeting()
        AMUIEventBus.leaveMeetingEvent().post(AMUILeaveConferenceEvent())
    }

    fun enableAudio(enable: Boolean) {
        // enable true unmutes the microphone; false mutes it.
        muteAudio(!enable)
    }

    fun isPublisherMicrophoneOn(): Boolean = isMicrophoneOn()

    /**
     * Data saver: the video of every online remote member (screen shares excepted) is turned off.
     */
    fun openSaveFlowMode() {
        saveFlowModeOpen = true
        enableRemoteVideo(false)
    }

    fun closeSaveFlowMode() {
        saveFlowModeOpen = false
        enableRemoteVideo(true)
    }

    private fun enableRemoteVideo(enable: Boolean) {
        // Acts on the members online at this moment only; later joiners are not changed by this
        // call.
        meetingManager?.onlineClients?.forEach {
            if (!it.isPublisher && it.clientType != AMSDKClientType.TYPE_SCREEN_SHARE) {
                it.enableVideo(enable, null)
            }
        }
    }

    /**
     * Needs video enabled in the join config and the manager reporting the beautifier as
     * available.
     */
    fun isBeautifyEnable(): Boolean = mJoinConfig.enableVideo && meetingManager?.isBeautifierAvailable == true

    fun isBeautifyOpen(): Boolean = meetingManager?.isBeautifierOpened == true

    fun openBeautifier(open: Boolean) {
        meetingManager?.openBeautifier(open)
    }

    fun hasMeetingChatPermission(): Boolean = chatPermission

    override fun onDestroy() {
        super.onDestroy()
        // The floating window keeps the meeting going without the page.
        if (!AMUIFloatingWindowManager.isShowing()) {
            release()
        }
    }

    /**
     * Each step can run again without harm: the timer is already null, and aliveServiceStarted
     * blocks a second stop intent.
     */
    private fun release() {
        stopMeetingTimer()
        AMUISDKAppStateMonitor.getInstance().unregisterMonitor(appStateListener)
        deviceChangeCallBack?.let { AMSDKDeviceManager.getManager(appContext).removeMediaDeviceChangeCallBack(it) }
        if (aliveServiceStarted) {
            aliveServiceStarted = false
            appContext?.let { it.startService(AMUIMeetingAliveService.stopIntent(it)) }
        }
    }

    /**
     * The page shows whole seconds since joining.
     */
    private fun startMeetingTimer() {
        // Cancelling first keeps a single self-rescheduling chain running.
        stopMeetingTimer()
        // Runs once right away, then reschedules itself every 1000 ms on the main thread. For
        // example, joined at 10000 ms and now at 75500 ms shows 65 seconds.
        object : Runnable {
            override fun run() {
                getView()?.updateMeetingTime((SystemClock.elapsedRealtime() - joinedTimestamp) / 1000)
                meetingTimer = AMUISchedulerUtils.scheduleMain(this, 1000)
            }
        }.run()
    }

    private fun stopMeetingTimer() {
        meetingTimer?.cancel()
        meetingTimer = null
    }

    /**
     * A meeting that ended without the page (floating window) is cleaned up here.
     */
    private fun onMeetingEnded() {
        // Always releases; the floating window is hidden and curManager cleared only when the
        // window is up.
        release()
        if (AMUIFloatingWindowManager.isShowing()) {
            AMUIFloatingWindowManager.hideFloating()
            AMUIManagerHolder.curManager = null
        }
    }

    /**
     * Returns null when neither context is set.
     */
    private fun getString(resId: Int): String? = (appContext ?: AliMeetingUIManager.appContext)?.getString(resId)

    // AMUIIMeetingView: SDK meeting callbacks

    override fun onMeetingJoined() {
        // Only the first join sets the time, so a reused presenter keeps the original start.
        if (joinedTimestamp == 0L) {
            joinedTimestamp = SystemClock.elapsedRealtime()
        }
        startMeetingTimer()
        // The service starts only after joinMeeting has set appContext.
        appContext?.let {
            it.startService(AMUIMeetingAliveService.startIntent(it, meetingDetail?.subject ?: mJoinConfig.meetingCode))
            aliveServiceStarted = true
        }
        // The default beauty setting is applied only when beauty is available.
        if (isBeautifyEnable()) {
            openBeautifier(mJoinConfig.openBeautifyDefault)
        }
        getView()?.onMeetingJoined()
        // A failed query is ignored, so chatPermission and the view keep their current state.
        meetingManager?.hostManager?.getMeetingPermission(object : AMSDKMeetingPermissionCallBack {
            override fun onSuccess(permission: AMSDKMeetingPermission) {
                chatPermission = !permission.chat
                // The view hears about host denials only when host features are on and this user
                // has no host permission.
                if (AMUIMeetingConfigHelper.isHostEnabled() && !AMUIMeetingConfigHelper.hasHostPermission()) {
                    getView()?.onPropertyDeniedByHost(
                        permission.unMuteAudio,
                        permission.unMuteVideo && mJoinConfig.enableVideo
                    )
                }
            }

            override fun onFailed(code: String, errMsg: String?) {
            }
        })
    }

    override fun onMeetingFinish(code: AMSDKFinishCode, reason: String?) {
        // Own hangup and normal quit count as user actions and carry no notice text.
        val userAction = code == AMSDKFinishCode.HANGUP_BY_SELF || code == AMSDKFinishCode.NORMAL_QUIT
        val notice = when (code) {
            AMSDKFinishCode.HANGUP_BY_SELF, AMSDKFinishCode.NORMAL_QUIT -> null
            // A server hangup or a cancelled meeting shows the ended tip; removal shows its own
            // tip; any other code shows the no-network text.
            AMSDKFinishCode.HANGUP_BY_SERVER, AMSDKFinishCode.MEETING_CANCELLED -> getString(R.string.meeting_finish_tips_ended)
            AMSDKFinishCode.REMOVED_FROM_MEETING -> getString(R.string.meeting_finish_tips_removed)
            else -> getString(R.string.meeting_error_no_network)
        }
        // Posts an empty uuid when the config has none.
        AMUIEventBus.meetingFinishEvent().post(AMUIMeetingFinishEvent(meetingUuid ?: ""))
        // Cleanup comes before the view hears of the end, so the timer and the service stop first.
        onMeetingEnded()
        getView()?.onMeetingFinish(notice, userAction)
    }

    override fun onError(code: AMSDKErrorCode, reason: String?) {
        // MEDIA_ROOM_FULL falls to the system message but is flagged separately to the view.
        val msg = when (code) {
            AMSDKErrorCode.MEDIA_ROOM_LOCKED -> getString(R.string.meeting_error_tips_room_locked)
            AMSDKErrorCode.MEDIA_ROOM_NOT_EXIST -> getString(R.string.meeting_error_tips_room_not_exist)
            else -> getString(R.string.meeting_error_system)
        }
        // Every error ends the meeting locally, exactly as a finish does.
        onMeetingEnded()
        getView()?.onError(msg, code == AMSDKErrorCode.MEDIA_ROOM_FULL)
    }

    override fun onClientListChange(
        list: List<AMSDKMeetingClient>,
        event: AMSDKClientListEvent,
        onlineCount: Int,
        offlineCount: Int
    ) {
        getView()?.onClientListChange(list, event, onlineCount, offlineCount)
        // The view and the bus receive the same list and event.
        AMUIEventBus.clientListChangeEvent().post(AMUIClientListChangeEvent(event, list))
    }

    override fun onClientStatusChange(
        client: AMSDKMeetingClient,
        event: AMSDKStatusEvent,
        onlineCount: Int,
        offlineCount: Int
    ) {
        // Online events also go to the view with the counts, before the general status call.
        if (event == AMSDKStatusEvent.STATUS_ONLINE) {
            getView()?.onClientOnlineStatusChange(client, event, onlineCount, offlineCount)
        }
        getView()?.onClientStatusChange(client, event)
        AMUIEventBus.clientStatusEvent().post(AMUIClientStateChangeEvent(client, event))
        // The floating window gets every status change and ignores it when not showing.
        AMUIFloatingWindowManager.onClientStatusChanged(client, event, onlineCount, getEglBase())
    }

    override fun onStreamStatusChange(client: AMSDKMeetingClient, streamActive: Boolean) {
        getView()?.onStreamStatusChange(client, streamActive)
    }

    override fun onMeetingStatusChange(status: AMSDKMeetingStatus) {
        getView()?.onMeetingStatusChanged(status)
    }

    override fun onChatMessage(msg: AMSDKChatMessage, client: AMSDKMeetingClient?) {
        // Messages without a sending client are dropped.
        if (client != null) {
            getView()?.onChatMessage(msg, client)
        }
    }

    override fun onReceiveAudioMuteRequest(requester: AMSDKMeetingClient, mute: Boolean) {
        // Only unmute requests are posted, with an empty name when none resolves; mute requests
        // are ignored here.
        if (!mute) {
            AMUIEventBus.unMuteRequestEvent().post(AMUIUnMuteRequestEvent(getClientName(requester) ?: ""))
        }
    }

    override fun onWhistlingNoiseStatusChange() {
        getView()?.onWhistlingNoiseStatusChange()
    }

    override fun finishView() {
        getView()?.finishView()
    }

    // AMSDKHostCallBack

    override fun onHostJoined(client: AMSDKMeetingClient) {
        getView()?.onHostJoined(client)
        // Host join and host change post the same bus event, though the view gets different calls.
        AMUIEventBus.hostStatusChangedEvent().post(AMUIHostStatusChangedEvent(client))
    }

    override fun onHostChanged(client: AMSDKMeetingClient) {
        getView()?.onHostPermissionChanged(client)
        AMUIEventBus.hostStatusChangedEvent().post(AMUIHostStatusChangedEvent(client))
    }

    override fun onMeetingLockStatusChanged(lockStatus: Boolean) {
        getView()?.onMeetingLockStatusChanged(lockStatus)
        AMUIEventBus.meetingLockStatusEvent().post(AMUIMeetingLockStatusEvent(lockStatus))
    }

    override fun onMeetingPermissionChanged(permission: AMSDKMeetingPermission) {
        // Overwrites any value from onClientPermissionChanged.
        chatPermission = !permission.chat
        AMUIEventBus.meetingPermissionChangeEvent().post(AMUIMeetingPermissionChangeEvent(permission))
    }

    override fun onPermissionRequested(client: AMSDKMeetingClient, permission: AMSDKPermission, timeStamp: Long) {
        val item = AMUIPermissionApplyItem(client, permission, timeStamp)
        // The application is recorded in the apply manager before the event is posted.
        AMUIClientPermissionApplyManager.onReceivePermissionApply(item)
        AMUIEventBus.permissionApplyEvent().post(AMUIPermissionApplyEvent(item))
    }

    override fun onClientPermissionChanged(client: AMSDKMeetingClient, permission: AMSDKPermission, granted: Boolean) {
        // Only Chat updates the local flag; every permission change is still passed to the view.
        if (permission == AMSDKPermission.Chat) {
            chatPermission = granted
        }
        getView()?.onClientPermissionChanged(permission, granted)
    }
}

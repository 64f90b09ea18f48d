package com.obravex.meeting.api

import com.obravex.meeting.api.host.AMSDKHostManager
import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * The meeting manager.
 * <p>
 * Through the manager to control the progress of the meeting. They also provide an interface for judging the status of the meeting and
 * for other operations. The status of the meeting is reported through the {@link AMSDKMeetingCallBack}. For membership status,
 * it is feedback through the interface provided by {@link AMSDKClientStatusChangeListener}.
 */
abstract class AMSDKMeetingManager {

    companion object {
        @JvmStatic
        fun create(): AMSDKMeetingManager {
            // The implementation is loaded by name through reflection. This throws
            // ClassNotFoundException if that class is absent at runtime, and NoSuchMethodException
            // if it lacks a public no-arg constructor. Every call builds a new instance rather
            // than returning a shared one.
            val clazz = Class.forName("com.obravex.meeting.impl.AMSDKMeetingManagerImpl")
            val constructor = clazz.getConstructor()
            return constructor.newInstance() as AMSDKMeetingManager
        }
    }


    // sdk

    abstract fun getSDKVersion(): String

    /**
     * Get current meeting status.
     */
    abstract val status: AMSDKMeetingStatus

    /**
     * Get the host manager instance.
     */
    abstract val hostManager: AMSDKHostManager

    /**
     * Indicates whether or not the meeting runs in MCU mode.
     */
    abstract val isMCU: Boolean


    // meeting
    @Deprecated("deprecated")
    abstract fun getAttribute(key: String): Any?

    /**
     * Join the meeting.
     */
    abstract fun joinMeeting(configs: Map<String, Any?>, callback: AMSDKMeetingCallBack)

    /**
     * Finish the meeting.
     */
    abstract fun finishMeeting()

    abstract fun leaveMeeting()

    /**
     * Stats are delivered through the callback, not returned from this call.
     */
    abstract fun getMediaStats(callback: AMSDKMediaStatusCallBack)

    /**
     * Enable hd video instead of standard video.
     *
     * @param client Operation client.
     * @param enable Enable hd video or not.
     */
    abstract fun enableHDVideo(client: AMSDKMeetingClient, enable: Boolean)

    // client
    /**
     * Return online meeting members.
     */
    abstract val onlineClients: List<AMSDKMeetingClient>

    /**
     * Return all meeting members.
     */
    abstract val allClients: List<AMSDKMeetingClient>

    /**
     * Return the creator client.
     */
    abstract val creatorClient: AMSDKMeetingClient?

    /**
     * Return the publisher client.
     */
    abstract val publisherClient: AMSDKMeetingClient?

    /**
     * Get client through uuid.
     */
    abstract fun getClient(uuid: String?): AMSDKMeetingClient?

    /**
     * Used to send in-meeting message.
     *
     * @param callback Here will return invoke status, onFailed will return a error code.
     */
    abstract fun sendChatMessage(msg: AMSDKChatMessage, callback: AMSDKActionCallBack?)

    /**
     * Not supported currently, do not use.
     */
    @Deprecated("not support currently")
    abstract fun startShareScreen()

    /**
     * Not supported currently, do not use.
     */
    @Deprecated("not support currently")
    abstract fun stopShareScreen()


    // beauty
    /**
     * Check to see if the beautifier of cameras is available
     *
     * @return Return true if the beauty is available, otherwise return false.
     */
    abstract val isBeautifierAvailable: Boolean

    /**
     * Check to see if the beautifier of cameras is opened
     *
     * @return Return true if the beauty is opened, otherwise return false.
     */
    abstract val isBeautifierOpened: Boolean

    /**
     * Open the beautifier manually.
     *
     * @param open Whether open or close the beautifier.
     */
    abstract fun openBeautifier(open: Boolean)

    /**
     * Check the meeting is locked or not.
     */
    abstract val isMeetingLocked: Boolean

    /**
     * Host is enabled or not.
     */
    abstract val isHostEnabled: Boolean
}

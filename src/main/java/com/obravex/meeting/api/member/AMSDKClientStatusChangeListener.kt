package com.obravex.meeting.api.member

/**
 * Notifies changes of the client list and of each client's status.
 */
interface AMSDKClientStatusChangeListener {

    fun onClientListChange(clients: List<AMSDKMeetingClient>, event: AMSDKClientListEvent)

    fun onClientStatusChange(client: AMSDKMeetingClient, statusEvent: AMSDKStatusEvent)
}

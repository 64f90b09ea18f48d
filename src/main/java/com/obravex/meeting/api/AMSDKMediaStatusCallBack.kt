package com.obravex.meeting.api

/**
 * Receives the media stats of AMSDKMeetingManager.getMediaStats; null when they could not be read.
 */
interface AMSDKMediaStatusCallBack {
    fun onMediaStatus(status: Map<String, Any?>?)
}

/*
 * Shared part of the WebSocket and HTTP join configurations.
 */
package com.obravex.meeting.impl.initialize

interface IAMSDKBaseMeetingConfig {
    val commonConfig: AMSDKCommonMeetingConfig
}

package com.obravex.meeting.impl.initialize

import com.obravex.meeting.api.network.AMSDKNetworkCallClient

/**
 * A join through the caller's AMSDKNetworkCallClient: the meeting api goes through networkClient,
 * member state through the status channel opened with memberConfig's member uuid, token and domain.
 */
interface IAMSDKHTTPMeetingConfig : IAMSDKBaseMeetingConfig {
    val networkClient: AMSDKNetworkCallClient
    val memberConfig: IAMSDKWSMeetingConfig
}

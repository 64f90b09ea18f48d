package com.obravex.meeting.impl.initialize

/**
 * A join through the caller's AMSDKNetworkCallClient.
 */
interface IAMSDKHTTPMeetingConfig : IAMSDKBaseMeetingConfig

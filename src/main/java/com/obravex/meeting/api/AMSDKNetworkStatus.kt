package com.obravex.meeting.api

/**
 * The network status of a client.
 */
enum class AMSDKNetworkStatus {
    NORMAL,
    WEAK,
    DISCONNECT
}

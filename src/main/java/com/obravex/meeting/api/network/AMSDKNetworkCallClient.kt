package com.obravex.meeting.api.network

/**
 * The network client the host app hands in; the sdk makes its meeting api calls through it.
 */
interface AMSDKNetworkCallClient {

    fun <T> networkCall(apiName: String, params: Map<String, String?>?, callBack: AMSDKResultCallBack<T>?)
}

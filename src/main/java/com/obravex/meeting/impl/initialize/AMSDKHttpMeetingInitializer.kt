package com.obravex.meeting.impl.initialize

/**
 * The join through the caller's AMSDKNetworkCallClient. Not available yet: it fails with 1120.
 */
class AMSDKHttpMeetingInitializer : AMSDKMeetingInitializer() {
    override fun startInit(config: IAMSDKBaseMeetingConfig, callback: InitializeCallBack) {
        callback.onFailed("1120", "nonsupport init method")
    }

    override fun cancel() {
    }
}

/*
 * Task that turns video back on when the current publisher still reports video as on.
 */
package com.alibaba.alimeeting.uisdk.detail

/**
 * 回到前台时，如果本地视频处于开启状态则重新开启视频
 */
object VideoResumeRunnable : Runnable {

    override fun run() {
        val publishClient = AMUIManagerHolder.curManager?.publisherClient
        // Does nothing when there is no manager or no publisher client.
        if (publishClient != null && publishClient.isVideoOn) {
            publishClient.enableVideo(true, null)
        }
    }
}

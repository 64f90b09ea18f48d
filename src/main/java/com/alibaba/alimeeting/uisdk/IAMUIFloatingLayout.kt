/*
 * Contract for a custom floating-window layout returned from
 * IAMUIMeetingUIController.createFloatingView: it is set up with a show config, fed the shown
 * client, speaker changes and status events with online counts, exposes its root view, and can be
 * released.
 */
package com.alibaba.alimeeting.uisdk

import android.view.View

import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.api.render.AMSDKEglBase

/**
 * 如果需要自定义浮窗布局内容需要自己实现该接口完成相关操作
 */
interface IAMUIFloatingLayout {
    fun initLayout(floatingSize: AMUIFloatingShowConfig)

    fun showClient(client: AMSDKMeetingClient, eglBase: AMSDKEglBase)

    fun onMainSpeakerChanged(
        client: AMSDKMeetingClient,
        eglBase: AMSDKEglBase,
        onlineCounts: Int
    )

    fun onClientStatusChanged(
        client: AMSDKMeetingClient,
        event: AMSDKStatusEvent,
        onlineCounts: Int
    )

    fun release()

    fun contentView(): View
}

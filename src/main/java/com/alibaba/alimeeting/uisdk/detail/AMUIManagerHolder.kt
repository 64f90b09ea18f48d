/*
 * Process-wide holder of the current detail presenter and SDK manager. The join config is read
 * through the presenter on each access, so it is null whenever no presenter is set.
 */
package com.alibaba.alimeeting.uisdk.detail

import com.alibaba.alimeeting.uisdk.AMUIMeetingJoinConfig
import com.obravex.meeting.api.AMSDKMeetingManager

internal object AMUIManagerHolder {
    @JvmStatic
    var curDetailPresenter: AMUIMeetingDetailPresenter? = null
    @JvmStatic
    var curManager: AMSDKMeetingManager? = null

    @JvmStatic
    val curJoinConfig: AMUIMeetingJoinConfig?
        get() = curDetailPresenter?.getJoinConfig()
}

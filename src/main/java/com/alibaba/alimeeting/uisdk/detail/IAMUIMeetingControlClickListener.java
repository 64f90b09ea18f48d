/*
 * Callback contract a meeting control panel implements to react to its three action clicks.
 */
package com.alibaba.alimeeting.uisdk.detail;

public interface IAMUIMeetingControlClickListener {

    // 打开省流模式
    void onOpenSaveFlowClick();

    // 打开美颜模式
    void onOpenBeautifyModeClick();

    // 邀请成员
    void onCallAllMemberClick();
}

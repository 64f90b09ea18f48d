/*
 * Forwards fragment, page and analytics events to the host-supplied
 * AliMeetingUIManager.pageTracker, doing nothing when no tracker is set. Of the fragment
 * callbacks, only visibility changes are reported, as page start or end; the created, started,
 * resumed and paused callbacks are accepted but ignored. The onPageEvent overloads differ only in
 * how the parameter map is built before the call.
 */
package com.alibaba.alimeeting.uisdk.core

import androidx.fragment.app.Fragment

import com.alibaba.alimeeting.uisdk.AliMeetingUIManager

import java.util.HashMap

object AMUIPageTrace {
    @JvmStatic
    fun onFragmentStarted(fragment: Fragment, fragmentName: String) {
        // intentionally blank
    }

    @JvmStatic
    fun onFragmentCreated(fragment: Fragment, fragmentName: String) {
        // intentionally blank
    }

    @JvmStatic
    fun onFragmentVisibleChange(fragment: Fragment, fragmentName: String, isVisibleToUser: Boolean) {
        // Becoming visible maps to onPageStart and becoming hidden maps to onPageEnd, both keyed
        // by fragmentName, so the tracker sees one page per fragment name.
        if (isVisibleToUser) {
            AliMeetingUIManager.pageTracker?.onPageStart(fragmentName)
        } else {
            AliMeetingUIManager.pageTracker?.onPageEnd(fragmentName)
        }
    }

    @JvmStatic
    fun onFragmentResume(fragment: Fragment, fragmentName: String?) {
        // intentionally blank
    }

    @JvmStatic
    fun onFragmentPaused(fragment: Fragment, fragmentName: String?) {
        // intentionally blank
    }

    /**
     * pageObject is ignored; only pageName reaches the tracker.
     */
    @JvmStatic
    fun onPageStart(pageObject: Any, pageName: String) {
        AliMeetingUIManager.pageTracker?.onPageStart(pageName)
    }

    @JvmStatic
    fun onPageEnd(pageObject: Any, pageName: String) {
        AliMeetingUIManager.pageTracker?.onPageEnd(pageName)
    }

    /**
     * 页面事件埋点,没有参数
     * @param pageName
     * @param eventName
     */
    @JvmStatic
    fun onPageEvent(pageName: String, eventName: String) {
        // Passes null rather than an empty map when there are no parameters.
        AliMeetingUIManager.pageTracker?.onPageEvent(pageName, eventName, null)
    }

    /**
     * 页面事件埋点,可设置单个参数，默认使用arg作为key
     * @param pageName
     * @param eventName
     * @param param  参数值
     */
    @JvmStatic
    fun onPageEvent(pageName: String, eventName: String, param: String) {
        // For example, param "x" is sent as the map {arg=x}.
        AliMeetingUIManager.pageTracker?.onPageEvent(pageName, eventName, mapOf("arg" to param))
    }

    /**
     * 页面事件埋点,可设置单个参数
     * @param pageName
     * @param eventName
     * @param key
     * @param param
     */
    @JvmStatic
    fun onPageEvent(pageName: String, eventName: String, key: String, param: String) {
        AliMeetingUIManager.pageTracker?.onPageEvent(pageName, eventName, mapOf(key to param))
    }

    /**
     * 页面事件埋点,可设置多个参数
     * @param pageName
     * @param eventName
     * @param map : key-value
     */
    @JvmStatic
    fun onPageEvent(pageName: String, eventName: String, map: Map<String, String>) {
        AliMeetingUIManager.pageTracker?.onPageEvent(pageName, eventName, map)
    }

    /**
     * 自定义事件埋点,
     * @param module
     * @param event
     * @param params : = null
     */
    @JvmStatic
    fun onCustomEvent(module: String, event: String, params: HashMap<String, String>? = null) {
        // params is passed through unchanged, including null.
        AliMeetingUIManager.pageTracker?.onCustomEvent(module, event, params)
    }
}

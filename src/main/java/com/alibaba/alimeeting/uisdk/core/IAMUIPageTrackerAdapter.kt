/*
 * Interface the host implements to receive analytics from AMUIPageTrace; page start and end must
 * be implemented, while the two event methods default to doing nothing.
 */
package com.alibaba.alimeeting.uisdk.core

import java.util.HashMap

interface IAMUIPageTrackerAdapter {
    /**
     * 页面展示
     */
    fun onPageStart(pageName: String)

    /**
     * 页面消失
     */
    fun onPageEnd(pageName: String)

    /**
     * 页面事件
     */
    fun onPageEvent(module: String, event: String, params: Map<String, String>? = null) {}

    /**
     * 自定义事件
     */
    fun onCustomEvent(module: String, event: String, params: HashMap<String, String>? = null) {}
}

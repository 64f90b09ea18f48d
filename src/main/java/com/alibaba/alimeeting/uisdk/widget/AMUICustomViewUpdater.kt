/*
 * Lets a caller update the member list tab item view at a position.
 */
package com.alibaba.alimeeting.uisdk.widget

import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMemberListTabItemView

interface AMUICustomViewUpdater {
    fun updateView(position: Int, view: AMUIMemberListTabItemView)
}

/*
 * Payload for the permission-apply channel, wrapping one permission application item.
 */
package com.alibaba.alimeeting.uisdk.event

import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIPermissionApplyItem

class AMUIPermissionApplyEvent(val item: AMUIPermissionApplyItem)

/*
 * Payload for the permission-change channel, carrying the new meeting permission.
 */
package com.alibaba.alimeeting.uisdk.event

import com.obravex.meeting.api.host.AMSDKMeetingPermission

class AMUIMeetingPermissionChangeEvent(val permission: AMSDKMeetingPermission)

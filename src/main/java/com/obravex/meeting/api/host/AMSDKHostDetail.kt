/*
 * Host identity: employee id and display name are mutable, member UUID fixed.
 */
package com.obravex.meeting.api.host

class AMSDKHostDetail(var empId: String, var displayName: String, val memberUUID: String)

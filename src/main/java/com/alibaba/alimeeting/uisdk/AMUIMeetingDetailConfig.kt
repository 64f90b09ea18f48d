/*
 * Groups six meeting identification strings, each defaulting to an empty string, into a
 * Serializable data class with value equality and copy().
 */
package com.alibaba.alimeeting.uisdk

import java.io.Serializable

data class AMUIMeetingDetailConfig(
    val meetingAppId: String = "",
    val meetingToken: String = "",
    val meetingDomain: String = "",
    val meetingCode: String = "",
    val meetingUUID: String = "",
    val memberUUID: String = ""
) : Serializable

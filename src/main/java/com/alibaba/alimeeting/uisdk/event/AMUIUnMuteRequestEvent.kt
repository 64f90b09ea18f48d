/*
 * Payload for the unmute-request channel, carrying the user name tied to the request.
 */
package com.alibaba.alimeeting.uisdk.event

class AMUIUnMuteRequestEvent(val userName: String)

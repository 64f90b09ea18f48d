/*
 * Serializable holder for one received channel message. It is passed to
 * AMSDKChannelObserver.onReceived, and response defaults to false and responseCode to zero.
 */
package com.obravex.meeting.impl.status

import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.io.Serializable

class AMSDKWSMessageResponse : Serializable, AMSDKProguardKeep {
    var messageType: String? = null
    var messageId: String? = null
    var response = false
    var body: String? = null
    var topic: String? = null
    var responseMsg: String? = null
    var responseCode = 0
    var requestId: String? = null
    var data: String? = null
}

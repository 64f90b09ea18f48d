package com.obravex.meeting.api

import java.io.Serializable

/**
 * The information of chat message.
 */
class AMSDKChatMessage : Serializable {

    /**
     * Message type.
     */
    var type: String = "plainText"

    /**
     * Message timestamp.
     */
    var timestamp: Long = 0

    /**
     * The UUID of member who send messages.
     */
    var originMemberUUID: String? = null

    /**
     * The message body.
     */
    var text: String? = null

    /**
     * The message identifier.
     */
    var identifier: Int = 0
}

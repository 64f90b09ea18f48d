/*
 * Fills a JSON command builder with a confirm callback for the message whose id was given at
 * construction.
 */
package com.obravex.meeting.impl

import com.obravex.meeting.impl.utils.AMSDKJsonObjectBuilder

internal class CustomCommandConfirmBuilder(private val messageId: String) :
    (AMSDKJsonObjectBuilder) -> Unit {

    override fun invoke(commandBuilder: AMSDKJsonObjectBuilder) {
        commandBuilder.to("callback", "confirm")
        commandBuilder.to("messageId", messageId)
    }
}

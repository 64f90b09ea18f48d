/*
 * Pairs an SDK chat message with its isPublisher flag and its sender's name.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.chat

import com.obravex.meeting.api.AMSDKChatMessage

class AMUIChatMessageWrapper(val msg : AMSDKChatMessage, val isPublisher : Boolean, val userName : String?)

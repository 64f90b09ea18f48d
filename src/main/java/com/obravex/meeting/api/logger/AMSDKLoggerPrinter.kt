package com.obravex.meeting.api.logger

/**
 * The printer the sdk writes its logs and events to, set through AMSDKMeetingConfig.KEY_LOGGER_PRINTER.
 */
interface AMSDKLoggerPrinter {

    fun printInfo(tag: String, msg: String)

    fun printDebug(tag: String, msg: String)

    fun printWarn(tag: String, msg: String)

    fun printError(tag: String, msg: String, throwable: Throwable?)

    fun event(module: String, event: String, params: Map<String, String>?)
}

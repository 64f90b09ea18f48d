/*
 * Routes SDK log calls to Android Log under the caller's tag, adds an [AMUISDK] prefix and filters
 * by AMUISDKLogger.loggerLevel. That level is read fresh on every call, so a change takes effect
 * at once. Levels nest, so each level prints its own messages and all more severe ones.
 */
package com.alibaba.alimeeting.uisdk.utils

import android.util.Log
import com.alibaba.alimeeting.uisdk.AMUILoggerLevel
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter

class AMUIMeetingLoggerPrinterImpl : AMSDKLoggerPrinter {
    private val LOG_TAG: String = "AMUISDK"
    /**
     * Event reports are dropped, and only the print methods produce output.
     */
    override fun event(module: String, event: String, params: Map<String, String>?) {
    }

    override fun printInfo(tag: String, msg: String) {
        // Other levels, such as WARNING or NONE, print nothing.
        when (AMUISDKLogger.loggerLevel) {
            AMUILoggerLevel.INFO, AMUILoggerLevel.DEBUG, AMUILoggerLevel.VERBOSE -> {
                Log.i(tag, "[${LOG_TAG}] $msg")
            }
            else -> {}
        }
    }

    override fun printDebug(tag: String, msg: String) {
        when (AMUISDKLogger.loggerLevel) {
            AMUILoggerLevel.DEBUG, AMUILoggerLevel.VERBOSE -> {
                Log.d(tag, "[${LOG_TAG}] $msg")
            }
            else -> {}
        }
    }

    override fun printWarn(tag: String, msg: String) {
        when (AMUISDKLogger.loggerLevel) {
            AMUILoggerLevel.WARNING, AMUILoggerLevel.INFO, AMUILoggerLevel.DEBUG, AMUILoggerLevel.VERBOSE -> {
                Log.w(tag, "[${LOG_TAG}] $msg")
            }
            else -> {}
        }
    }

    /**
     * Errors print at every level except NONE. For example, with loggerLevel WARNING, printWarn
     * and printError print while printInfo and printDebug stay silent.
     */
    override fun printError(tag: String, msg: String, throwable: Throwable?) {
        if (AMUISDKLogger.loggerLevel != AMUILoggerLevel.NONE) {
            Log.e(tag, "[${LOG_TAG}] $msg", throwable)
        }
    }
}

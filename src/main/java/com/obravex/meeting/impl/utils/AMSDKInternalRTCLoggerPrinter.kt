/*
 * Receives media-layer log output through AMRTCLoggerPrinter and forwards it to AMSDKLogger and
 * AMSDKMonitor. Each logger call carries a fixed extra tag so media lines can be told apart.
 */
package com.obravex.meeting.impl.utils

import com.obravex.mediasdk.log.AMRTCLoggerPrinter
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor

/**
 * 媒体侧的 log 监听
 * */
class AMSDKInternalRTCLoggerPrinter : AMRTCLoggerPrinter, AMSDKProguardKeep {
    override fun printRecord(module: String?, event: String?, params: MutableMap<String, String>?) {
        // Goes to the monitor as a process step keyed only by the event; module and params are
        // dropped, and a null event records nothing.
        event?.let {
            AMSDKMonitor.recordProcess(it)
        }
    }

    override fun printInfo(tag: String, msg: String) {
        AMSDKLogger.info(tag, msg, EXTRA_TAG)
    }

    override fun printDebug(tag: String, msg: String) {
        AMSDKLogger.debug(tag, msg, EXTRA_TAG)
    }

    override fun printWarn(tag: String, msg: String) {
        AMSDKLogger.warn(tag, msg, EXTRA_TAG)
    }

    override fun printError(
        tag: String,
        msg: String,
        throwable: Throwable?
    ) {
       AMSDKLogger.error(tag, msg, throwable, EXTRA_TAG)
    }

    override fun printEvent(module: String, event: String, params: MutableMap<String, String>?) {
        AMSDKMonitor.event(module, event, params, false)
    }

    companion object{
        private const val EXTRA_TAG = "MediaSDK"
    }
}

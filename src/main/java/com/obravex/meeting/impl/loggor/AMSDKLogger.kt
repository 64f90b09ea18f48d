/*
 * Routes the SDK's log lines and analytics events to a printer supplied by the host app, doing the
 * printing off the caller's thread. init stores the printer, starts a dedicated HandlerThread, and
 * sets up the RTC logger with an internal printer. Until init has run, every call is dropped,
 * because the Android Log fallback sits behind a flag fixed to false. Each message is prefixed
 * with its extTag in brackets, e.g. "[AliMeetingSDK] joined".
 */
package com.obravex.meeting.impl.loggor

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.alibaba.fastjson.JSON
import com.obravex.mediasdk.log.AMRTCLogger
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.impl.utils.AMSDKInternalRTCLoggerPrinter
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils

object AMSDKLogger {

    /**
     * Fixed to false, so none of the android.util.Log branches below ever run.
     */
    private val enableLocalLog = false
    private var handleThread = LoggerThread()

    private var loggerPrinter: AMSDKLoggerPrinter? = null

    @JvmStatic
    fun init(printer: AMSDKLoggerPrinter) {
        loggerPrinter = printer
        // A HandlerThread can be started only once, so calling init again only replaces the
        // printer.
        if (!handleThread.isAlive) {
            handleThread.start()
        }
        // A failure while setting up the RTC logger is printed and swallowed, so init still
        // finishes with the printer already set.
        try {
            AMRTCLogger.init(AMSDKInternalRTCLoggerPrinter())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun info(tag: String, msg: String, extTag: String = "AliMeetingSDK") {
        if (loggerPrinter != null) {
            handleThread.invokeAction {
                // The safe call reads loggerPrinter when the queued action runs, not when it was
                // posted.
                loggerPrinter?.printInfo(tag, "[$extTag] $msg")
            }
        } else if (enableLocalLog) {
            Log.i(tag, "[$extTag] $msg")
        }
    }

    @JvmStatic
    fun debug(tag: String, msg: String, extTag: String = "AliMeetingSDK") {
        if (loggerPrinter != null) {
            handleThread.invokeAction {
                loggerPrinter?.printDebug(tag, "[$extTag] $msg")
            }
        } else if (enableLocalLog) {
            Log.d(tag, "[$extTag] $msg")
        }
    }

    @JvmStatic
    fun warn(
        tag: String,
        msg: String,
        extTag: String = "AliMeetingSDK",
        e: Exception? = null
    ) {
        // The exception e reaches only the Log fallback; the printer gets the message without it.
        if (loggerPrinter != null) {
            handleThread.invokeAction {
                loggerPrinter?.printWarn(tag, "[$extTag] $msg")
            }
        } else if (enableLocalLog) {
            Log.w(tag, "[$extTag] $msg", e)
        }
    }

    @JvmStatic
    fun error(tag: String, msg: String, extTag: String = "AliMeetingSDK") {
        if (loggerPrinter != null) {
            handleThread.invokeAction {
                loggerPrinter?.printError(tag, "[$extTag] $msg", null)
            }
        } else if (enableLocalLog) {
            Log.e(tag, "[$extTag] $msg")
        }
    }

    @JvmStatic
    fun error(tag: String, msg: String, throwable: Throwable?, extTag: String = "AliMeetingSDK") {
        if (loggerPrinter != null) {
            handleThread.invokeAction {
                loggerPrinter?.printError(tag, "[$extTag] $msg", throwable)
            }
        } else if (enableLocalLog) {
            Log.e(tag, "[$extTag] $msg", throwable)
        }
    }

    @JvmStatic
    fun event(module: String, event: String, params: Map<String, String>?) {
        if (loggerPrinter != null) {
            handleThread.invokeAction {
                loggerPrinter?.event(module, event, params)
            }
        } else if (enableLocalLog) {
            Log.d(module, "$event params:${JSON.toJSONString(params)}")
        }
    }

    private class LoggerThread : HandlerThread("AliMeetingSDKLogger") {

        private var handler: Handler? = null
        override fun onLooperPrepared() {
            super.onLooperPrepared()
            // Handler() with no argument binds to the current thread's looper, and this callback
            // runs on the logger thread itself.
            handler = Handler()
        }

        // Runs on the logger thread once its looper is ready, otherwise on the IO scheduler.
        fun invokeAction(action: () -> Unit) {
            val handler = this.handler
            if (handler != null) {
                handler.post {
                    action()
                }
            } else {
                // handler stays null between start() and onLooperPrepared, so messages logged
                // right after init take this path.
                AMSDKSchedulerUtils.scheduleIo({
                    action()
                })
            }
        }
    }
}

/*
 * Gates Android Log calls on the shared loggerLevel. Each method writes only when the current
 * level is one it lists, and prefixes the message with the parent's hash code.
 */
package com.alibaba.alimeeting.uisdk.utils

import android.util.Log
import com.alibaba.alimeeting.uisdk.AMUILoggerLevel
import kotlin.jvm.JvmStatic

internal object AMUISDKLogger {

    @JvmStatic
    var loggerLevel: AMUILoggerLevel = AMUILoggerLevel.NONE
        /**
         * Only code in this module can change the level. It starts at NONE, so nothing is logged
         * until it is raised.
         */
        internal set

    @JvmStatic
    fun v(parent: Any?, tag: String, obj: Any?) {
        if (loggerLevel == AMUILoggerLevel.VERBOSE) {
            Log.v(tag, parent.toMessage(obj))
        }
    }

    @JvmStatic
    fun i(parent: Any?, tag: String, obj: Any?) {
        when (loggerLevel) {
            AMUILoggerLevel.VERBOSE, AMUILoggerLevel.DEBUG, AMUILoggerLevel.INFO -> {
                Log.i(tag, parent.toMessage(obj))
            }
            else -> {
            }
        }
    }

    @JvmStatic
    fun d(parent: Any?, tag: String, obj: Any?) {
        when (loggerLevel) {
            AMUILoggerLevel.VERBOSE, AMUILoggerLevel.DEBUG -> {
                Log.d(tag, parent.toMessage(obj))
            }
            else -> {
            }
        }
    }

    @JvmStatic
    fun w(parent: Any?, tag: String, obj: Any?) {
        when (loggerLevel) {
            AMUILoggerLevel.VERBOSE,
            AMUILoggerLevel.DEBUG,
            AMUILoggerLevel.INFO,
            AMUILoggerLevel.WARNING -> {
                Log.w(tag, parent.toMessage(obj))
            }
            else -> {
            }
        }
    }

    @JvmStatic
    fun e(parent: Any?, tag: String, obj: Any?, e: Throwable? = null) {
        when (loggerLevel) {
            // Every level except NONE lets errors through, including levels that no other method
            // lists.
            AMUILoggerLevel.NONE -> {
            }
            else -> {
                Log.e(tag, parent.toMessage(obj), e)
            }
        }
    }

    private fun Any?.toMessage(obj: Any?): String {
        // A null parent prints as [null] and a null obj as null; for example, hash 42 and obj "x"
        // give "[AMUISDK=] [42] x".
        return "[AMUISDK=] [${this?.hashCode()}] ${obj?.toString()}"
    }
}

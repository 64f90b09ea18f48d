package com.obravex.meeting.impl.loggor

import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter

/**
 * The printer used when the app sets none: writes to logcat. The log-service settings that the
 * register reply carries (slsInfo) are kept; nothing is uploaded.
 */
class InternalDefaultLoggerPrinter : AMSDKLoggerPrinter {
    var slsInfo: JSONObject? = null
        private set

    /**
     * Returns false when slsInfo is not a JSON object.
     */
    fun updateSlsInfo(slsInfo: String): Boolean {
        this.slsInfo = try {
            JSON.parseObject(slsInfo)
        } catch (e: Exception) {
            null
        }
        return this.slsInfo != null
    }

    override fun printInfo(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    override fun printDebug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    override fun printWarn(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    override fun printError(tag: String, msg: String, throwable: Throwable?) {
        Log.e(tag, msg, throwable)
    }

    override fun event(module: String, event: String, params: Map<String, String>?) {
        Log.i(module, "$event ${JSON.toJSONString(params)}")
    }
}

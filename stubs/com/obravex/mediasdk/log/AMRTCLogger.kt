// Stands in for the media engine's logger (com.obravex.mediasdk is not served).
package com.obravex.mediasdk.log

interface AMRTCLoggerPrinter {
    fun printRecord(module: String?, event: String?, params: MutableMap<String, String>?)
    fun printInfo(tag: String, msg: String)
    fun printDebug(tag: String, msg: String)
    fun printWarn(tag: String, msg: String)
    fun printError(tag: String, msg: String, throwable: Throwable?)
    fun printEvent(module: String, event: String, params: MutableMap<String, String>?)
}

/**
 * Where the engine writes its logs: the printer set by init, nothing before.
 */
object AMRTCLogger {
    @Volatile
    private var printer: AMRTCLoggerPrinter? = null

    @JvmStatic
    fun init(printer: AMRTCLoggerPrinter) {
        this.printer = printer
    }

    @JvmStatic
    fun debug(tag: String, msg: String) {
        printer?.printDebug(tag, msg)
    }
}

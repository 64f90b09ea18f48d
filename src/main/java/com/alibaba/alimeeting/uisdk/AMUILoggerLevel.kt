package com.alibaba.alimeeting.uisdk

/**
 * 日志级别：NONE 不打印；其余级别打印本级及更高级别的日志，错误日志在 NONE 以外的级别都会打印
 */
enum class AMUILoggerLevel {
    NONE, WARNING, INFO, DEBUG, VERBOSE
}

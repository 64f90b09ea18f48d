package com.alibaba.alimeeting.uisdk

/**
 * errMsg is also passed on as the exception message.
 */
class AMUIMeetingException(val errMsg: String) : RuntimeException(errMsg)

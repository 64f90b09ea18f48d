package com.alibaba.alimeeting.uisdk

/**
 * errMsg is not passed to RuntimeException, so message stays null.
 */
class AMUIMeetingException(val errMsg: String) : RuntimeException()

package com.obravex.meeting.impl.utils

import com.alibaba.fastjson.JSONObject

/**
 * Builds a fastjson object: to(key, value), put(key, value) or "key" to value inside json { }.
 */
class AMSDKJsonObjectBuilder {
    val jsonObject = JSONObject()

    fun to(key: String, value: Any?) {
        jsonObject[key] = value
    }

    @JvmName("putInfix")
    infix fun String.to(value: Any?) {
        jsonObject[this] = value
    }

    fun put(key: String, value: Any?) {
        jsonObject[key] = value
    }
}

fun json(block: AMSDKJsonObjectBuilder.() -> Unit): JSONObject {
    return AMSDKJsonObjectBuilder().apply(block).jsonObject
}

package com.obravex.meeting.api.network

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * The result of a network call. getType() gives the type the result is decoded into: by default
 * the type argument given to this class by the subclass.
 */
abstract class AMSDKResultCallBack<T> {

    open fun getType(): Type {
        return (javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
    }

    abstract fun onResult(result: T?)

    abstract fun onError(errCode: String, errMsg: String?)
}

/*
 * Carries out meeting control actions by sending named conference API requests through an injected
 * network client, instead of doing them locally. Each action builds a map of string parameters,
 * most of which include the appointment id stored by updateMeetingInfo. It then gets a logging
 * wrapper from checkValidateNetwork and hands it an adapter callback. The adapters report API
 * errors to AMSDKMonitor before passing results on, either to result callbacks or, reduced to
 * success or failure, to action callbacks. Actions sent before updateMeetingInfo carry a null
 * appointment id.
 */
package com.obravex.meeting.impl.actions

import com.alibaba.fastjson.JSON
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.network.AMSDKNetworkCallClient
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.json

import java.lang.reflect.Type

class AMSDKNetworkImpl(private val networkCallClient: AMSDKNetworkCallClient?) : AMSDKMeetingActionHandler {
    private val TAG = "AMSDKNetworkMeetingAction"
    /**
     * Shared by every request that sends an appointment id; it stays null until updateMeetingInfo
     * sets it, and is sent as its decimal string.
     */
    var appointmentId: Long? = null

    override fun updateMeetingInfo(appointmentId: Long) {
        this.appointmentId = appointmentId
    }

    /**
     * Never returns null, because it always returns the logging wrapper. When no client was
     * injected and a callback exists, the callback first gets INVALID_INVOCATION. The returned
     * wrapper then logs the call and drops it, so no result follows.
     */
    private fun checkValidateNetwork(callBack: AMSDKActionCallBack?): AMSDKNetworkCallClient? {
        if (networkCallClient == null && callBack != null) {
            val errCode = AMSDKErrorCode.INVALID_INVOCATION
            callBack.onFailed(errCode.name, "no validate network client")
        }
        return LoggerAMSDKNetworkCallClient(networkCallClient)
    }

    /**
     * Same rule as the action overload, but the failure goes to onError of a result callback.
     */
    private fun checkValidateNetwork(callBack: AMSDKResultCallBack<*>?): AMSDKNetworkCallClient? {
        if (networkCallClient == null && callBack != null) {
            val errCode = AMSDKErrorCode.INVALID_INVOCATION
            callBack.onError(errCode.name, "no validate network client")
        }
        return LoggerAMSDKNetworkCallClient(networkCallClient)
    }

    override fun muteAudio(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack?) {
        val api = "/conference/api/muteMeetingMember"
        // The status is sent as "true" or "false" from isMute.
        checkValidateNetwork(callBack)?.networkCall(api, mapOf<String, String?>(
                "member_uuid" to uuid,
                "appointment_id" to appointmentId?.toString(),
                "status" to isMute.toString()
        ), DelegateMonitorActionCallBack(api, callBack))
    }

    override fun muteAudioAdvice(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack?) {
        // Fails at once without any request being sent.
        callBack?.onFailed(AMSDKErrorCode.INVALID_INVOCATION.name, "not support message function yet")
    }

    override fun muteVideo(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack?) {
        val api = "/conference/api/vmuteMeetingMember"
        checkValidateNetwork(callBack)?.networkCall(api, mapOf<String, String?>(
                "member_uuid" to uuid,
                "appointment_id" to appointmentId?.toString(),
                "status" to isMute.toString()
        ), DelegateMonitorActionCallBack(api, callBack))
    }

    override fun hangUp(client: AMSDKInternalMeetingClient, callBack: AMSDKActionCallBack?) {
        // A missing meeting manager counts as not MCU. For example, isMCU true sends type "ALL",
        // while false or no manager sends "Saturn,FreeSWITCH".
        val type = if (AMSDKInstanceHolder.meetingManager?.isMCU == true) {
            "ALL"
        } else {
            "Saturn,FreeSWITCH"
        }
        val api = "/conference/api/hangUpMeetingMember"
        checkValidateNetwork(callBack)?.networkCall(api, mapOf<String, String?>(
                "member_id" to client.user?.userId,
                "appointment_id" to appointmentId?.toString(),
                "member_uuid" to client.uuid,
                "type" to type
        ), DelegateMonitorActionCallBack(api, callBack))
    }

    override fun hangUpAll(ownerUserId: String, callBack: AMSDKActionCallBack?) {
        val api = "/conference/api/v2/hangUpAll"
        // Unlike the other requests, this one uses camelCase keys and a fixed type of "3".
        checkValidateNetwork(callBack)?.networkCall(api, mapOf(
                "appointmentId" to appointmentId?.toString(),
                "ownerId" to ownerUserId,
                "type" to "3"
        ), DelegateMonitorActionCallBack(api, callBack))
    }

    override fun call(client: AMSDKInternalMeetingClient, type: AMSDKCallType, callBack: AMSDKActionCallBack?) {
        val phone: String?
        val paramType: String
        // Only EXTENSION_PHONE dials the extension number. Every other call type uses the cell
        // phone, and the type parameter tells the server which was chosen.
        if (type == AMSDKCallType.EXTENSION_PHONE) {
            phone = client.user?.extensionPhone
            paramType = "extension"
        } else {
            phone = client.user?.cellPhone
            paramType = "cellphone"
        }
        val api = "/conference/api/callMeetingMember"
        checkValidateNetwork(callBack)?.networkCall(api, mapOf(
                "member_id" to client.user?.userId,
                "callnumber" to phone,
                "appointment_id" to appointmentId?.toString(),
                "member_uuid" to client.uuid,
                "type" to paramType
        ), DelegateMonitorActionCallBack(api, callBack))
    }

    override fun getMeetingInfo(
            meetingId: String,
            memberUuid: String,
            params: Map<String, String?>?,
            callBack: AMSDKResultCallBack<String>
    ) {
        val api = "/conference/api/meetingInfo"
        // The request sends only the caller's params map, and the raw result string goes straight
        // to the caller.
        checkValidateNetwork(callBack)?.networkCall(api, params, DelegateMonitorCallBack(api, callBack))
    }

    override fun getDeviceMediaConfig(userId: String, callBack: AMSDKResultCallBack<Map<String, String>>?) {
        // Brand and model are lowercased and trimmed, and spaces and hyphens become underscores.
        // For example, brand "Acme" and model "Pro 5-G" become "android/acme/pro_5_g".
        val androidBrandName = android.os.Build.BRAND.lowercase().trim().replace(" ", "_").replace("-", "_")
        val androidModel = android.os.Build.MODEL.lowercase().trim().replace(" ", "_").replace("-", "_")
        val api = "/conference/api/getClientConfig"
        checkValidateNetwork(callBack)?.networkCall(api, mapOf(
                "model" to "android/$androidBrandName/$androidModel",
                "version" to AMSDKMeetingManagerImpl.sdkVersion
        ), object :AMSDKResultCallBack<String>(){
            override fun onResult(result: String?) {
                // A response that fastjson cannot parse into a string map is delivered as an empty
                // map, so callers get a result rather than an error.
                val map: Map<String, String>? = try {
                    JSON.parseObject(result, HashMap<String, String>().javaClass)
                } catch (e: Exception) {
                    HashMap()
                }
                callBack?.onResult(map)
            }

            override fun onError(errCode: String, errMsg: String?) {
                // Errors are logged here by hand because this anonymous callback does not go
                // through DelegateMonitorCallBack.
                AMSDKMonitor.error("conference", "apiError", mapOf("errCode" to errCode , "errMsg" to errMsg, "url" to api))
                callBack?.onError(errCode, errMsg)
            }
        })
    }

    /**
     * Reuses the device config request with an empty userId, which that request does not send
     * anyway.
     */
    override fun getClientConfigs(callBack: AMSDKResultCallBack<Map<String, String>>) = getDeviceMediaConfig("", callBack)

    override fun getIceServerList(params: Map<String, String>?, callBack: AMSDKResultCallBack<String>) {
        val api = "/conference/gbc/getIceServerList"
        checkValidateNetwork(callBack)?.networkCall(api, params, DelegateMonitorCallBack(api, callBack))
    }

    /**
     * Every request passes through this wrapper, which logs the API name and the params serialized
     * as JSON before forwarding them. With a null client it logs and does nothing else.
     */
    private class LoggerAMSDKNetworkCallClient(val client: AMSDKNetworkCallClient?): AMSDKNetworkCallClient{
        override fun <T : Any?> networkCall(apiName: String, params: Map<String, String?>?, callBack: AMSDKResultCallBack<T>?) {
            AMSDKMonitor.event("conference", "networkCall", mapOf("level" to "info", "apiName" to apiName, "params" to JSON.toJSONString(params)))
            this.client?.networkCall(apiName, params, callBack);
        }

    }

    private class DelegateMonitorCallBack<T>(val api: String, val delegate: AMSDKResultCallBack<T>?) : AMSDKResultCallBack<T>() {
        /**
         * Passes the delegate's target type on so the network client can decode the result. With
         * no delegate it falls back to Any.
         */
        override fun getType(): Type {
            val delegateType = delegate?.getType()
            return if(delegateType == null){
                        Any::class.java
                    } else {
                        delegateType
                    }
        }

        override fun onResult(result: T?) {
            delegate?.onResult(result)
        }

        override fun onError(errCode: String, errMsg: String?) {
            AMSDKMonitor.error("conference", "apiError", mapOf("errCode" to errCode , "errMsg" to errMsg, "url" to api))
            delegate?.onError(errCode, errMsg)
        }
    }

    /**
     * Adapts a result callback to an action callback. Any result, null included, counts as
     * success, and the body is discarded.
     */
    private class DelegateMonitorActionCallBack(val api: String, val delegate: AMSDKActionCallBack?) : AMSDKResultCallBack<Any>() {

        override fun getType(): Type {
            return Any::class.java
        }

        override fun onResult(result: Any?) {
            delegate?.onSuccess()
        }

        override fun onError(errCode: String, errMsg: String?) {
            AMSDKMonitor.error("conference", "apiError", mapOf("errCode" to errCode , "errMsg" to errMsg, "url" to api))
            // The failure message becomes a JSON object of the code and message, for example
            // {"code":"E1","msg":"timeout"}, while errCode is also passed separately.
            val errInfo = json {
                "code" to errCode
                "msg" to errMsg
            }
            delegate?.onFailed(errCode, errInfo.toJSONString());
        }
    }

    override fun sendMeetingMessage(memberUuid: String, msg: AMSDKChatMessage, callBack: AMSDKActionCallBack?) {
        // Chat messages are not sent over this handler, and the callback fails at once.
        callBack?.onFailed(AMSDKErrorCode.INVALID_INVOCATION.name, "not support message function yet")
    }
}

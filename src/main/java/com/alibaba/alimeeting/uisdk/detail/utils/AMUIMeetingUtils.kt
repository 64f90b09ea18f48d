package com.alibaba.alimeeting.uisdk.detail.utils

import android.content.res.Configuration
import android.content.res.Resources
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.obravex.meeting.api.member.AMSDKClientType
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.impl.AMSDKMemberType

/**
 * Classifies meeting clients for the UI by their client type and by string attributes read with
 * getAttribute. Each check returns false for a null client. A process-wide landscape flag is also
 * stored here. updateLand or setScreenLand must be called on orientation changes for isScreenLand
 * to stay current.
 */
object AMUIMeetingUtils {


    /**
     * Global state shared by all callers. It is false until one of the setters runs.
     */
    private var isScreenLand = false


    @JvmStatic
    fun isExternalUser(client: AMSDKMeetingClient?):Boolean{
        client?.let {
            var ret = false
            // A missing or empty memberType leaves the result false. A non-numeric value makes
            // Integer.valueOf throw NumberFormatException.
            client.getAttribute("memberType")?.also {
                if(it.isNotEmpty()){
                    val type = Integer.valueOf(it)
                    if(null != type && type == AMSDKMemberType.MEMBER_OUTER.innerCode){
                        ret = true
                    }

                }
            }
            return ret
        }
        return false
    }

    @JvmStatic
    fun isRoom(client: AMSDKMeetingClient?):Boolean{
        client?.let {
            if (client.clientType == AMSDKClientType.TYPE_MEETING_ROOM) {
               return true
            }
        }
        return false
    }

    fun isPhoneUser(client: AMSDKMeetingClient?):Boolean{
        client?.let {
            val deviceType = client.getAttribute("deviceType")
            // The client name and device type are logged on every call.
            AMUISDKLogger.d(this, "AliMeetingUtils", "isPhoneUser " + client.name +" "+deviceType)
            // Both conditions must hold: a user-type client whose deviceType attribute exactly
            // equals "FREESWITCH".
            if (client.clientType == AMSDKClientType.TYPE_USER && deviceType == "FREESWITCH") {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun hasSmallVideo(client: AMSDKMeetingClient?):Boolean{
        client?:return false
        // False only for screen-share clients and for meeting rooms whose roomType is exactly
        // "mcu". A room with a missing roomType still counts as having small video.
        return !(client.clientType == AMSDKClientType.TYPE_SCREEN_SHARE ||
                (client.clientType == AMSDKClientType.TYPE_MEETING_ROOM &&
                        "mcu" == client.getAttribute("roomType")))
    }

    @JvmStatic
    fun isScreenShare(client: AMSDKMeetingClient?):Boolean{
        client ?: return false
        if (client.clientType == AMSDKClientType.TYPE_SCREEN_SHARE) {
            return true
        }
        return false
    }

    @JvmStatic
    fun isScreenLand(): Boolean {
        return isScreenLand
    }

    @JvmStatic
    fun setScreenLand(screenLand: Boolean) {
        isScreenLand = screenLand
    }

    @JvmStatic
    fun updateLand(resources: Resources?){
        resources ?: return
        // Any orientation other than landscape, including undefined, stores false.
        setScreenLand(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

}

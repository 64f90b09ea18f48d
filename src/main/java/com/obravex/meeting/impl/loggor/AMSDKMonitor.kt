/*
 * Gathers meeting identity and reporting context into shared singleton state and attaches it to
 * each monitoring event passed to AMSDKLogger. Setters such as preUpdateMeetingInfo,
 * updateMeetingInfo and updateSessionId fill that state. The event, action, error and debug
 * methods merge it with the caller's parameters through appendCommonInfo. Separately,
 * recordProcess pairs start and end calls per stage into timed records, and
 * checkAndPrintJoinProcess sends them as one meetingStage event and then resets the timeline.
 */
package com.obravex.meeting.impl.loggor

import android.os.Build

import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import com.obravex.meeting.impl.utils.AMSDKSystemUtils
import com.obravex.meeting.impl.utils.json

import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.LinkedList
import java.util.Locale
import java.util.TimeZone

import kotlin.jvm.JvmStatic

object AMSDKMonitor {
    private var meetingType: String? = null
    private var roomId: String? = null
    private var meetingUuid: String? = null
    private var meetingCode :String? = null
    private var memberUUid: String? = null
    private var sessionId: String? = null
    private var userName: String? = null
    private var userId: String? = null
    /**
     * Wall-clock time of the first recorded stage since the last flush; 0 means no timeline is
     * running.
     */
    private var startRecordTimeStamp : Long = 0L
    /**
     * When false, recordProcess and count return without storing anything.
     */
    private var enableRecord = true
    /**
     * Start times of stages that are waiting for their matching end call, keyed by stage name.
     */
    private var progressMap : HashMap<String,Long>? = null
    private var countsMap :HashMap<String,Int>? = null
    private var progressRecords : LinkedList<ProgressRecord>? = null
    private var pendingParams: Map<String, String>? = null
    private var isInternalVersion : Boolean = false
    private var srflxIpA: String? = null


    /**
     * Stores the identifiers known before joining and clears roomId, member and meeting type, so
     * an earlier meeting's values are not reported until updateMeetingInfo supplies new ones.
     */
    fun preUpdateMeetingInfo(meetingUuid: String?, meetingCode: String?) {
        this.roomId = null
        this.meetingUuid = meetingUuid
        this.meetingCode = meetingCode
        this.memberUUid = null
        this.meetingType = null
    }

    fun updateMeetingCode(meetingCode: String?) {
        this.meetingCode = meetingCode
    }

    fun appendExtCommonParams(pendingParams: Map<String, String>?) {
        this.pendingParams = pendingParams
    }

    fun updateSessionId(sessionId: String) {
        this.sessionId = sessionId
    }

    fun updateBestIce(srflxIpA: String?) {
        this.srflxIpA = srflxIpA
    }

    fun setIsInternalVersion(isInternalVersion: Boolean) {
        this.isInternalVersion = isInternalVersion
    }

    @JvmStatic
    fun updateMeetingInfo(
        roomId: String?,
        meetingUuid: String?,
        memberUuid: String?,
        isMcuMeeting: Boolean
    ) {
        this.roomId = roomId
        this.meetingUuid = meetingUuid
        this.memberUUid = memberUuid
        this.meetingType =  if (isMcuMeeting) "mcumeeting" else "saturnmeeting"
    }

    /**
     * Builds the payload in layers: pendingParams come first, caller params replace them, then
     * topic and the fixed context fields overwrite any caller key of the same name. Entries whose
     * value is null are dropped, so unset context does not appear at all.
     */
    @JvmStatic
    private fun appendCommonInfo(topic: String, params: Map<String, String?>?, needTopic: Boolean = true):Map<String, String>{
        val comParams: MutableMap<String, String?> = mutableMapOf()
        pendingParams?.entries?.forEach{
            comParams[it.key] = it.value
        }
        params?.let{
            comParams.putAll(params)
        }
        if (needTopic) {
            comParams["topic"] = topic
        }
        comParams["time"] = dateFormat.format(System.currentTimeMillis())
        comParams["roomId"] = roomId
        comParams["meeting"] = meetingType
        comParams["meetingId"] = meetingUuid
        comParams["meetingCode"] = meetingCode
        comParams["memberUUid"] = memberUUid
        comParams["sessionId"] = sessionId
        // User name and id are looked up once and cached; while the name is still null, the lookup
        // repeats on every call.
        if (userName == null) {
            val userInfo = AMSDKInstanceHolder.meetingManager?.publisherClient
            userName = userInfo?.name
            userId = userInfo?.userId
        }
        comParams["reporter"] = AMSDKInstanceHolder.meetingManager?.memberManager?.myId
        // Internal builds report the name and employee id, and other builds report only the user
        // id.
        if (isInternalVersion) {
            comParams["userName"] = userName
            comParams["employeeId"] = userId
        } else {
            comParams["userId"] = userId
        }
        comParams["srflxIpA"] = srflxIpA
        comParams["meetingSdkVersion"] = AMSDKMeetingManagerImpl.sdkVersion
        comParams["ip"] = AMSDKSystemUtils.getCachedIpAddress()
        // Produces a value such as os:34,brand:<brand>,model:<model>.
        comParams["deviceModel"] = "os:" + Build.VERSION.SDK_INT + ",brand:" + Build.BRAND + ",model:" + Build.MODEL
        comParams["os"] = Build.VERSION.SDK_INT.toString()
        comParams["networkType"] = AMSDKSystemUtils.getNetworkType(AMSDKInstanceHolder.meetingManager?.meetingConfigs?.appContext)
        val timeZone = TimeZone.getDefault()
        comParams["timeZone"] = timeZone.displayName
        return comParams.filterValues { it != null }.mapValues { it.value!! }
    }

    @JvmStatic
    fun event(module: String, event: String, params: Map<String, String?>?, needTopic: Boolean = true) {
        AMSDKLogger.event(module, event, appendCommonInfo("Event", params, needTopic))
    }

    @JvmStatic
    fun action(module: String, event: String, params: Map<String, String?>?) {
        AMSDKLogger.event(module, event, appendCommonInfo("Action", params))
    }

    @JvmStatic
    fun error(module: String, event: String, params: Map<String, String?>?) {
        AMSDKLogger.event(module, event, appendCommonInfo("Error", params))
    }

    /**
     * Sends the same payload and topic as event with needTopic true.
     */
    @JvmStatic
    fun debug(module: String, event: String, params: Map<String, String?>?) {
        AMSDKLogger.event(module, event, appendCommonInfo("Event", params))
    }


    fun enableRecord(enable: Boolean) {
        enableRecord = enable
    }

    // The first call for a stage stores its start time, the second one records its duration.
    @Synchronized
    fun recordProcess(progress:String,happenTime:Long = System.currentTimeMillis(),success: Boolean = true) {
        if (!enableRecord) {
            return
        }
        // The timeline starts at the wall clock of the first accepted call after a reset, not at
        // happenTime.
        if (startRecordTimeStamp == 0L) {
            startRecordTimeStamp = System.currentTimeMillis()
        }

        if (progressMap == null)
            progressMap = HashMap()
        // Removing the start means a third call for the same stage opens a new pair. For example,
        // a start at 1000 and an end at 1600 add a record with duration 600 and start 1000.
        if (progressMap?.containsKey(progress) == true) {
            if (progressRecords == null) {
                progressRecords = LinkedList()
            }
            val start = progressMap?.remove(progress) ?: System.currentTimeMillis()
            progressRecords?.add(ProgressRecord(progress,happenTime - start,success,start))
        } else {
            progressMap?.put(progress,happenTime)
        }
    }

    @Synchronized
    fun count(progress:String) {
        if (!enableRecord) {
            return
        }
        if (countsMap == null) {
            countsMap = HashMap<String,Int>()
        }
        // Increments the stored count; the first call stores 1, so three calls leave 3.
        if (countsMap?.containsKey(progress) == true) {
            val count = countsMap?.remove(progress) ?: 0
            countsMap?.put(progress,count + 1)
        } else {
            countsMap?.put(progress,1)
        }
    }

    @Synchronized
    fun checkAndPrintJoinProcess(){
        // The check against false also returns when the list has never been created.
        if (progressRecords?.isEmpty() != false) {
            return
        }
        AMSDKMonitor.event(module = "conference", event = "meetingStage", params = mapOf(
            "stages" to   json {
                "duration" to System.currentTimeMillis() - startRecordTimeStamp
                "stages" to progressRecords
            }.toJSONString()
        ))
        // Clearing the records and zeroing the timestamp lets the next recordProcess call begin a
        // fresh timeline; unmatched starts in progressMap are kept.
        progressRecords?.clear()
        startRecordTimeStamp = 0L
    }

    /**
     * Initialised along with the object, so it is ready before any appendCommonInfo call even
     * though it is declared last.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
    /**
     * One finished stage: its name, elapsed milliseconds, success flag and start time, serialised
     * inside the meetingStage event.
     */
    private class ProgressRecord(
        val name :String,
        val durataion :Long,
        val result :Boolean,
        val start :Long
    ):
        AMSDKProguardKeep
}

/*
 * Turns a finished RTC stats query into one JSON object and hands it on through the main-thread
 * scheduler. Each ssrc report is flattened through the manager and appended to an audio or video
 * array by its mediaType, with send or receive flags added; VideoBwe reports are stored under
 * their own key. A failed query, or a null or empty report array, schedules the failure action
 * instead.
 */
package com.obravex.meeting.impl

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.obravex.mediasdk.connection.AMRTCStatsCallback
import com.obravex.mediasdk.connection.AMRTCStatsReport
import com.obravex.meeting.api.AMSDKMediaStatusCallBack
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.utils.AMSDKSchedulerUtils

internal class MediaStatsCallback(
    val manager: AMSDKMeetingManagerImpl,
    val callback: AMSDKMediaStatusCallBack
): AMRTCStatsCallback {
    override fun onCompleted(success: Boolean, statusReports: Array<out AMRTCStatsReport>?) {
        // Both success being false and an empty report array lead to the failure branch.
        if (success && !(statusReports.isNullOrEmpty())) {
            val stats = JSONObject()
            statusReports?.forEach { stat ->
                if (TextUtils.equals("ssrc", stat.type)) {
                    val statsMap:JSONObject = JSONObject()
                    manager.convertStatsValuesToMap(stat.values, statsMap)

                    // An ssrc report whose mediaType is missing or is neither audio nor video
                    // matches no branch and is dropped.
                    val mediaType: String? = statsMap.getString("mediaType")
                    if (TextUtils.equals("audio", mediaType)) {
                        // bytesRecv is checked only when bytesSent is absent, so an audio entry
                        // gets at most one flag.
                        if (statsMap.containsKey("bytesSent")) {
                            statsMap["sendAudio"] = true
                        } else if (statsMap.containsKey("bytesRecv")) {
                            statsMap["receiveAudio"] = true
                        }
                        // The array is created on the first audio report and written back each
                        // time, so two audio ssrc reports give one array of two entries.
                        val audioArr: JSONArray = stats.get("audio") as? JSONArray ?: JSONArray()

                        audioArr.add(statsMap)
                        stats["audio"] = audioArr
                    } else if (TextUtils.equals("video", mediaType)) {
                        // Video entries are only ever flagged for receiving; send-side video
                        // entries are appended without a flag.
                        if (statsMap.containsKey("bytesRecv")) {
                            statsMap["receiveVideo"] = true
                        }
                        val videoArr :JSONArray = stats.get("video") as? JSONArray ?: JSONArray()
                        videoArr.add(statsMap)
                        stats["video"] = videoArr
                    }
                } else if ("VideoBwe" == stat.type) {
                    val statsMap:JSONObject = JSONObject()
                    manager.convertStatsValuesToMap(stat.values, statsMap)
                    // Keyed by the report type, so a later VideoBwe report replaces an earlier
                    // one.
                    stats[stat.type] = statsMap
                }
            }
            AMSDKLogger.debug("AMSDKMeetingManager","getMediaStats ${JSON.toJSONString(stats)}")
            AMSDKSchedulerUtils.scheduleMain(MediaStatsSuccessAction(this, stats))
        } else {
            AMSDKSchedulerUtils.scheduleMain(MediaStatsFailureAction(this))
        }

    }

}

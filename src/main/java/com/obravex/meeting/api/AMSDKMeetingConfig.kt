/*
 * Collects the settings needed to join a meeting into one key/value map. The string constants name
 * the map's keys, and Builder holds a value for each setting, with defaults for the boolean flags.
 * build() checks the required inputs, then merges every setter value into the map that already
 * holds any addExtraParams entries, and returns that map. The result is the builder's own HashMap,
 * so a second build() call merges into the entries written by the first.
 */
package com.obravex.meeting.api

import android.content.Context
import android.text.TextUtils
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.api.render.AMSDKEglBase

/**
 * The configurations data using to join meeting.
 */
object AMSDKMeetingConfig {

    /**
     * Keys of the map returned by build(); each one is written there by build() even when its
     * builder value is null.
     */
    const val KEY_USER_ID = "userId"
    const val KEY_MEMBER_UUID = "memberUuid"
    const val KEY_APP_ID = "clientAppId"
    const val KEY_MEETING_TOKEN = "meetingToken"
    const val KEY_MEETING_DOMAIN = "meetingDomain"
    const val KEY_MEETING_CODE = "meetingCode"
    const val KEY_MEETING_UUID = "meetingUuid"
    const val KEY_SPEAKER_ENABLED = "speakerEnabled"
    const val KEY_CAMERA_OPEN = "cameraOpen"
    const val KEY_MUTE_AUDIO = "muteAudio"
    const val KEY_SUPPORT_VIDEO = "supportVideo"
    const val KEY_RECEIVE_VIDEO = "receiveVideo"
    const val KEY_USER_NAME = "userName"
    const val KEY_AEC_DUMP_ENABLED = "aecDumpEnabled"
    const val KEY_AEC_DUMP_FILE_LIMITED_SIZE = "aecDumpFileLimitSize"
    const val KEY_AEC_DUMP_FILE_PATH = "aecDumpFilePath"
    const val KEY_APP_CONTEXT = "appContext"
    const val KEY_EGL_BASE = "eglBase"
    const val KEY_ENABLE_PERMISSION_CHECK = "permissionCheck"
    const val KEY_CLIENT_TYPE = "ClientType"
    const val KEY_LOGGER_PRINTER = "loggerPrinter"
    const val KEY_SECURE_TRANSPORT = "secureTransport"

    /**
     * appContext and meetingId are fixed at construction, but meetingId is only checked for
     * emptiness when build() runs.
     */
    class Builder(private val appContext: Context, private val meetingId: String) {


        private var userId: String? = null
        private var memberUuid: String? = null
        private var clientAppId: String? = null
        private var meetingToken: String? = null
        private var meetingDomain: String? = null
        private var meetingCode: String? = null
        private var clientType: String? = null
        private var userName: String? = null
        private var loggerPrinter: AMSDKLoggerPrinter? = null

        /**
         * Without setters, the speaker and camera start open, video is supported and received,
         * audio is not muted and the AEC dump is off.
         */
        private var defaultSpeakerOpen: Boolean = true
        private var supportVideo: Boolean = true
        private var defaultCameraOpen: Boolean = true
        private var defaultMuteAudio: Boolean = false
        private var defaultReceiveVideo: Boolean = true
        private var enableAecDump: Boolean = false
        /**
         * Passed through unchanged as KEY_AEC_DUMP_FILE_LIMITED_SIZE when setEnableAecDump is
         * never called.
         */
        private var aecDumpFileLimitSize: Int = -1
        private var aecDumpFilePath: String? = null

        private var eglBase: AMSDKEglBase? = null
        /**
         * Filled first by addExtraParams, then completed by build() and returned as the result.
         */
        private val paramsMap = HashMap<String, Any?>()

        /**
         * Defaults to true and goes out under KEY_SECURE_TRANSPORT.
         */
        private var secureTransPort: Boolean = true

        fun setMemberUuid(uuid: String): Builder {
            memberUuid = uuid
            return this
        }

        fun setUserId(userId: String): Builder {
            this.userId = userId
            return this
        }

        fun setAppId(appId: String): Builder {
            this.clientAppId = appId
            return this
        }

        fun setUserName(userName: String?): Builder {
            this.userName = userName
            return this
        }

        fun setOpenSpeakerDefault(open: Boolean): Builder {
            this.defaultSpeakerOpen = open
            return this
        }

        fun setOpenCameraDefault(open: Boolean): Builder {
            this.defaultCameraOpen = open
            return this
        }

        fun setDefaultMuteAudio(mute: Boolean): Builder {
            this.defaultMuteAudio = mute
            return this
        }

        fun setMeetingToken(meetingToken: String): Builder {
            this.meetingToken = meetingToken
            return this
        }

        fun setMeetingCode(meetingCode: String): Builder {
            this.meetingCode = meetingCode
            return this
        }

        fun setClientType(clientType: String): Builder {
            this.clientType = clientType
            return this
        }

        fun setMeetingDomain(meetingDomain: String): Builder {
            this.meetingDomain = meetingDomain
            return this
        }

        fun setReceiveVideoDefault(receive: Boolean): Builder {
            this.defaultReceiveVideo = receive
            return this
        }

        fun setLoggerPrinter(loggerPrinter: AMSDKLoggerPrinter): Builder {
            this.loggerPrinter = loggerPrinter
            return this
        }

        fun setSupportVideo(support: Boolean): Builder {
            this.supportVideo = support
            return this
        }

        fun setEglBase(eglBase: AMSDKEglBase): Builder {
            this.eglBase = eglBase
            return this
        }

        /**
         * A key equal to a KEY_ constant overrides the matching setter unless the value given here
         * is null. Any other key passes through build() untouched.
         */
        fun addExtraParams(key: String, property: Any?): Builder {
            paramsMap[key] = property
            return this
        }

        fun setSecurityTransport(enable: Boolean): Builder {
            this.secureTransPort = enable
            return this
        }

        /**
         * Enables or disables the AEC dump with a file size limit and an optional file path.
         */
        fun setEnableAecDump(enable: Boolean, limitFileSize: Int, filePath: String? = null): Builder {
            enableAecDump = enable
            aecDumpFileLimitSize = limitFileSize
            aecDumpFilePath = filePath
            return this
        }

        /**
         * Throws IllegalArgumentException before any entry is written if meetingId is empty or no
         * eglBase was set.
         */
        fun build(): Map<String, *> {

            // TextUtils.isEmpty is true for both an empty string and null.
            if (TextUtils.isEmpty(meetingId)) {
                throw IllegalArgumentException("meetingUuid is empty, you should set your meetingId first")
            }

            if (null == eglBase) {
                throw IllegalArgumentException("you should set your elgBase first")
            }

            // Every setting goes through checkAndPutData. For example, addExtraParams(KEY_USER_ID,
            // "a") with setUserId("b") leaves "a", while addExtraParams(KEY_USER_ID, null) with
            // setUserId("b") gives "b".
            checkAndPutData(KEY_APP_CONTEXT, appContext)
            checkAndPutData(KEY_USER_ID, userId)
            checkAndPutData(KEY_EGL_BASE, eglBase)
            checkAndPutData(KEY_MEETING_UUID, meetingId)
            checkAndPutData(KEY_MEETING_CODE, meetingCode)
            checkAndPutData(KEY_MEMBER_UUID, memberUuid)
            checkAndPutData(KEY_MEETING_TOKEN, meetingToken)
            checkAndPutData(KEY_MEETING_DOMAIN, meetingDomain)
            checkAndPutData(KEY_SPEAKER_ENABLED, defaultSpeakerOpen)
            checkAndPutData(KEY_CAMERA_OPEN, defaultCameraOpen)
            checkAndPutData(KEY_SUPPORT_VIDEO, supportVideo)
            checkAndPutData(KEY_RECEIVE_VIDEO, defaultReceiveVideo)
            checkAndPutData(KEY_AEC_DUMP_ENABLED, enableAecDump)
            checkAndPutData(KEY_AEC_DUMP_FILE_LIMITED_SIZE, aecDumpFileLimitSize)
            checkAndPutData(KEY_AEC_DUMP_FILE_PATH, aecDumpFilePath)
            checkAndPutData(KEY_APP_ID, clientAppId)
            checkAndPutData(KEY_USER_NAME, userName)
            checkAndPutData(KEY_LOGGER_PRINTER, loggerPrinter)
            checkAndPutData(KEY_MUTE_AUDIO, defaultMuteAudio)
            checkAndPutData(KEY_CLIENT_TYPE, clientType)
            checkAndPutData(KEY_SECURE_TRANSPORT, secureTransPort)

            // After one build(), every KEY_ entry is present. A later build() therefore replaces
            // only the entries that are still null, so setter changes made between two calls do
            // not reach keys that already hold a value.
            return paramsMap
        }

        // Extra params win, unless they were set to null and a value is available.
        private fun checkAndPutData(key: String, value: Any?) {
            if (paramsMap.containsKey(key)) {
                // When both the existing entry and the new value are null, the entry stays null.
                if (null != value && null == paramsMap[key]) {
                    paramsMap[key] = value
                }
            } else {
                paramsMap[key] = value
            }
        }
    }
}

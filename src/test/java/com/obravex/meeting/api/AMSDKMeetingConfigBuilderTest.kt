/*
 * Robolectric tests check how the meeting config builder merges extra params with its own setters,
 * and that build throws for an empty meeting id or a missing EGL base.
 */
package com.obravex.meeting.api

import android.content.Context
import com.obravex.meeting.api.render.AMSDKEglBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AMSDKMeetingConfigBuilderTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun extraParamsWinUnlessNull() {
        val eglBase = AMSDKEglBase()
        // The user id comes from the extra params even though setUserId is called after, while the
        // null extra token leaves the builder's token in place; meeting id and EGL base land under
        // their own keys.
        val configs = AMSDKMeetingConfig.Builder(context, "meeting-1")
            .addExtraParams(AMSDKMeetingConfig.KEY_USER_ID, "extra-user")
            .addExtraParams(AMSDKMeetingConfig.KEY_MEETING_TOKEN, null)
            .setUserId("builder-user")
            .setMeetingToken("builder-token")
            .setEglBase(eglBase)
            .build()
        assertEquals("extra-user", configs[AMSDKMeetingConfig.KEY_USER_ID])
        assertEquals("builder-token", configs[AMSDKMeetingConfig.KEY_MEETING_TOKEN])
        assertEquals("meeting-1", configs[AMSDKMeetingConfig.KEY_MEETING_UUID])
        assertEquals(eglBase, configs[AMSDKMeetingConfig.KEY_EGL_BASE])
    }

    @Test
    fun emptyMeetingIdOrMissingEglBaseThrows() {
        // Each case meets only one of the two requirements, so each throw is tied to the other
        // one.
        assertThrows(IllegalArgumentException::class.java) {
            AMSDKMeetingConfig.Builder(context, "").setEglBase(AMSDKEglBase()).build()
        }
        assertThrows(IllegalArgumentException::class.java) {
            AMSDKMeetingConfig.Builder(context, "meeting-1").setUserId("u").build()
        }
    }
}

/*
 * How video fits its view; the render view keeps one type for matching orientation and one for
 * mismatched.
 */
package com.obravex.meeting.api.render

enum class AMSDKScalingType {
    SCALE_ASPECT_FIT,
    SCALE_ASPECT_FILL,
    SCALE_ASPECT_BALANCED
}

/*
 * Camera direction; UNSPECIFIED makes switchCamera take the next camera.
 */
package com.obravex.meeting.api.device

enum class AMSDKCameraDeviceFacing {
    UNSPECIFIED,
    FRONT,
    BACK
}

// Stands in for the media engine's factory (com.obravex.mediasdk is not served); only its callback type is used.
package com.obravex.mediasdk.rtc

class AMRTCMediaFactory {
    interface SwitchDeviceCallBack {
        fun onDeviceSwitchCompleted(success: Boolean, errorCode: Int, errorMsg: String?)
    }
}

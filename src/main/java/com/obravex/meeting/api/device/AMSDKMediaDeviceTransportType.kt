/*
 * How a device is attached; audio outputs map only to built-in or Bluetooth.
 */
package com.obravex.meeting.api.device

enum class AMSDKMediaDeviceTransportType {
    TRANSPORT_TYPE_BUILT_IN,
    TRANSPORT_TYPE_BLUETOOTH,
    TRANSPORT_TYPE_USB
}

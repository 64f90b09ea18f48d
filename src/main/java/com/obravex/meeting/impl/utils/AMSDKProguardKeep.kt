package com.obravex.meeting.impl.utils

/**
 * Marker for classes whose names and members must survive shrinking (serialized or loaded by name).
 */
interface AMSDKProguardKeep

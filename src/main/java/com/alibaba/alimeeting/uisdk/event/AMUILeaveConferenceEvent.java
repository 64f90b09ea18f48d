/*
 * Marker object with no fields; its type alone is the message.
 */
package com.alibaba.alimeeting.uisdk.event;

public class AMUILeaveConferenceEvent {
    public AMUILeaveConferenceEvent() {
    }
}

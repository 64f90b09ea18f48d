/*
 * Message object carrying a single public, mutable flag set at construction.
 */
package com.alibaba.alimeeting.uisdk.event;

public class AMUIQuitMeetingEvent {
    public boolean isLeft;

    public AMUIQuitMeetingEvent(boolean isLeft) {
        this.isLeft = isLeft;
    }
}

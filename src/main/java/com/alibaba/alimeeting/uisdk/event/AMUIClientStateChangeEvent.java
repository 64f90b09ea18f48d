/*
 * Pairs one meeting client with the status event reported for it. Both references are final and
 * set once in the constructor.
 */
package com.alibaba.alimeeting.uisdk.event;

import com.obravex.meeting.api.member.AMSDKMeetingClient;
import com.obravex.meeting.api.member.AMSDKStatusEvent;

public class AMUIClientStateChangeEvent {

    public AMUIClientStateChangeEvent(AMSDKMeetingClient client, AMSDKStatusEvent event){
        this.mClient = client;
        this.mEvent = event;
    }

    public AMSDKStatusEvent getEvent(){
        return mEvent;
    }

    public AMSDKMeetingClient getClient(){
        return mClient;
    }

    private final AMSDKStatusEvent mEvent;
    private final AMSDKMeetingClient mClient;

}

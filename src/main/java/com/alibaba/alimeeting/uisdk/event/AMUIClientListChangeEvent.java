/*
 * Holds a client-list event together with the list of meeting clients it goes with. The
 * constructor keeps the list reference it is given, not a copy, so later changes to that list show
 * through getClients.
 */
package com.alibaba.alimeeting.uisdk.event;

import com.obravex.meeting.api.member.AMSDKClientListEvent;
import com.obravex.meeting.api.member.AMSDKMeetingClient;

import java.util.List;

public class AMUIClientListChangeEvent {

    public AMUIClientListChangeEvent(AMSDKClientListEvent event, List<AMSDKMeetingClient> clients){
        this.mEvent = event;
        this.mClients = clients;
    }

    public AMSDKClientListEvent getEvent(){
        return mEvent;
    }

    public List<AMSDKMeetingClient> getClients(){
        return mClients;
    }

    private AMSDKClientListEvent mEvent;

    private List<AMSDKMeetingClient> mClients;
}

package com.alibaba.alimeeting.uisdk.detail.plugins.member;

import androidx.annotation.NonNull;

import com.obravex.meeting.api.member.AMSDKMeetingClient;

import java.util.List;

/**
 * Receives the admitted and waiting client lists in one call; neither list may be null.
 */
public interface IAMUIMemberListView {

    /**
     * waitingClients is passed apart from clients, so a view can show both lists.
     */
    void onMeetingClientsReady(@NonNull List<AMSDKMeetingClient> clients, @NonNull List<AMSDKMeetingClient> waitingClients);
}

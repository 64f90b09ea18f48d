package com.alibaba.alimeeting.uisdk.detail.plugins.member;

import androidx.annotation.NonNull;

import com.obravex.meeting.api.member.AMSDKMeetingClient;

import java.util.List;

/**
 * Receives the user and meeting-room client lists in one call; neither list may be null.
 */
public interface IAMUIMemberListView {

    /**
     * roomClients is passed apart from userClients, so a view can show both lists.
     */
    void onMeetingClientsReady(@NonNull List<AMSDKMeetingClient> userClients, @NonNull List<AMSDKMeetingClient> roomClients);
}

/*
 * Holds the page and action names passed to event tracking for the meeting screens. Constants are
 * grouped by screen: the detail page, invites, participants and permissions, the more-actions
 * panel, emoji, chat and a few standalone events. Callers pair a PAGE_ value with an ACTION_
 * value. Each string is the exact value that gets reported, so renaming one changes the recorded
 * data.
 */
package com.alibaba.alimeeting.uisdk.detail.utils;

public class AMUIMeetingUTConst {

    /**
     * Page name for the main meeting screen; the tap actions below are its toolbar buttons.
     */
    public static final String PAGE_MEETING_DETAIL = "PageMeetingDetail";
    public static final String ACTION_TAP_LEAVE_MEETING = "tapLeaveMeeting";

    public static final String ACTION_TAP_MICROPHONE = "tapMicrophone";
    public static final String ACTION_TAP_CAMERA = "tapCamera";
    public static final String ACTION_TAP_SPEAKER = "tapSpeaker";
    public static final String ACTION_TAP_MORE_ACTION = "tapMoreAction";
    public static final String ACTION_TAP_MEMBER = "tapMeetingParticipants";
    public static final String ACTION_TAP_CHAT = "tapMeetingChat";
    public static final String ACTION_TAP_EMOJI = "tapMeetingEmoj";

    /**
     * Invite sheet page and the ways a user can share the meeting.
     */
    public static final String PAGE_MEETING_INVITE = "PageMeetingInvite";
    public static final String ACTION_INVITE_BY_COPY_INFO = "tapInviteByCopyInfo";
    public static final String ACTION_INVITE_BY_COPY_LINK = "tapInviteByCopyLink";
    public static final String ACTION_INVITE_BY_EMAIL = "tapInviteByEmail";
    public static final String ACTION_INVITE_BY_SMS_MESSAGE = "tapInviteBySMS";
    public static final String ACTION_INVITE_BY_COPY_MEETING_ID = "tapInviteByCopyMeetingId";


    /**
     * Both participant page names share the same string, so events from the two cannot be told
     * apart by page name.
     */
    public static final String PAGE_PARTICIPANTS_PARENT = "PageParticipants";
    public static final String PAGE_PARTICIPANTS_LIST = "PageParticipants";
    public static final String PAGE_PARTICIPANTS_PERMISSION_APPLY_LIST = "PagePermissionApplies";
    public static final String PAGE_CLIENT_OPERATE = "PageClientOperation";
    public static final String PAGE_CLIENT_PERMISSION_SETTINGS = "PageClientPermissionSettings";
    public static final String PAGE_HOST_MEETING_SETTINGS = "PageHostMeetingSettings";
    /**
     * The constant name and its string value differ; the string is what gets reported.
     */
    public static final String ACTION_HANDUP_CLIENT = "hangUpClient";
    public static final String ACTION_MUTE_CLIENT = "muteClient";
    public static final String ACTION_TAP_MUTEALL = "tapMuteAll";
    public static final String ACTION_TAP_CANCEL = "tapCancel";

    /**
     * More-actions panel. The constant name spells MOOR while its value spells More.
     */
    public static final String PAGE_MOOR_ACTION = "PageMoreAction";
    public static final String ACTION_TAP_SWITCHCAMERA = "tapSwitchCamera";
    public static final String ACTION_TAP_CHANGE_BEAUTIFY = "tapChangeBeautify";
    // 美颜按钮状态变更
    public static final String ACTION_BEAUTIFY_STATUS_CHANGED = "beautifyStatusChanged";
    public static final String ACTION_FULL_SCREEN = "fullScreen";
    /**
     * Reported name for the meeting duration event.
     */
    public static final String ACTION_MEETING_DURATION = "meetingDuration";

    /**
     * Emoji panel page. The action string selectEmoj is reported when an emoji is sent.
     */
    public static final String PAGE_MEETING_EMOJI = "PageEmoji";
    public static final String ACTION_TAP_SEND_EMOJ = "selectEmoj";

    /**
     * Chat page and its send action.
     */
    public static final String PAGE_MEETING_CHAT = "PageMeetingChat";
    public static final String ACTION_CHAT_SEND = "sendChat";


    /**
     * Events not tied to one of the page constants above, such as listing invitees and a
     * successful join.
     */
    public static final String ACTION_LIST_INVITE_PEOPLE = "listInvitePeople";
    public static final String ACTION_LIST_INVITE_ROOM = "listInviteRoom";
    public static final String ACTION_JOIN_MEETING_SUCCESS = "JoinMeetingSucceeded";

    /**
     * Reported when the grid's save-flow setting changes.
     */
    public static final String ACTION_GRID_SAVE_FLOW = "changeSaveFlow";
}

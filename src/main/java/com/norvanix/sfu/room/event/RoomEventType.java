package com.norvanix.sfu.room.event;

/**
 * Enum of all event types
 */
public enum RoomEventType {
    /** Room created event */
    CREATED,
    /** Participant joined room event */
    JOINED,
    /** Participant left room event */
    LEFT,
    /** Detached event */
    DETACHED,
    /** Participant evicted event */
    EVICTED,
    /** Add tracks event */
    ADD_TRACKS,
    /** Remove tracks event */
    REMOVE_TRACKS,
    /** Track quality state event */
    TRACK_QUALITY_STATE,
    /** Message event */
    MESSAGE,
    /** Control message event */
    CONTROL_MESSAGE,
    /** Remote sdp event */
    REMOTE_SDP,
    /** Mute tracks event */
    MUTE_TRACKS,
    /** Update participant list event */
    PARTICIPANT_LIST,
    /** Role assigned event */
    ROLE_ASSIGNED,

    /** Message event */
    SFU_MESSAGE,
    /** Message state event */
    SFU_MESSAGE_STATE,
    /** List of SFU visible users event */
    SFU_USER_LIST,
    /** User events with date from calendar for event message update */
    SFU_USER_CALENDAR,
    /** Chat metadata event */
    SFU_USER_CHATS,
    /** List of chat Ids with public access */
    SFU_PUBLIC_CHANNELS,
    // Specific chat Id metadata event
    SFU_CHAT_LOADED,
    /** New chat event */
    SFU_NEW_CHAT,
    /** Update chat event */
    SFU_UPDATE_CHAT,
    /** Delete chat event */
    SFU_CHAT_DELETED,

    /** Operation failed event */
    OPERATION_FAILED,

    /** List of participants who wait for room entrance */
    SFU_WAITING_LIST,
    /** Update event status in the waiting room */
    SFU_WAITING_ROOM_UPDATE,
    /** Acknowledge of message delivery */
    ACK,
    //Update event for contact list
    SFU_CONTACT_UPDATE,
    //Update event for invites
    SFU_CONTACT_INVITE,
    //Event when the contact has removed from the contact list
    SFU_CONTACT_REMOVED,
}

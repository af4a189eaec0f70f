/*
 * Event telling a user that they were added to a chat, with their view of it; no room name.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.storage.chat.user.UserSpecificChatInfo;

/**
 * The user became a member of a chat.
 */
public class SFUUserNewChatEvent extends AbstractRoomEvent {
    private final UserSpecificChatInfo info;

    public SFUUserNewChatEvent(UserSpecificChatInfo info) {
        super(RoomEventType.SFU_NEW_CHAT);
        this.info = info;
    }

    public UserSpecificChatInfo getInfo() {
        return info;
    }
}

/*
 * Event telling a user that one of their chats changed, with their view of it; no room name.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.storage.chat.user.UserSpecificChatInfo;

/**
 * A chat of the user changed.
 */
public class SFUUserUpdateChatEvent extends AbstractRoomEvent {
    private final UserSpecificChatInfo info;

    public SFUUserUpdateChatEvent(UserSpecificChatInfo info) {
        super(RoomEventType.SFU_UPDATE_CHAT);
        this.info = info;
    }

    public UserSpecificChatInfo getInfo() {
        return info;
    }
}

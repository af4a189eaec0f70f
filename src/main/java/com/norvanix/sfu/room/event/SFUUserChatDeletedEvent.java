package com.norvanix.sfu.room.event;

import com.norvanix.sfu.storage.chat.user.UserSpecificChatInfo;

/**
 * A chat was deleted, or the user left it.
 */
public class SFUUserChatDeletedEvent extends AbstractRoomEvent {
    private final UserSpecificChatInfo info;

    public SFUUserChatDeletedEvent(UserSpecificChatInfo info) {
        super(RoomEventType.SFU_CHAT_DELETED);
        this.info = info;
    }

    public UserSpecificChatInfo getInfo() {
        return info;
    }
}

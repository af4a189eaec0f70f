/*
 * Event listing the user's chats, each as the user's own view of it; it is built without a room
 * name.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.storage.chat.user.UserSpecificChatInfo;

import java.util.List;

/**
 * The chats of the user.
 */
public class SFUUserChatsEvent extends AbstractRoomEvent {
    private final List<UserSpecificChatInfo> chats;

    public SFUUserChatsEvent(List<UserSpecificChatInfo> chats) {
        super(RoomEventType.SFU_USER_CHATS);
        this.chats = chats;
    }

    public List<UserSpecificChatInfo> getChats() {
        return chats;
    }
}

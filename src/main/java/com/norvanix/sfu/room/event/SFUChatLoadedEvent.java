/*
 * Event carrying a loaded chat; it is built with a type only and no room name.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.handler.data.Chat;

/**
 * A chat loaded with its messages.
 */
public class SFUChatLoadedEvent extends AbstractRoomEvent {
    private final Chat chat;

    public SFUChatLoadedEvent(Chat chat) {
        super(RoomEventType.SFU_CHAT_LOADED);
        this.chat = chat;
    }

    public Chat getChat() {
        return chat;
    }
}

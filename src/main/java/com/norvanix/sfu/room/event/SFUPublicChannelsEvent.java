/*
 * Event listing the channels that are not private, each as the user's own view of the chat; it is
 * built without a room name.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.storage.chat.user.UserSpecificChatInfo;

import java.util.List;

/**
 * The channels that are not private.
 */
public class SFUPublicChannelsEvent extends AbstractRoomEvent {
    private final List<UserSpecificChatInfo> channels;

    public SFUPublicChannelsEvent(List<UserSpecificChatInfo> channels) {
        super(RoomEventType.SFU_PUBLIC_CHANNELS);
        this.channels = channels;
    }

    public List<UserSpecificChatInfo> getChannels() {
        return channels;
    }
}

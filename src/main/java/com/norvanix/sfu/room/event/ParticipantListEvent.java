package com.norvanix.sfu.room.event;

import java.util.List;

/**
 * The nicknames of the others in the room, sent to a newcomer.
 */
public class ParticipantListEvent extends AbstractRoomEvent {
    private final List<String> participants;

    public ParticipantListEvent(List<String> participants, String roomName) {
        super(RoomEventType.PARTICIPANT_LIST, roomName);
        this.participants = participants;
    }

    public List<String> getParticipants() {
        return participants;
    }
}

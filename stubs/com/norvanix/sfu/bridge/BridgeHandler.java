package com.norvanix.sfu.bridge;

import com.norvanix.sfu.room.Room;
import com.norvanix.sfu.room.RoomListener;
import com.norvanix.sfu.session.Participant;
import com.norvanix.sfu.session.track.MediaTrack;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the bridge that links a room to the same room on other servers, which are outside
 * this program. It follows the room as the bridge does and logs what it would relay to them.
 */
public class BridgeHandler implements RoomListener {
    private static final Logger log = LoggerFactory.getLogger(BridgeHandler.class);
    private final Room room;

    public BridgeHandler(Room room) {
        this.room = room;
        room.addListener(this);
    }

    @Override
    public void joined(Participant participant) {
        log.info("Bridge " + room.getName() + ": " + participant.getNickname() + " joined");
    }

    @Override
    public void left(Participant participant) {
        log.info("Bridge " + room.getName() + ": " + participant.getNickname() + " left");
    }

    @Override
    public void addTracks(Participant participant, List<MediaTrack> tracks) {
        log.info("Bridge " + room.getName() + ": " + participant.getNickname() + " publishes " + tracks);
    }

    @Override
    public void removeTracks(Participant participant, List<MediaTrack> tracks) {
        log.info("Bridge " + room.getName() + ": " + participant.getNickname() + " unpublishes " + tracks);
    }
}

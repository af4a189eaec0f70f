/*
 * Contract for one conference room. The abstract methods cover joining, leaving, track control,
 * messaging and lookups. The default methods add alternate names that each delegate to one
 * abstract method, so an implementation writes only the core set.
 */
package com.norvanix.sfu.room;

import com.norvanix.sfu.context.SfuContext;
import com.norvanix.sfu.room.event.data.ControlMessage;
import com.norvanix.sfu.room.event.data.DataChannelMessage;
import com.norvanix.sfu.room.exception.RestrictedAccessException;
import com.norvanix.sfu.session.Participant;
import com.norvanix.sfu.stats.RoomStats;
import com.norvanix.sfu.track.TrackRegistry;

/**
 * A conference room: its participants, the forwarding of their tracks, and the room events.
 */
public interface Room {

    void addListener(RoomListener listener);

    void removeListener(RoomListener listener);

    /**
     * Throws RestrictedAccessException when entry is refused; RoomManager passes it on to its
     * caller after the room already exists.
     */
    void join(Participant participant, String pin, String internalMessageId) throws RestrictedAccessException;

    /**
     * Unlike detach, this is the path AbstractSFUHandler.leaveRoom takes, passing the request's
     * message id.
     */
    void leave(Participant participant, String internalMessageId);

    /**
     * Takes the participant out of the room and keeps its session open.
     */
    void detach(Participant participant);

    boolean changeQuality(Participant participant, String trackId, String quality, String tid);

    void muteTrack(Participant participant, String trackId, boolean mute);

    void evict(String sessionId);

    /**
     * RoomManager.destroyRoom calls this after removing the room from its map.
     */
    void evictAll();

    void relayDataMessage(Participant sender, DataChannelMessage message);

    /**
     * Returns whether the message was sent.
     */
    boolean sendControlMessage(Participant sender, ControlMessage message);

    SfuContext getContext();

    RoomStats getStats();

    String getName();

    String getPin();

    /**
     * A Boolean object, not a primitive.
     */
    Boolean isEmpty();

    int getSessionCount();

    Participant findSession(String nickname);

    TrackRegistry getTrackRegistry();

    /**
     * Room names are unique, so the name is the id.
     */
    default String getId() {
        return getName();
    }

    default SfuContext getLoggerFactory() {
        return getContext();
    }

    default Participant getParticipant(String nickname) {
        return findSession(nickname);
    }

    default int getParticipantCount() {
        return getSessionCount();
    }

    /**
     * Unboxes the Boolean from isEmpty.
     */
    default boolean isVacant() {
        return isEmpty();
    }

    default boolean deliver(Participant sender, ControlMessage message) {
        return sendControlMessage(sender, message);
    }

    /**
     * Goes through detach, so the participant's session stays open.
     */
    default void removeParticipant(Participant participant) {
        detach(participant);
    }
}

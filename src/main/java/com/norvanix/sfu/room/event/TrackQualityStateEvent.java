package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.TrackQualityInfo;
import com.norvanix.sfu.room.event.data.TrackQualityStateInfo;
import com.norvanix.sfu.room.event.data.TracksQualityInfo;
import com.norvanix.sfu.session.track.MediaTrack;

/**
 * Track quality state cmd
 */
public class TrackQualityStateEvent extends AbstractRoomEvent {
    /**
     * Stays null when only the room name constructor is used.
     */
    private TracksQualityInfo info;

    /**
     * Constructor
     *
     * @param roomName room name
     */
    public TrackQualityStateEvent(String roomName) {
        super(RoomEventType.TRACK_QUALITY_STATE, roomName);
    }

    /**
     * Constructor
     *
     * @param info     track quality info
     * @param roomName room name
     */
    public TrackQualityStateEvent(TracksQualityInfo info, String roomName) {
        // Chains through the room-only constructor and then sets info, so the message id stays
        // null here.
        this(roomName);
        this.info = info;
    }

    /**
     * Constructor
     *
     * @param info      track quality info
     * @param roomName  room name
     * @param messageId messageId property
     */
    public TrackQualityStateEvent(TracksQualityInfo info, String roomName, String messageId) {
        this(info, roomName);
        // The chained constructors carry no message id, so it is applied afterwards through the
        // setter.
        setInternalMessageId(messageId);
    }

    /**
     * Constructor
     *
     * @param track     media track
     * @param nickname  publisher nickname
     * @param quality   simulcast layer
     * @param available whether the layer is available
     * @param roomName  room name
     */
    public TrackQualityStateEvent(MediaTrack track, String nickname, String quality, boolean available, String roomName) {
        // Builds info for a single track, keyed by its mid, with the given quality and
        // availability.
        this(new TracksQualityInfo(
            nickname,
            new TrackQualityInfo(track.getMid(),
                new TrackQualityStateInfo(quality, available)
            )
        ), roomName);
    }

    public TracksQualityInfo getInfo() {
        return info;
    }

    public void setInfo(TracksQualityInfo info) {
        this.info = info;
    }
}

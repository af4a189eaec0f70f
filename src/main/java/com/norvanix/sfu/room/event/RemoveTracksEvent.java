package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.TrackInfo;
import com.norvanix.sfu.room.event.data.TracksInfo;
import com.norvanix.sfu.session.track.MediaTrack;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Remove media tracks cmd
 */
public class RemoveTracksEvent extends AbstractRoomEvent {
    /**
     * Stays null when only the room name constructor is used.
     */
    private TracksInfo info;

    /**
     * Constructor
     *
     * @param roomName room name
     */
    public RemoveTracksEvent(String roomName) {
        super(RoomEventType.REMOVE_TRACKS, roomName);
    }

    /**
     * Constructor
     *
     * @param tracks      media tracks
     * @param nickName    tracks owner nickname
     * @param roomName    room name
     */
    public RemoveTracksEvent(List<MediaTrack> tracks, String nickName, String roomName) {
        // This form always marks the tracks as not locked.
        this(tracks, nickName, roomName, false);
    }
    /**
     * Constructor
     *
     * @param tracks      media tracks
     * @param nickName    tracks owner nickname
     * @param roomName    room name
     * @param locked      tracks block
     * @param messageId   messageId property
     */
    public RemoveTracksEvent(List<MediaTrack> tracks, String nickName, String roomName, boolean locked, String messageId) {
        // The four-argument constructor does not take a message id, so it is applied afterwards
        // through the setter.
        this(tracks, nickName, roomName, locked);
        setInternalMessageId(messageId);
    }

    /**
     * Constructor
     *
     * @param tracks      media tracks
     * @param nickName    tracks owner nickname
     * @param roomName    room name
     * @param locked      tracks block
     */
    public RemoveTracksEvent(List<MediaTrack> tracks, String nickName, String roomName, boolean locked) {
        // Unlike AddTracksEvent, no quality is copied, because removal notices only identify
        // tracks.
        super(RoomEventType.REMOVE_TRACKS, roomName);
        Set<TrackInfo> list = new HashSet<>(tracks.size());
        for (MediaTrack track : tracks) {
            TrackInfo info = new TrackInfo();
            info.setId(track.getId());
            info.setType(track.getKind().toString());
            // This placeholder is overwritten two lines below by the track's own content type.
            info.setContentType("UNKNOWN");
            info.setMid(track.getMid());
            info.setMute(track.isMute());
            info.setContentType(track.getContentType());
            list.add(info);
        }
        this.info = new TracksInfo(nickName, list, locked);
    }

    public TracksInfo getInfo() {
        return info;
    }

    public void setInfo(TracksInfo info) {
        this.info = info;
    }
}

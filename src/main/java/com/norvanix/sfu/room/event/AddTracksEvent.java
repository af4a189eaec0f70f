package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.TrackInfo;
import com.norvanix.sfu.room.event.data.TracksInfo;
import com.norvanix.sfu.session.track.MediaTrack;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Add media tracks cmd
 */
public class AddTracksEvent extends AbstractRoomEvent {
    /**
     * Stays null when only the room name constructor is used.
     */
    private TracksInfo info;

    /**
     * Constructor
     *
     * @param roomName room name
     */
    public AddTracksEvent(String roomName) {
        super(RoomEventType.ADD_TRACKS, roomName);
    }

    /**
     * Constructor
     *
     * @param tracks      media tracks
     * @param nickName    tracks owner nickname
     * @param roomName    room name
     */
    public AddTracksEvent(List<MediaTrack> tracks, String nickName, String roomName) {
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
    public AddTracksEvent(List<MediaTrack> tracks, String nickName, String roomName, boolean locked, String messageId) {
        super(RoomEventType.ADD_TRACKS, roomName, messageId);
        // Sized to the input list; a null list throws NullPointerException.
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
            // Quality is set only when the track reports one; otherwise the TrackInfo default
            // remains.
            if (track.hasQuality()) {
                info.setQuality(track.getQuality());
            }
        }
        // The locked flag travels with the track set, not with each track.
        this.info = new TracksInfo(nickName, list, locked);
    }

    /**
     * Constructor
     *
     * @param tracks      media tracks
     * @param nickName    tracks owner nickname
     * @param roomName    room name
     * @param locked      tracks block
     */
    public AddTracksEvent(List<MediaTrack> tracks, String nickName, String roomName, boolean locked) {
        this(tracks, nickName, roomName, locked, null);
    }

    public TracksInfo getInfo() {
        return info;
    }

    public void setInfo(TracksInfo info) {
        this.info = info;
    }
}

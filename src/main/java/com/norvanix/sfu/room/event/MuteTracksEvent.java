/*
 * Room event that reports one track's mute state to clients, wrapped as that participant's
 * TracksInfo.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.TrackInfo;
import com.norvanix.sfu.room.event.data.TracksInfo;
import com.norvanix.sfu.session.track.MediaTrack;

import java.util.Set;

/**
 * A published track was muted or unmuted.
 */
public class MuteTracksEvent extends AbstractRoomEvent {
    private final TracksInfo info;

    /**
     * Copies the track's id, kind as text, mid, mute flag and content type when the event is
     * built, so later changes to the track do not show in it.
     */
    public MuteTracksEvent(MediaTrack track, String nickName, String roomName) {
        super(RoomEventType.MUTE_TRACKS, roomName);
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.setId(track.getId());
        trackInfo.setType(track.getKind().toString());
        trackInfo.setMid(track.getMid());
        trackInfo.setMute(track.isMute());
        trackInfo.setContentType(track.getContentType());
        // Set.of gives an unmodifiable one-element set; locked false marks the track as not a
        // waiting-room preview.
        this.info = new TracksInfo(nickName, Set.of(trackInfo), false);
    }

    public TracksInfo getInfo() {
        return info;
    }
}

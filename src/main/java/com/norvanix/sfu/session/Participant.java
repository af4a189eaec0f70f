package com.norvanix.sfu.session;

import com.norvanix.sfu.session.datachannel.DataChannel;
import com.norvanix.sfu.session.exception.PeerConnectionException;
import com.norvanix.sfu.session.track.MediaTrack;
import com.norvanix.sfu.track.TrackRegistry;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import javax.sdp.SdpException;

/**
 * A participant of a room: a peer session (offer/answer, tracks, listeners) and the channels its
 * client is reached through. SfuSessionImpl is the session; the participant of a client
 * connection also has a user id and the channels, and overrides the defaults that need them.
 */
public interface Participant {

    String getId();

    String getName();

    Negotiation getState();

    void createOffer() throws PeerConnectionException, SdpException, IOException;

    void createAnswer() throws SdpException, IOException, PeerConnectionException;

    void setRemoteSdp(String sdp) throws SdpException, ParseException, PeerConnectionException;

    String getLocalSdp();

    String getRemoteSdp();

    /**
     * Adds this session's copies of the given tracks (none for null) and returns them in the order
     * of the given ones; asks for renegotiation if told to.
     */
    List<MediaTrack> addTracks(List<MediaTrack> tracks, boolean renegotiate);

    /**
     * Disposes this session's tracks that have the ids of the given ones, and returns them.
     */
    List<MediaTrack> removeTracks(List<MediaTrack> tracks);

    List<MediaTrack> getTracks();

    List<MediaTrack> getNonApplicationTracks();

    /**
     * The tracks negotiated before the participant joins a room (null or empty if none); the room
     * forwards those the client sends when it joins.
     */
    List<MediaTrack> getPendingTracks();

    List<MediaTrack> getRetiredTracks();

    Endpoint getLocalEndpoint();

    Endpoint getRemoteEndpoint();

    void close();

    void addListener(SessionListener listener);

    void removeListener(SessionListener listener);

    void setTag(String tag);

    String getTag();

    default String getSessionId() {
        return getId();
    }

    default String getNickname() {
        return getName();
    }

    default Negotiation getNegotiation() {
        return getState();
    }

    default List<MediaTrack> mapTracks(List<MediaTrack> tracks, boolean renegotiate) {
        return addTracks(tracks, renegotiate);
    }

    default List<MediaTrack> mapTracks(List<MediaTrack> tracks) {
        return removeTracks(tracks);
    }

    /**
     * The signalling channel to the client. A session alone has none; the participant of a client
     * connection overrides this.
     */
    default EventChannel getEventChannel() {
        throw new UnsupportedOperationException("Participant " + getId() + " has no event channel");
    }

    default EventChannel getConnection() {
        return getEventChannel();
    }

    default EventChannel getSignaling() {
        return getEventChannel();
    }

    /**
     * The data channel to the client. A session alone has none; the participant of a client
     * connection overrides this.
     */
    default DataChannel getDataChannel() {
        throw new UnsupportedOperationException("Participant " + getId() + " has no data channel");
    }

    /**
     * The external id of the participant's user; a session alone has no user (null). The
     * participant of a client connection overrides this and {@link #setUserId}.
     */
    default String getUserId() {
        return null;
    }

    default void setUserId(String userId) {
        throw new UnsupportedOperationException("Participant " + getId() + " has no user");
    }

    /**
     * Takes the track group of the room it was detached from; a session alone keeps none.
     */
    default void setTrackGroup(TrackRegistry group) {
    }

    /**
     * Applies the client's offer and creates the answer, which {@link #getLocalSdp} then returns.
     * The participant of a client connection overrides this to send the answer to its client.
     */
    default void processOffer(String sdp) throws SdpException, ParseException, PeerConnectionException, IOException {
        setRemoteSdp(sdp);
        createAnswer();
    }
}

/*
 * Implements Participant without any network. The test's calls to publish, stable, send and close
 * play the client and fire the SessionListener callbacks or data channel listener that the room
 * registered. Everything the room sends lands in the public events list (event channel) or data
 * list (data channel). tracks holds both the participant's own published tracks and the copies
 * added for others, while published keeps only its own and feeds getPendingTracks once the state
 * is STABLE. The SDP, endpoint and tag methods do nothing or return null.
 */
package com.norvanix.sfu.room;

import com.norvanix.media.description.MediaDirection;
import com.norvanix.sfu.room.event.AbstractRoomEvent;
import com.norvanix.sfu.room.event.data.DataChannelMessage;
import com.norvanix.sfu.session.Endpoint;
import com.norvanix.sfu.session.EventChannel;
import com.norvanix.sfu.session.Negotiation;
import com.norvanix.sfu.session.Participant;
import com.norvanix.sfu.session.SessionListener;
import com.norvanix.sfu.session.TrackKind;
import com.norvanix.sfu.session.datachannel.DataChannel;
import com.norvanix.sfu.session.datachannel.DataChannelListener;
import com.norvanix.sfu.session.track.MediaTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * A participant without a peer connection: the test plays its client (publishes tracks, reaches
 * STABLE, sends data channel messages) and reads the events it was sent.
 */
public class TestParticipant implements Participant {
    /**
     * Random session id; each track gets it as its session id, and the room's track registry is
     * keyed by it.
     */
    private final String id = UUID.randomUUID().toString();
    private final String name;
    private final String userId;
    private Negotiation state = Negotiation.NEW;
    /**
     * Copy-on-write lists iterate over a snapshot, so a callback can add or remove entries, for
     * example a listener removing itself, while a forEach over the list is running.
     */
    private final List<MediaTrack> tracks = new CopyOnWriteArrayList<>();
    private final List<MediaTrack> published = new CopyOnWriteArrayList<>();
    private final List<SessionListener> listeners = new CopyOnWriteArrayList<>();
    public final List<AbstractRoomEvent> events = new CopyOnWriteArrayList<>();
    public final List<AbstractRoomEvent> data = new CopyOnWriteArrayList<>();
    public DataChannelListener dataListener;
    /**
     * Counts addTracks calls with renegotiate set, including calls with null sources.
     */
    public int renegotiations;

    public TestParticipant(String name) {
        this.name = name;
        this.userId = name + "@users";
    }

    /** The client sends tracks: the session receives them (recvonly). */
    public List<MediaTrack> publish(TrackKind... kinds) {
        List<MediaTrack> added = new ArrayList<>();
        for (TrackKind kind : kinds) {
            // The current track count is part of the id and also gives the mid, so numbering runs
            // across own tracks and copies alike: after one copy, a newly published track gets mid
            // "1".
            MediaTrack track = new MediaTrack(name + "-" + kind + "-" + tracks.size(), String.valueOf(tracks.size()), kind, MediaDirection.recvonly);
            track.setSessionId(id);
            added.add(track);
            tracks.add(track);
        }
        published.addAll(added);
        // Reports the new tracks to the room as remote ones, as an incoming offer would.
        listeners.forEach(l -> l.onAddRemoteTracks(this, added));
        return added;
    }

    public void stable() {
        // The state changes before the callbacks, so a listener that reads getState or
        // getPendingTracks already sees STABLE.
        state = Negotiation.STABLE;
        listeners.forEach(l -> l.onStable(this));
    }

    public void send(DataChannelMessage message) {
        dataListener.onMessage(message);
    }

    public <T extends AbstractRoomEvent> List<T> events(Class<T> type) {
        return events.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    public boolean isClosed() {
        return state == Negotiation.DISPOSED;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Negotiation getState() {
        return state;
    }

    @Override
    public void createOffer() {
    }

    @Override
    public void createAnswer() {
    }

    @Override
    public void setRemoteSdp(String sdp) {
    }

    @Override
    public String getLocalSdp() {
        return null;
    }

    @Override
    public String getRemoteSdp() {
        return null;
    }

    @Override
    public List<MediaTrack> addTracks(List<MediaTrack> sources, boolean renegotiate) {
        List<MediaTrack> copies = null;
        if (sources != null) {
            copies = new ArrayList<>();
            for (MediaTrack source : sources) {
                // A copy keeps the source's id, which removeTracks matches on. It takes the
                // direction that answer() gives for the source's, along with the source's
                // simulcast flag and layers.
                MediaTrack copy = new MediaTrack(source.getId(), String.valueOf(tracks.size()), source.getKind(), source.getDirection().answer());
                copy.setSessionId(id);
                copy.setSimulcast(source.isSimulcast());
                copy.setSimulcastLayers(source.getSimulcastLayers());
                copies.add(copy);
                tracks.add(copy);
            }
        }
        // Counted even when sources is null, in which case null is returned.
        if (renegotiate) {
            renegotiations++;
        }
        return copies;
    }

    @Override
    public List<MediaTrack> removeTracks(List<MediaTrack> remove) {
        List<MediaTrack> removed = new ArrayList<>();
        // Matches by id only: every held track with a requested id is removed, and requested ids
        // that are not held are ignored.
        for (MediaTrack r : remove) {
            for (MediaTrack t : tracks) {
                if (t.getId().equals(r.getId())) {
                    removed.add(t);
                }
            }
        }
        tracks.removeAll(removed);
        return removed;
    }

    @Override
    public List<MediaTrack> getTracks() {
        // Returns a copy, so callers can keep it while tracks changes.
        return new ArrayList<>(tracks);
    }

    @Override
    public List<MediaTrack> getNonApplicationTracks() {
        return tracks.stream().filter(t -> t.getKind() != TrackKind.APPLICATION).collect(Collectors.toList());
    }

    /** Already connected when it joins, it gets no further onStable: the room takes its tracks at once. */
    @Override
    public List<MediaTrack> getPendingTracks() {
        // Null before STABLE, so nothing is pending until stable() has run.
        return state == Negotiation.STABLE ? new ArrayList<>(published) : null;
    }

    @Override
    public List<MediaTrack> getRetiredTracks() {
        return null;
    }

    @Override
    public Endpoint getLocalEndpoint() {
        return null;
    }

    @Override
    public Endpoint getRemoteEndpoint() {
        return null;
    }

    @Override
    public void close() {
        // The guard makes close idempotent: onClose fires only on the first call.
        if (state != Negotiation.DISPOSED) {
            state = Negotiation.DISPOSED;
            listeners.forEach(l -> l.onClose(this));
        }
    }

    @Override
    public void addListener(SessionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setTag(String tag) {
    }

    @Override
    public String getTag() {
        return null;
    }

    @Override
    public EventChannel getEventChannel() {
        // Each call builds a new channel, and every one appends to the same events list.
        return events::add;
    }

    @Override
    public DataChannel getDataChannel() {
        // Each call builds a new channel, but the listener goes into the shared dataListener
        // field, so send reaches whichever listener was set last.
        return new DataChannel() {
            @Override
            public void setListener(DataChannelListener listener) {
                dataListener = listener;
            }

            @Override
            public void send(AbstractRoomEvent event) {
                data.add(event);
            }
        };
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return name;
    }
}

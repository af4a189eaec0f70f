/*
 * Keeps two views of the same data under the manager's lock: each source's Route of callbacks and
 * linked copies, and the sources grouped by their owner pin. link creates both entries for a new
 * source and wires a copy to it. remove and takeTracks undo that and notify the callbacks.
 * changeQuality and mute search every route by track id. Each handle is also added to the source's
 * sink list and set as the copy's feed, so forwarding state lives on the tracks as well as here.
 */
package com.norvanix.sfu.track;

import com.norvanix.sfu.context.SfuContext;
import com.norvanix.sfu.room.event.data.TrackQualityStateInfo;
import com.norvanix.sfu.session.track.MediaTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * The forwarding table of a room: each link forwards a published track's packets to a copy. A copy
 * of a simulcast track gets the best layer until its subscriber chooses another; muting a track
 * mutes all its copies.
 */
public class TrackManager implements TrackRegistry {

    private final Logger logger;
    private final Map<String, List<MediaTrack>> tracksBySession = new HashMap<>();
    private final Map<MediaTrack, Route> routes = new HashMap<>();

    private static class Route {
        final List<TrackCallback> callbacks = new ArrayList<>();
        final Map<MediaTrack, TrackHandle> sinks = new LinkedHashMap<>();
    }

    public TrackManager(SfuContext context) {
        this.logger = context.getLogger(TrackManager.class);
    }

    @Override
    public synchronized void link(MediaTrack source, MediaTrack sink, TrackCallback callback) {
        Route route = routes.get(source);
        if (route == null) {
            route = new Route();
            routes.put(source, route);
            tracksBySession.computeIfAbsent(source.getOwnerPin(), id -> new ArrayList<>()).add(source);
        }
        if (callback != null) {
            route.callbacks.add(callback);
        }
        if (sink != null) {
            TrackHandle handle = new TrackHandle(source, sink);
            // Linking the same sink again replaces its handle. The old handle is taken off the
            // source's sink list, so it no longer stays there beside the new one.
            TrackHandle replaced = route.sinks.put(sink, handle);
            if (replaced != null) {
                source.getSinks().remove(replaced);
            }
            source.getSinks().add(handle);
            sink.setFeed(handle);
            // Asks the publisher for a key frame as soon as the copy is linked.
            handle.requestKeyFrame();
            sink.setMute(source.isMute());
            // A simulcast copy with no chosen layer gets the first listed layer. A layer the copy
            // already has is kept when it is linked again.
            if (source.isSimulcast() && !sink.hasQuality()) {
                sink.setQuality(source.getSimulcastLayers().get(0));
            }
            logger.debug("Linked " + handle);
            // Every callback registered on the route is told about the new copy, including a
            // callback passed in this same call.
            for (TrackCallback c : route.callbacks) {
                c.onAdded(handle);
            }
        }
    }

    @Override
    public synchronized void remove(MediaTrack source, MediaTrack sink) {
        Route route = routes.get(source);
        if (route == null) {
            return;
        }
        List<TrackHandle> removed = new ArrayList<>();
        // A null sink drops the whole source. It removes both map entries, drops the session's
        // list once it is empty, and removes every copy.
        if (sink == null) {
            routes.remove(source);
            List<MediaTrack> published = tracksBySession.get(source.getOwnerPin());
            published.remove(source);
            if (published.isEmpty()) {
                tracksBySession.remove(source.getOwnerPin());
            }
            removed.addAll(route.sinks.values());
        } else if (route.sinks.containsKey(sink)) {
            removed.add(route.sinks.remove(sink));
        }
        // The route is held in a local variable, so its callbacks still run for the removed
        // handles even after the route has been dropped from the map.
        for (TrackHandle handle : removed) {
            source.getSinks().remove(handle);
            logger.debug("Unlinked " + handle);
            for (TrackCallback c : route.callbacks) {
                c.onRemoved(handle);
            }
        }
    }

    @Override
    public synchronized List<MediaTrack> takeTracks(String sessionId) {
        // Copies the session's list first, because remove changes that list while this loop runs
        // and drops it once it is empty. An unknown session gives an empty list.
        List<MediaTrack> published = new ArrayList<>(tracksBySession.getOrDefault(sessionId, new ArrayList<>()));
        for (MediaTrack source : published) {
            remove(source, null);
        }
        return published;
    }

    @Override
    public synchronized Map<String, List<MediaTrack>> getTracksByPin() {
        Map<String, List<MediaTrack>> copy = new HashMap<>();
        // Each list is copied too, so changes to the result do not reach the registry.
        tracksBySession.forEach((sessionId, published) -> copy.put(sessionId, new ArrayList<>(published)));
        return copy;
    }

    /**
     * The simulcast layers of the source, each available as the publisher announced it.
     */
    @Override
    public List<TrackQualityStateInfo> qualityInfo(MediaTrack source) {
        List<TrackQualityStateInfo> info = new ArrayList<>();
        if (source.isSimulcast()) {
            for (String layer : source.getSimulcastLayers()) {
                info.add(new TrackQualityStateInfo(layer, true));
            }
        }
        return info;
    }

    /**
     * Sets the layer of the session's linked copy of the track; the given copy may be an older,
     * disposed one of the same session.
     */
    @Override
    public synchronized boolean changeQuality(String trackId, MediaTrack sink, String quality, String tid) {
        // Matches by track id and by the copy's session pin, not by the sink object, so a newer
        // copy in the same session is found. The first match wins, and both its layer and its tid
        // are set.
        for (Map.Entry<MediaTrack, Route> entry : routes.entrySet()) {
            for (TrackHandle handle : entry.getValue().sinks.values()) {
                if (entry.getKey().getId().equals(trackId) && handle.sink.getOwnerPin().equals(sink.getOwnerPin())) {
                    handle.sink.setQuality(quality);
                    handle.tid = tid;
                    return true;
                }
            }
        }
        logger.warn("No copy " + sink + " of track " + trackId);
        return false;
    }

    @Override
    public synchronized MediaTrack mute(String trackId, MediaTrack track, boolean mute) {
        for (Map.Entry<MediaTrack, Route> entry : routes.entrySet()) {
            MediaTrack source = entry.getKey();
            // The caller's track must belong to the publishing session or to a session that holds
            // a copy. Otherwise nothing is muted and null is returned.
            if (source.getId().equals(trackId) && (source.getOwnerPin().equals(track.getOwnerPin())
                    || entry.getValue().sinks.keySet().stream().anyMatch(sink -> sink.getOwnerPin().equals(track.getOwnerPin())))) {
                source.setMute(mute);
                // Every copy takes the source's mute state, just as link does for a new copy.
                for (MediaTrack sink : entry.getValue().sinks.keySet()) {
                    sink.setMute(mute);
                }
                return source;
            }
        }
        return null;
    }

    @Override
    public TrackRegistry getGroup() {
        return this;
    }
}

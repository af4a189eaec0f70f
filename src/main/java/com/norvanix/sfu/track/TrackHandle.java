package com.norvanix.sfu.track;

import com.norvanix.sfu.session.track.MediaTrack;

/**
 * One forwarding link: a published track and a subscriber's copy of it, with the temporal layer
 * the subscriber asked for.
 */
public class TrackHandle implements com.norvanix.sfu.routing.TrackHandle {
    final MediaTrack source;
    final MediaTrack sink;
    volatile String tid;

    TrackHandle(MediaTrack source, MediaTrack sink) {
        this.source = source;
        this.sink = sink;
    }

    @Override
    public String toString() {
        return "TrackHandle{" + source.getId() + " -> " + sink.getOwnerPin() + "/" + sink.getMid() + ", tid=" + tid + "}";
    }
}

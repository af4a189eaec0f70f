package com.norvanix.sdk.client;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SubscriberMediaSession;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;

/**
 * The client that media sessions stream for. By default it has no sessions of others attached:
 * there is nothing to remove and nothing to configure.
 */
public interface MediaClient {

    default void processStreamEvent(StreamEvent event) {
    }

    /**
     * Attaches a subscriber's session to this client.
     */
    default void addMediaSession(SubscriberMediaSession session) {
    }

    /**
     * Stops streaming to a session attached to this client.
     */
    default void removeMediaSession(MediaSession session) {
    }

    default int getSubscribersCount() {
        return 0;
    }

    /**
     * The number of sessions attached to this client.
     */
    default int getMediaSessionsSize() {
        return getSubscribersCount();
    }

    /**
     * Gives the H.264 extra data (SPS and PPS) to the streamer of the given id.
     */
    default void setH264CodecExtraData(byte[] extradata, String streamId) {
    }

    /**
     * The server client whose logs this media's work writes to.
     */
    default ClientDiagnostics getWCSClient() {
        return ClientDiagnostics.DEFAULT;
    }

    /**
     * The media configuration of the client; null for a client of no connection.
     */
    default MediaConfig getMediaConfig() {
        return null;
    }
}

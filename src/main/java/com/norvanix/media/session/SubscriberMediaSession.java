package com.norvanix.media.session;

import com.norvanix.media.codec.CodecFactory;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.server.commons.rmi.data.impl.Stream;

/**
 * A client's session that subscribes to another client's stream: it is attached to that
 * client's media client while it plays.
 */
public class SubscriberMediaSession extends MediaSession {

    public SubscriberMediaSession(Stream stream, StreamingMediaClient client, CodecFactory codecFactory, String owner) {
        super(stream, client, codecFactory, owner, false);
    }
}

/*
 * A singleton that logs a stream's status and notifies the manager API asynchronously.
 */
package com.norvanix.status;

import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.status.codes.StreamStatusCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the manager API of streams' status codes.
 */
public class StreamStatusNotifier {

    private static final Logger log = LoggerFactory.getLogger(StreamStatusNotifier.class);
    private static final StreamStatusNotifier instance = new StreamStatusNotifier();

    public static StreamStatusNotifier getInstance() {
        return instance;
    }

    /**
     * The code and info reach only the log; the API gets the stream itself in a StreamStatusEvent.
     */
    public void notifyStatus(Stream stream, StreamStatusCode code, String info) {
        log.info("Stream " + stream.getName() + " " + code + ": " + info);
        ManagerApiConnection.instance().notifyApiAsync(null, "StreamStatusEvent", stream, false);
    }
}

/*
 * Logs one line per call with the stream's name, its media session's id and the stream's status.
 * The stream's info is added in parentheses only when it is not null, so a stream with no info
 * logs with no trailing parentheses.
 */
package com.norvanix.server.client.handler.wcs4.media;

import com.norvanix.media.session.MediaSession;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaHandlerUtils {

    private static final Logger log = LoggerFactory.getLogger(MediaHandlerUtils.class);

    public static void logStreamStatus(Stream stream, MediaSession mediaSession) {
        log.info("Stream " + stream.getName() + " of session " + mediaSession.getId() + " is " + stream.getStatus()
                + (stream.getInfo() == null ? "" : " (" + stream.getInfo() + ")"));
    }
}

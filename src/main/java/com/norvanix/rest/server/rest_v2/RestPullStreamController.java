package com.norvanix.rest.server.rest_v2;

import com.norvanix.media.session.MediaSession;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.remote.stream.RemoteStreamManager;

import java.util.Map;

/**
 * Pulls and pushes of streams between this server and another one's default application ("uri",
 * e.g. ws://host:8080): a pull plays "remoteStreamName" there and publishes it here as
 * "localStreamName"; a push publishes the local stream there under the remote name.
 */
public class RestPullStreamController {

    private static final String NOT_FOUND = "NOT FOUND";

    public void pull(Map<String, Object> params) {
        RemoteStreamManager.getInstance().start((String) params.get("uri"), (String) params.get("localStreamName"),
                (String) params.get("remoteStreamName"), null);
    }

    public void push(Map<String, Object> params) {
        MediaSession source = WCS4Handler.publisherOf((String) params.get("localStreamName"));
        if (source == null) {
            throw new NotFoundException(NOT_FOUND);
        }
        RemoteStreamManager.getInstance().start((String) params.get("uri"), source.getName(), (String) params.get("remoteStreamName"),
                source);
    }

    /**
     * Stops the pull of "localStreamName", else the push to "remoteStreamName".
     */
    public void terminate(Map<String, Object> params) {
        String localStreamName = (String) params.get("localStreamName");
        if (!RemoteStreamManager.getInstance().terminate(localStreamName, (String) params.get("remoteStreamName"))) {
            throw new NotFoundException(NOT_FOUND);
        }
    }
}

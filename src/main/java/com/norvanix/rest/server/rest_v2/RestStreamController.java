package com.norvanix.rest.server.rest_v2;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.ws.json.JsonMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The streams of the server's media sessions: list, find and terminate. A filter's keys "name",
 * "mediaSessionId", "status" and "published" each match a stream whose value has the same text.
 */
public class RestStreamController {

    private static final String NOT_FOUND = "NOT FOUND";

    public List<Stream> findAll() {
        List<Stream> streams = MediaSessionRegistry.getInstance().getStreams();
        if (streams.isEmpty()) {
            throw new NotFoundException(NOT_FOUND);
        }
        return streams;
    }

    public List<StreamObject> find(Map<String, Object> params) {
        List<StreamObject> found = new ArrayList<>();
        for (Stream stream : filter(params)) {
            found.add(JsonMapper.getInstance().convert(stream, StreamObject.class));
        }
        return found;
    }

    /**
     * Unpublishes the matching published streams.
     */
    public void terminate(Map<String, Object> params) {
        List<Stream> found = filter(params);
        found.removeIf(stream -> !stream.isPublished());
        if (found.isEmpty()) {
            throw new NotFoundException(NOT_FOUND);
        }
        for (Stream stream : found) {
            MediaSession session = MediaSessionRegistry.getInstance().getById(stream.getMediaSessionId());
            if (session != null) {
                WCS4Handler.unpublish(session);
            }
        }
    }

    private static List<Stream> filter(Map<String, Object> params) {
        List<Stream> found = new ArrayList<>();
        for (Stream stream : MediaSessionRegistry.getInstance().getStreams()) {
            if (matches(params.get("name"), stream.getName()) && matches(params.get("mediaSessionId"), stream.getMediaSessionId())
                    && matches(params.get("status"), stream.getStatus()) && matches(params.get("published"), stream.isPublished())) {
                found.add(stream);
            }
        }
        if (found.isEmpty()) {
            throw new NotFoundException(NOT_FOUND);
        }
        return found;
    }

    private static boolean matches(Object wanted, Object value) {
        return wanted == null || String.valueOf(wanted).equals(String.valueOf(value));
    }
}

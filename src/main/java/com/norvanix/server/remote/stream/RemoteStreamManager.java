package com.norvanix.server.remote.stream;

import com.norvanix.media.session.MediaSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The pulls and pushes between this server and others (see {@link RemoteStream}), each kept until
 * it stops.
 */
public class RemoteStreamManager {

    private static final RemoteStreamManager instance = new RemoteStreamManager();

    private final List<RemoteStream> streams = new CopyOnWriteArrayList<>();

    public static RemoteStreamManager getInstance() {
        return instance;
    }

    public List<RemoteStream> getStreams() {
        return new ArrayList<>(streams);
    }

    /**
     * Starts a push of the source session, or a pull when it is null.
     */
    public RemoteStream start(String uri, String localStreamName, String remoteStreamName, MediaSession source) {
        RemoteStream stream = new RemoteStream(uri, localStreamName, remoteStreamName, source);
        streams.add(stream);
        stream.start();
        return stream;
    }

    /**
     * Stops the pull of this local name or the push of this remote name; false when there is none.
     */
    public boolean terminate(String localStreamName, String remoteStreamName) {
        for (RemoteStream stream : streams) {
            if (stream.isPush() ? stream.getRemoteStreamName().equals(remoteStreamName)
                    : stream.getLocalStreamName().equals(localStreamName)) {
                stream.stop();
                return true;
            }
        }
        return false;
    }

    void remove(RemoteStream stream) {
        streams.remove(stream);
    }
}

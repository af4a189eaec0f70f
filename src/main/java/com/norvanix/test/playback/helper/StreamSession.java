package com.norvanix.test.playback.helper;

import com.norvanix.media.codec.CodecException;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.remote.stream.RemoteStream;

import java.util.UUID;

/**
 * Publishes a stream with audio and video to this server as a client does: a defaultApp
 * WebSocket connection publishes the name with the "Flash" provider and the media goes over RTMP
 * (a {@link RemoteStream} push of a source session that no registry holds), the media made by
 * {@link GeneratedMedia}.
 */
public class StreamSession {

    private final String streamName;
    protected RemoteStream remote;

    public StreamSession(String streamName) {
        this.streamName = streamName;
    }

    /**
     * Connects and publishes; fails unless the stream is PUBLISHING within the timeout.
     */
    public void start(int timeoutMs) throws InterruptedException {
        Stream stream = new Stream();
        stream.setName(streamName);
        stream.setMediaSessionId(UUID.randomUUID().toString());
        MediaSession source = new MediaSession(stream, new StreamingMediaClient(new MockMediaClient(streamName), true, true), null,
                streamName, false) {
        };
        GeneratedMedia media;
        try {
            media = new GeneratedMedia(source);
        } catch (CodecException e) {
            throw new IllegalStateException(e);
        }
        remote = new RemoteStream("ws://127.0.0.1:" + Settings.WS_PORT.getValue(), streamName, streamName, source) {
            @Override
            public synchronized void stop() {
                super.stop();
                media.stop();
            }
        };
        remote.start();
        StreamWaiter.waitUntil(() -> getStatus() == StreamStatus.PUBLISHING, timeoutMs);
    }

    /**
     * Disconnects and returns once the server has removed the stream.
     */
    public void close() throws InterruptedException {
        remote.stop();
        StreamWaiter.waitForStreamRemoved(getMediaSessionId(), 6000);
    }

    public String getStreamName() {
        return streamName;
    }

    public String getMediaSessionId() {
        return remote.getMediaSessionId();
    }

    public StreamStatus getStatus() {
        return remote.getStatus();
    }
}

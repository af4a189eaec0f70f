package com.norvanix.server.rtmp.rtmp.server;

import com.norvanix.server.rtmp.amf.Amf0;

import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * An RTMP message: its type, message stream id, timestamp (ms) and body.
 */
public class RtmpMessage {

    public static final int SET_CHUNK_SIZE = 1;
    public static final int USER_CONTROL = 4;
    public static final int WINDOW_ACK_SIZE = 5;
    public static final int PEER_BANDWIDTH = 6;
    public static final int AUDIO = 8;
    public static final int VIDEO = 9;
    public static final int DATA = 18;
    public static final int COMMAND = 20;

    private final int type;
    private final int streamId;
    private final long timestamp;
    private final ChannelBuffer body;

    public RtmpMessage(int type, int streamId, long timestamp, ChannelBuffer body) {
        this.type = type;
        this.streamId = streamId;
        this.timestamp = timestamp;
        this.body = body;
    }

    public int getType() {
        return type;
    }

    public int getStreamId() {
        return streamId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ChannelBuffer getBody() {
        return body;
    }

    /**
     * A protocol control message whose body is the given ints and bytes in order (an Integer as
     * 4 bytes, a Short as 2, a Byte as 1).
     */
    public static RtmpMessage control(int type, Number... values) {
        ChannelBuffer body = ChannelBuffers.dynamicBuffer();
        for (Number value : values) {
            if (value instanceof Short) {
                body.writeShort(value.intValue());
            } else if (value instanceof Byte) {
                body.writeByte(value.intValue());
            } else {
                body.writeInt(value.intValue());
            }
        }
        return new RtmpMessage(type, 0, 0, body);
    }

    public static RtmpMessage command(int streamId, Object... values) {
        return new RtmpMessage(COMMAND, streamId, 0, Amf0.encode(values));
    }

    /**
     * An onStatus command with its info object.
     */
    public static RtmpMessage status(int streamId, String level, String code, String description) {
        return command(streamId, "onStatus", 0, null, Map.of("level", level, "code", code, "description", description));
    }
}

package com.norvanix.server.rtsp;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * An RTSP request or response (start line, headers, body), or an RTP or RTCP packet interleaved
 * on the RTSP connection ("$", channel, length).
 */
public class RtspMessage {

    private final String line;
    private final Map<String, String> headers;
    private final String body;
    private final int channel;
    private final byte[] data;

    RtspMessage(String line, Map<String, String> headers, String body, int channel, byte[] data) {
        this.line = line;
        this.headers = headers;
        this.body = body;
        this.channel = channel;
        this.data = data;
    }

    public String getLine() {
        return line;
    }

    /**
     * The value of a header, by its name in any case; null when absent.
     */
    public String getHeader(String name) {
        return headers.get(name);
    }

    public String getBody() {
        return body;
    }

    public int getChannel() {
        return channel;
    }

    /**
     * The interleaved packet, null for a request or response.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * A request or response: its start line, CSeq, further header lines (each ending with CRLF)
     * and a body or null.
     */
    public static ChannelBuffer encode(String line, String cseq, String headers, String body) {
        StringBuilder text = new StringBuilder(line).append("\r\nCSeq: ").append(cseq).append("\r\n").append(headers);
        if (body != null) {
            text.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n");
        }
        return ChannelBuffers.copiedBuffer(text.append("\r\n").append(body == null ? "" : body), StandardCharsets.UTF_8);
    }

    public static ChannelBuffer interleaved(int channel, byte[] packet) {
        return ChannelBuffers.wrappedBuffer(new byte[]{'$', (byte) channel, (byte) (packet.length >> 8), (byte) packet.length}, packet);
    }
}

/*
 * Serves RTSP play requests over one TCP connection, resolving each request URL to a publisher
 * through WCS4Handler.publisherOf. DESCRIBE registers a one-shot listener that writes the SDP at
 * the source's next frame; SETUP records the interleaved channel of the requested track in
 * channels; PLAY registers this object as a listener, after which onFrame turns frames into RTP
 * packets written on the same connection. channel is shared between request handling and the frame
 * callbacks, and played tells whether this object is registered; stop, run by TEARDOWN and by the
 * channel closing, removes it.
 */
package com.norvanix.server.rtsp;

import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.rtp.packetizer.RtpPacketizer;
import com.norvanix.media.session.FrameListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.rtmp.rtmp.server.RtmpConnection;

import java.net.URI;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One RTSP connection, which plays a published stream (rtsp://host:port/name): DESCRIBE answers
 * its H.264 (track 0, packetization-mode 1) and AAC (track 1, mpeg4-generic), SETUP takes RTP over
 * the connection (interleaved), PLAY sends the frames from a key frame on (each key frame after
 * its SPS and PPS), TEARDOWN stops.
 */
public class RtspConnection extends SimpleChannelUpstreamHandler implements FrameListener {

    private static final Logger log = LoggerFactory.getLogger(RtspConnection.class);
    /**
     * Dynamic RTP payload type used for H.264 in both the SDP and the packets.
     */
    private static final int VIDEO_PT = 96;
    /**
     * Needs TCP in the Transport header and captures the first interleaved channel, e.g. 2 from
     * "RTP/AVP/TCP;unicast;interleaved=2-3".
     */
    private static final Pattern INTERLEAVED = Pattern.compile("TCP.*interleaved=(\\d+)");

    /**
     * Eight characters of a random UUID, sent as the Session header of every reply except OPTIONS.
     */
    private final String session = UUID.randomUUID().toString().substring(0, 8);
    /**
     * The interleaved channels of the video and audio tracks, -1 until set up.
     */
    private final int[] channels = {-1, -1};
    private final RtpPacketizer video = new RtpPacketizer();
    private final RtpPacketizer audio = new RtpPacketizer();
    /**
     * Written under the lock in messageReceived and read by onFrame, which is not synchronized.
     */
    private volatile Channel channel;
    /**
     * Non-null while this connection is a listener of the source; a second PLAY is then not
     * registered again.
     */
    private MediaSession played;

    /**
     * Synchronized with stop, which channelClosed calls.
     */
    @Override
    public synchronized void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        RtspMessage request = (RtspMessage) e.getMessage();
        // Messages carrying data instead of a request line are ignored.
        if (request.getData() != null) {
            return;
        }
        channel = e.getChannel();
        String[] line = request.getLine().split(" ");
        // The name is the path without its leading slash and a trailing "/" or "/trackID=n": a
        // path of /live/trackID=1 gives "live".
        String name = URI.create(line[1]).getPath().substring(1).replaceFirst("/(trackID=\\d+)?$", "");
        MediaSession source = WCS4Handler.publisherOf(name);
        // The default status follows the lookup; OPTIONS and TEARDOWN override it to 200, and
        // SETUP can set 461.
        String status = source == null ? "404 Not Found" : "200 OK";
        String headers = "Session: " + session + "\r\n";
        switch (line[0]) {
            case "OPTIONS":
                status = "200 OK";
                headers = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n";
                break;
            case "DESCRIBE":
                if (source != null) {
                    // Answered at the next key frame, when the publisher's codec config is known.
                    source.addListener(new FrameListener() {
                        @Override
                        public void onFrame(MediaSession session, MediaFrame frame) {
                            // Removes itself at its first call, so the SDP is written once, from
                            // the thread delivering that frame.
                            session.removeListener(this);
                            write("200 OK", request, "Content-Base: " + line[1] + "/\r\nContent-Type: application/sdp\r\n", sdp(session));
                        }
                    });
                    // No reply now; the listener writes it.
                    return;
                }
                break;
            case "SETUP":
                String transport = request.getHeader("Transport");
                Matcher matcher = INTERLEAVED.matcher(String.valueOf(transport));
                if (!matcher.find()) {
                    status = "461 Unsupported Transport";
                } else {
                    // A URL ending in trackID=1 sets up audio; any other sets up video. The
                    // client's Transport header is echoed back.
                    channels[line[1].endsWith("trackID=1") ? 1 : 0] = Integer.parseInt(matcher.group(1));
                    headers += "Transport: " + transport + "\r\n";
                }
                break;
            case "PLAY":
                // Without a source, or when already playing, the generic reply below is written
                // and no listener is added.
                if (source != null && played == null) {
                    // The reply is written before the listener is added, so the 200 precedes any
                    // RTP data.
                    write(status, request, headers + "Range: npt=0.000-\r\n", null);
                    played = source;
                    source.addListener(this);
                    log.info("{} plays {} over RTSP", channel.getRemoteAddress(), name);
                    return;
                }
                break;
            case "TEARDOWN":
                // Answers 200 even if nothing was played; the connection stays open.
                stop();
                status = "200 OK";
                break;
            default:
                break;
        }
        write(status, request, headers, null);
    }

    private void write(String status, RtspMessage request, String headers, String body) {
        channel.write(RtspMessage.encode("RTSP/1.0 " + status, request.getHeader("CSeq"), headers, body));
    }

    /**
     * The SDP of the publisher's H.264 and, once its config is known, AAC.
     */
    private static String sdp(MediaSession source) {
        // Session level: control * and a video track on payload type 96 with packetization-mode 1.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=").append(source.getName())
                .append("\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\nm=video 0 RTP/AVP ").append(VIDEO_PT)
                .append("\r\na=rtpmap:").append(VIDEO_PT).append(" H264/90000\r\na=fmtp:").append(VIDEO_PT).append(" packetization-mode=1");
        byte[] sps = source.getSps();
        byte[] pps = source.getPps();
        if (sps != null && pps != null) {
            // profile-level-id is SPS bytes 1 to 3 in hex, and sprop-parameter-sets the Base64 SPS
            // and PPS separated by a comma; both are left out until the session has them.
            sdp.append(";profile-level-id=").append(Hex.encodeHexString(new byte[]{sps[1], sps[2], sps[3]}))
                    .append(";sprop-parameter-sets=").append(Base64.getEncoder().encodeToString(sps)).append(',')
                    .append(Base64.getEncoder().encodeToString(pps));
        }
        sdp.append("\r\na=control:trackID=0\r\n");
        CodecFormat aac = source.getAudioCodec();
        byte[] config = source.getAudioConfig();
        // The audio track is added only when the session has an AudioSpecificConfig and its codec
        // is mpeg4-generic; sizelength 13 and indexlength 3 describe the AU header that onFrame
        // writes, and config carries the AudioSpecificConfig in hex.
        if (config != null && RtmpConnection.AAC.equalsIgnoreCase(aac.getName())) {
            sdp.append("m=audio 0 RTP/AVP ").append(aac.getPt()).append("\r\na=rtpmap:").append(aac.getPt()).append(' ')
                    .append(RtmpConnection.AAC).append('/').append(aac.getSampleRate()).append('/').append(aac.getChannels())
                    .append("\r\na=fmtp:").append(aac.getPt()).append(" streamtype=5;profile-level-id=1;mode=AAC-hbr;sizelength=13;")
                    .append("indexlength=3;indexdeltalength=3;config=").append(Hex.encodeHexString(config))
                    .append("\r\na=control:trackID=1\r\n");
        }
        return sdp.toString();
    }

    /**
     * Sends a played frame: H.264 as RFC 6184 does, AAC with its AU header (RFC 3640).
     */
    @Override
    public void onFrame(MediaSession session, MediaFrame frame) {
        // Video goes out only once track 0 has been set up; the session adds the parameter sets to
        // the frame, and the packetizer may split it into several packets.
        if (frame instanceof H264Frame && channels[0] >= 0) {
            H264Frame out = session.withParameterSets((H264Frame) frame);
            out.setPayload(VIDEO_PT);
            for (byte[] packet : video.packetize(out)) {
                channel.write(RtspMessage.interleaved(channels[0], packet));
            }
        } else if (frame instanceof AudioFrame && channels[1] >= 0) {
            byte[] data = frame.getData(false);
            byte[] payload = new byte[4 + data.length];
            // AU-headers-length is 16 bits for one header, whose 13-bit size and 3-bit index 0
            // fill bytes 2 and 3: a 371-byte frame gives 11 and 0x98.
            payload[1] = 16;
            payload[2] = (byte) (data.length >> 5);
            payload[3] = (byte) (data.length << 3);
            System.arraycopy(data, 0, payload, 4, data.length);
            // The packetized copy keeps the original timestamp and sync time, with the AU header
            // in front of the data.
            channel.write(RtspMessage.interleaved(channels[1], audio.packetize(new com.norvanix.media.frame.AudioFrame(
                    ((AudioFrame) frame).getCodec(), payload, frame.getTimestamp(), frame.getSyncTime()))));
        }
    }

    @Override
    public void onStop(MediaSession session) {
        // Closing the connection runs channelClosed, which detaches this listener.
        channel.close();
    }

    private synchronized void stop() {
        // Running twice, as TEARDOWN and then the channel closing do, removes the listener once.
        if (played != null) {
            played.removeListener(this);
            played = null;
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        stop();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        log.warn("RTSP connection {} failed: {}", e.getChannel().getRemoteAddress(), e.getCause().toString());
        // Closing fires channelClosed, which calls stop.
        e.getChannel().close();
    }
}

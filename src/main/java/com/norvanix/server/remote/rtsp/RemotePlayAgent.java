/*
 * Runs one RTSP client over a Netty connection as a state machine: start creates the local
 * publisher and connects, channelConnected sends OPTIONS, and each 200 answer in messageReceived
 * moves on to DESCRIBE, one SETUP per track, then PLAY. Interleaved RTP data that arrives in the
 * PLAYING state goes through media into the local session. start, channelConnected,
 * messageReceived and shutdown are synchronized on the agent because Netty I/O threads and outside
 * callers share cseq, session and the track fields. A refused answer, a closed channel or an error
 * ends in shutdown, which drops the agent from RemotePlayRegistry.
 */
package com.norvanix.server.remote.rtsp;

import com.norvanix.concurrent.ThreadPools;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.depacketizer.Depacketizer;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionFactory;
import com.norvanix.packet.RtpPacket;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.rtmp.rtmp.server.RtmpConnection;
import com.norvanix.server.rtsp.RtspDecoder;
import com.norvanix.server.rtsp.RtspMessage;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pull of an RTSP stream's H.264 and AAC into a local stream named by the uri: OPTIONS,
 * DESCRIBE, a SETUP of each track with RTP over the connection (interleaved), PLAY. The local
 * stream is there from the start, publishing when the play is answered, and ends with the pull.
 */
public class RemotePlayAgent extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(RemotePlayAgent.class);
    /**
     * One NIO client factory shared by all RTSP pulls, so every agent's connection runs on the
     * same two thread pools.
     */
    private static final ChannelFactory factory = new NioClientSocketChannelFactory(ThreadPools.create("RTSP-CLIENT-BOSS"),
            ThreadPools.create("RTSP-CLIENT"));

    private final String uri;
    private final String id = UUID.randomUUID().toString();
    /**
     * volatile so getAgentState can read it from other threads without taking the lock.
     */
    private volatile RemotePlayState state = RemotePlayState.CONNECTING;
    private Channel channel;
    /**
     * Incremented before each request, so the first request carries CSeq 1.
     */
    private int cseq;
    /**
     * Null until the first SETUP answer; once set, send adds it to every later request.
     */
    private String session;
    /**
     * The control urls of the tracks still to set up; track n's interleaved channel is 2n.
     */
    private final List<String> setups = new ArrayList<>();
    /**
     * Number of SETUPs sent; the nth SETUP asks for interleaved channels 2n and 2n+1.
     */
    private int track;
    /**
     * -1 until describe finds an H.264 track.
     */
    private int videoChannel = -1;
    private int audioChannel = -1;
    private byte[] sps;
    private byte[] pps;
    private byte[] audioConfig;
    private MediaSession local;
    private Depacketizer depacketizer;
    private CodecFormat aac;

    RemotePlayAgent(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public RemotePlayState getAgentState() {
        return state;
    }

    synchronized void start() {
        // The publisher is created before connecting, so the stream name is held for the whole
        // RTSP exchange and shutdown has a session to unpublish.
        local = MediaSessionFactory.createPublisher(uri, id);
        URI target = URI.create(uri);
        ClientBootstrap bootstrap = new ClientBootstrap(factory);
        bootstrap.setPipelineFactory(() -> Channels.pipeline(new RtspDecoder(), this));
        // RTSP's default port 554 is used when the uri gives none, as getPort returns -1 then.
        // connect returns at once; OPTIONS waits for channelConnected.
        channel = bootstrap.connect(new InetSocketAddress(target.getHost(), target.getPort() < 0 ? 554 : target.getPort())).getChannel();
    }

    @Override
    public synchronized void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        send("OPTIONS", uri, "", RemotePlayState.OPTIONS_SENT);
    }

    @Override
    public synchronized void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws DecoderException {
        RtspMessage message = (RtspMessage) e.getMessage();
        // Interleaved data frames carry a body and no status line; before PLAYING they are
        // dropped, since the depacketizer and codec config do not exist yet.
        if (message.getData() != null) {
            if (state == RemotePlayState.PLAYING) {
                media(message.getChannel(), new RtpPacket(message.getData()));
            }
            return;
        }
        // A late answer, such as one to TEARDOWN, must not restart the exchange.
        if (state == RemotePlayState.CLOSED) {
            return;
        }
        // Only a status line containing 200 moves the exchange on; any other answer, such as a 401
        // or 404, ends the pull.
        if (!message.getLine().contains(" 200 ")) {
            log.warn("Pull {} refused: {}", uri, message.getLine());
            shutdown();
            return;
        }
        switch (state) {
            case OPTIONS_SENT:
                send("DESCRIBE", uri, "Accept: application/sdp\r\n", RemotePlayState.DESCRIBE_SENT);
                break;
            case DESCRIBE_SENT:
                describe(message);
                setup();
                break;
            case SETUP_SENT:
                // The Session header may carry parameters after ';', as in 12345678;timeout=60,
                // and only the id before it is sent back.
                session = message.getHeader("Session").split(";")[0];
                // After the last SETUP answer setups is empty, so this call sends PLAY instead.
                setup();
                break;
            case PLAY_SENT:
                play();
                break;
            default:
                break;
        }
    }

    /**
     * Takes the H.264 and AAC tracks of the SDP with their codec config.
     */
    private void describe(RtspMessage message) throws DecoderException {
        // Track control urls are resolved against Content-Base when present, else against the
        // request uri plus '/'.
        String base = message.getHeader("Content-Base") == null ? uri + "/" : message.getHeader("Content-Base");
        // Each entry is {encoding name, control url} of one m= section, starting as an empty name
        // and the base url.
        List<String[]> medias = new ArrayList<>();
        for (String line : message.getBody().split("\r?\n")) {
            // Attributes before the first m= line have no media entry to fill, so rtpmap and
            // control are taken only inside a section; fmtp is read anywhere.
            String[] media = medias.isEmpty() ? null : medias.get(medias.size() - 1);
            if (line.startsWith("m=")) {
                medias.add(new String[]{"", base});
            } else if (media != null && line.startsWith("a=rtpmap:")) {
                // For a=rtpmap:96 H264/90000 this keeps H264; for a=rtpmap:97
                // mpeg4-generic/44100/2, MPEG4-GENERIC.
                media[0] = line.substring(line.indexOf(' ') + 1).split("/")[0].toUpperCase();
            } else if (media != null && line.startsWith("a=control:")) {
                String control = line.substring(10);
                // An absolute control url is used as it is; a relative one such as trackID=1
                // becomes base/trackID=1.
                media[1] = control.startsWith("rtsp://") ? control : base + (base.endsWith("/") ? "" : "/") + control;
            } else if (line.startsWith("a=fmtp:")) {
                for (String parameter : line.substring(line.indexOf(' ') + 1).split(";")) {
                    String[] pair = parameter.trim().split("=", 2);
                    if (pair[0].equals("sprop-parameter-sets")) {
                        String[] sets = pair[1].split(",");
                        // The first two comma-separated parameter sets are the base64 H.264 SPS
                        // and PPS.
                        sps = Base64.getDecoder().decode(sets[0]);
                        pps = Base64.getDecoder().decode(sets[1]);
                    } else if (pair[0].equals("config")) {
                        // config holds the AAC AudioSpecificConfig in hex.
                        audioConfig = Hex.decodeHex(pair[1]);
                    }
                }
            }
        }
        for (String[] media : medias) {
            if (media[0].equals("H264")) {
                // Channels follow the order of the SETUPs: with video then audio, video gets 0 and
                // audio 2, the same numbers setup puts in the first and second Transport headers.
                videoChannel = 2 * setups.size();
                setups.add(media[1]);
            } else if (media[0].equals(RtmpConnection.AAC.toUpperCase()) && audioConfig != null) {
                audioChannel = 2 * setups.size();
                setups.add(media[1]);
            }
        }
    }

    private void setup() {
        if (setups.isEmpty()) {
            // npt=0.000- asks the server to play from the start with no end.
            send("PLAY", uri, "Range: npt=0.000-\r\n", RemotePlayState.PLAY_SENT);
            return;
        }
        // The first SETUP asks for interleaved=0-1, the second for 2-3; the odd channels carry
        // RTCP, which media ignores.
        int channel = 2 * track++;
        send("SETUP", setups.remove(0), "Transport: RTP/AVP/TCP;unicast;interleaved=" + channel + "-" + (channel + 1) + "\r\n",
                RemotePlayState.SETUP_SENT);
    }

    private void play() {
        // Set first so data frames are taken from now on; messageReceived holds the lock, so no
        // frame arrives before the depacketizer below exists.
        state = RemotePlayState.PLAYING;
        if (sps != null && pps != null) {
            local.setVideoConfig(sps, pps);
        }
        if (audioConfig != null) {
            aac = RtmpConnection.aacFormat(audioConfig);
            local.setAudioConfig(aac, audioConfig);
        }
        depacketizer = new Depacketizer(null, local.getMediaClient());
        // The stream turns PUBLISHING only after its video and audio configs are set.
        local.getStream().setStatus(StreamStatus.PUBLISHING);
        log.info("Pulling {}", uri);
    }

    /**
     * Publishes the frames of an RTP packet: H.264 through the depacketizer, the AAC frames after
     * their AU headers (RFC 3640); their time in ms is the RTP timestamp in the codec's clock.
     */
    private void media(int channel, RtpPacket packet) {
        if (channel == videoChannel) {
            // H.264 RTP runs on a 90 kHz clock, so dividing by 90 gives ms: a timestamp of 900000
            // becomes 10000.
            packet.setTimestamp(packet.getRtpTimestamp() / 90);
            depacketizer.push(packet);
            for (MediaFrame frame = depacketizer.poll(); frame != null; frame = depacketizer.poll()) {
                local.pushFrame(frame);
            }
        } else if (channel == audioChannel) {
            byte[] payload = packet.getPayload();
            // The first two bytes give the AU-headers length in bits and each header takes 16, so
            // 0x00 0x20 (32 bits) means 2 frames.
            int count = ((payload[0] & 0xFF) << 8 | payload[1] & 0xFF) / 16;
            // Frame data starts after the length field and all headers: with 2 headers, at byte 6.
            for (int i = 0, pos = 2 + 2 * count; i < count; i++) {
                // A header's upper 13 bits are the frame size and its lower 3 the index: bytes
                // 0x01 0x08 give (1 << 5) | (8 >> 3) = 33.
                int size = (payload[2 + 2 * i] & 0xFF) << 5 | (payload[3 + 2 * i] & 0xFF) >> 3;
                // Each AAC frame holds 1024 samples, so the ith frame is 1024 * i ticks after the
                // packet's timestamp; at 44100 Hz a timestamp of 44100 gives 1000 ms.
                long timestamp = packet.getRtpTimestamp() + 1024L * i;
                local.pushFrame(new AudioFrame(aac, Arrays.copyOfRange(payload, pos, pos + size), timestamp,
                        timestamp * 1000 / aac.getSampleRate()));
                pos += size;
            }
        }
    }

    private void send(String method, String url, String headers, RemotePlayState next) {
        // The state names the request just sent, so its answer is handled as that step.
        state = next;
        // Session is added only from the first SETUP answer on, so OPTIONS, DESCRIBE and the first
        // SETUP go without it.
        channel.write(RtspMessage.encode(method + " " + url + " RTSP/1.0", String.valueOf(++cseq),
                headers + (session == null ? "" : "Session: " + session + "\r\n"), null));
    }

    /**
     * Ends the pull: TEARDOWN when a session is set up, the connection, the local stream and its
     * place in {@link RemotePlayRegistry}.
     */
    public synchronized void shutdown() {
        // Makes shutdown run once: channelClosed calls it again after the close this method
        // causes.
        if (state == RemotePlayState.CLOSED) {
            return;
        }
        // TEARDOWN is sent only with a session id and an open channel; send also sets the state to
        // CLOSED.
        if (session != null && channel.isConnected()) {
            send("TEARDOWN", uri, "", RemotePlayState.CLOSED);
        }
        state = RemotePlayState.CLOSED;
        // Closing after an empty write completes lets a queued TEARDOWN go out before the socket
        // closes.
        channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        // The registry removes by uri and agent together, so a newer pull of the same uri stays
        // registered.
        RemotePlayRegistry.getInstance().remove(this);
        if (local != null) {
            WCS4Handler.unpublish(local);
        }
        log.info("Stopped pulling {}", uri);
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        shutdown();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        log.warn("Pull {} failed: {}", uri, e.getCause().toString());
        // Closing the channel leads to channelClosed and so to shutdown.
        e.getChannel().close();
    }
}

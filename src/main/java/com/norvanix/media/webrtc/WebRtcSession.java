/*
 * One instance serves a single media session, in one role that is fixed when it is built. answer
 * parses the offer, records the negotiated formats and the first video and Opus formats, and
 * starts the endpoint. After that the endpoint's callbacks drive the flow: onPacket handles
 * inbound RTP and RTCP, and onFrame handles the session's outbound frames. A shared start time
 * anchors both inbound clocks. The stopped flag, set by onStop, silences outbound frames and the
 * onClosed callback.
 */
package com.norvanix.media.webrtc;

import com.norvanix.core.channel.ChannelData;
import com.norvanix.crypto.CryptoKeys;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.description.MediaDirection;
import com.norvanix.media.description.SdpMedia;
import com.norvanix.media.localsdp.AudioSdpOptions;
import com.norvanix.media.localsdp.VideoSdpOptions;
import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.depacketizer.Depacketizer;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.rtp.normalizer.H264BitstreamNormalizer;
import com.norvanix.media.rtp.normalizer.Normalizer;
import com.norvanix.media.rtp.packetizer.RtpPacketizer;
import com.norvanix.media.rtp.sender.audio.RtpSender;
import com.norvanix.media.rtp.sender.audio.RtpSenderFactory;
import com.norvanix.media.session.FrameListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.session.VideoSession;
import com.norvanix.packet.RtpPacket;
import com.norvanix.rtp.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.sfu.context.SfuContext;
import com.norvanix.sfu.session.Endpoint;
import com.norvanix.sfu.session.media.MediaClientListener;
import com.norvanix.sfu.session.media.impl.MediaEndpoint;
import com.norvanix.sip.sdp.exception.SdpException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WebRTC media of a media session, over a {@link MediaEndpoint} of its own (ICE-lite,
 * DTLS-SRTP, everything bundled on one port). {@link #answer} takes the browser's offer and gives
 * the local SDP: H.264 with packetization-mode 1 and the audio codecs both sides have. When the
 * session publishes, the browser's RTP becomes the session's frames and this is the session's
 * video session (key frames asked with PLI). When it plays, the session's frames go to the
 * browser: H.264 as it is (key frames with the stream's SPS and PPS), Opus as it is, AAC
 * transcoded to Opus. The session's stop closes the endpoint.
 */
public class WebRtcSession implements MediaClientListener, FrameListener, VideoSession {

    private static final Logger log = LoggerFactory.getLogger(WebRtcSession.class);
    /**
     * Multiline match of each "a=name:value" line, with trailing whitespace trimmed; e.g.
     * "a=ice-ufrag:abcd" gives ice-ufrag and abcd. Attribute lines without a colon, such as
     * "a=sendrecv", do not match.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(?m)^a=([\\w-]+):(.*?)\\s*$");

    private final MediaSession session;
    private final boolean publish;
    private final Runnable onConnected;
    private final Runnable onClosed;
    private final MediaEndpoint endpoint;
    /**
     * The answered formats by payload type.
     */
    private final Map<Integer, CodecFormat> codecs = new ConcurrentHashMap<>();
    private final Depacketizer depacketizer;
    private final Normalizer normalizer;
    private final RtpPacketizer videoPacketizer = new RtpPacketizer();
    private final RtpPacketizer audioPacketizer = new RtpPacketizer();
    private final Clock videoClock = new Clock();
    private final Clock audioClock = new Clock();
    /**
     * The first video format and the first Opus format in the answer; while either is null, that
     * medium is not sent to the browser.
     */
    private volatile CodecFormat video;
    private volatile CodecFormat opus;
    /**
     * Created on the first AAC frame, under onFrame's lock, and closed on stop.
     */
    private RtpSender transcoder;
    /**
     * Wall-clock ms of the first accepted RTP packet; both clocks measure from it, so audio and
     * video share one origin.
     */
    private long start = -1;
    /**
     * SSRC of the latest inbound video packet, used as the media source of the PLI.
     */
    private volatile long videoSsrc;
    private volatile boolean stopped;

    /**
     * @param onConnected runs when ICE and DTLS are done
     * @param onClosed runs when the endpoint closes before the session stops
     */
    public WebRtcSession(MediaSession session, Runnable onConnected, Runnable onClosed) throws IOException {
        this.session = session;
        this.publish = session.getStream().isPublished();
        this.onConnected = onConnected;
        this.onClosed = onClosed;
        endpoint = new MediaEndpoint(session.getId(), session.getMediaClient(), this, SfuContext.create(session.getId()));
        depacketizer = new Depacketizer(null, session.getMediaClient());
        normalizer = new H264BitstreamNormalizer(session.getMediaClient());
        session.addListener(this);
        // Registering as the session's video session is what lets players' key-frame requests
        // reach sendRTCPVideoFeedback.
        if (publish) {
            session.setVideoSession(this);
        }
    }

    /**
     * Takes the browser's offer into the session and gives back the answer.
     */
    public String answer(String offer) throws SdpException {
        session.setRemoteSDP(offer, false, false);
        for (SdpMedia media : session.getRemoteMedia()) {
            // Keeps every audio format, but only H.264 formats whose fmtp contains
            // packetization-mode=1.
            media.retainFormats((format, fmtp) -> format.getType() == CodecType.AUDIO
                    || "H264".equalsIgnoreCase(format.getName()) && fmtp != null && fmtp.contains("packetization-mode=1"));
            for (CodecFormat codec : media.getCodecs()) {
                codecs.put(codec.getPt(), codec);
                // First video format across all media sections; later ones only go into codecs.
                video = video == null && codec.getType() == CodecType.VIDEO ? codec : video;
                opus = opus == null && "opus".equalsIgnoreCase(codec.getName()) ? codec : opus;
            }
        }
        Map<String, String> attributes = new HashMap<>();
        for (Matcher matcher = ATTRIBUTE.matcher(offer); matcher.find(); ) {
            // The first occurrence of a name wins, so a repeated attribute later in the offer is
            // ignored.
            attributes.putIfAbsent(matcher.group(1), matcher.group(2));
        }
        String setup = attributes.getOrDefault("setup", "actpass");
        endpoint.setRemoteFingerprint(attributes.get("fingerprint"), setup);
        endpoint.connect(List.of(), attributes.get("ice-ufrag"), attributes.get("ice-pwd"), List.of());
        // Takes the opposite DTLS role: if the browser is passive this side is active. Otherwise
        // this side is passive, including for actpass, so the browser acts as the client.
        session.setTransport(endpoint, "passive".equals(setup) ? "active" : "passive");
        return session.createLocalSdp(new AudioSdpOptions(false, MediaDirection.sendrecv),
                new VideoSdpOptions(false, MediaDirection.sendrecv), null).toString();
    }

    @Override
    public boolean onConnected(CryptoKeys keys) {
        log.info("WebRTC media of session {} connected", session.getId());
        if (!publish) {
            // A player asks its publisher for a key frame at once, so the browser has something to
            // start decoding from.
            requestKeyFrame();
        }
        onConnected.run();
        return true;
    }

    @Override
    public void onClosed() {
        // After onStop this is the expected result of closing the endpoint, so the callback runs
        // only for closes that come from the other end.
        if (!stopped) {
            onClosed.run();
        }
    }

    @Override
    public void onRemoteEndpoint(Endpoint endpoint) {
    }

    /**
     * A publisher's RTP becomes frames; a player's PLI or FIR asks its publisher for a key frame.
     */
    @Override
    public void onPacket(byte[] data, boolean rtcp) {
        if (rtcp) {
            // Walks a compound RTCP packet: the length in bytes 2 and 3 counts 32-bit words minus
            // one, so the step is 4 * (length + 1), e.g. length 2 gives 12 bytes. Only players
            // look at RTCP here.
            for (int i = 0; !publish && i + 4 <= data.length; i += 4 * (((data[i + 2] & 0xFF) << 8 | data[i + 3] & 0xFF) + 1)) {
                // Type 206 is payload-specific feedback; format 1 is PLI and format 4 is FIR.
                if ((data[i + 1] & 0xFF) == 206 && ((data[i] & 0x1F) == 1 || (data[i] & 0x1F) == 4)) {
                    requestKeyFrame();
                }
            }
            return;
        }
        RtpPacket packet = new RtpPacket(data);
        CodecFormat codec = codecs.get(packet.getPayloadType());
        // Players, unknown payload types and packets with an empty payload produce no frames.
        if (!publish || codec == null || packet.getPayload().length == 0) {
            return;
        }
        start = start < 0 ? System.currentTimeMillis() : start;
        boolean isVideo = codec.getType() == CodecType.VIDEO;
        // Each medium has its own Clock, because RTP timestamps of different streams are
        // unrelated.
        long timestamp = (isVideo ? videoClock : audioClock).next(packet.getRtpTimestamp(), codec.getSampleRate());
        // For example, a video timestamp of 180000 at 90000 Hz gives 2000 ms.
        long syncTime = timestamp * 1000 / codec.getSampleRate();
        if (!isVideo) {
            // Each audio packet becomes one frame directly, with no depacketizer.
            session.pushFrame(new com.norvanix.media.frame.AudioFrame(codec, packet.getPayload(), timestamp, syncTime));
            return;
        }
        videoSsrc = packet.getSsrc();
        // The packet's timestamps are rewritten before depacketizing, so the frames built from it
        // carry the session's clock.
        packet.setRtpTimestamp(timestamp);
        packet.setTimestamp(syncTime);
        depacketizer.push(packet);
        // Both stages are drained after every packet; a packet that does not complete a frame
        // yields nothing here.
        for (MediaFrame frame = depacketizer.poll(); frame != null; frame = depacketizer.poll()) {
            normalizer.feed(frame);
        }
        for (MediaFrame frame = normalizer.poll(); frame != null; frame = normalizer.poll()) {
            session.pushFrame(frame);
        }
    }

    /**
     * Sends a player's frames to the browser.
     */
    @Override
    public synchronized void onFrame(MediaSession source, MediaFrame frame) {
        if (publish || stopped) {
            return;
        }
        if (frame instanceof H264Frame && video != null) {
            H264Frame h264 = source.withParameterSets((H264Frame) frame);
            for (byte[] packet : videoPacketizer.packetize(h264)) {
                // Puts the browser's negotiated payload type into byte 1 and keeps the marker bit,
                // e.g. marker set and type 102 gives 0x80 | 102.
                packet[1] = (byte) ((packet[1] & 0x80) | video.getPt());
                endpoint.send(packet);
            }
        } else if (frame instanceof AudioFrame && opus != null) {
            CodecFormat codec = ((AudioFrame) frame).getCodec();
            // Opus is passed through as it is, AAC is transcoded, and any other audio format is
            // dropped.
            if (codec.equals(opus)) {
                sendAudio(frame.getData(false), frame.getTimestamp(), frame.getSyncTime());
            } else if ("mpeg4-generic".equalsIgnoreCase(codec.getName())) {
                transcoder = transcoder == null ? RtpSenderFactory.create(session.getMediaClient(), opus) : transcoder;
                for (ChannelData data : transcoder.transcode((AudioFrame) frame)) {
                    sendAudio(data.getPayload(), data.getRtpTimestamp(), data.getTimestamp());
                }
            }
        }
    }

    private void sendAudio(byte[] payload, long timestamp, long syncTime) {
        endpoint.send(audioPacketizer.packetize(new com.norvanix.media.frame.AudioFrame(opus, payload, timestamp, syncTime)));
    }

    @Override
    public synchronized void onStop(MediaSession source) {
        // Set before the endpoint is closed, so the onClosed it triggers does not run the owner's
        // callback.
        stopped = true;
        endpoint.close();
        if (transcoder != null) {
            transcoder.close();
        }
    }

    private void requestKeyFrame() {
        // The publisher is found by this session's name used as a stream name; nothing is sent if
        // there is none or it has no video session.
        MediaSession publisher = MediaSessionRegistry.getInstance().getByStreamName(session.getName());
        if (publisher != null && publisher.getVideoSession() != null) {
            publisher.getVideoSession().sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
        }
    }

    @Override
    public String getId() {
        return session.getId();
    }

    @Override
    public MediaSession getMediaSession() {
        return session;
    }

    /**
     * Sends the browser a PLI for its video.
     */
    @Override
    public void sendRTCPVideoFeedback(RtcpFeedbackType type, Object data) {
        // A 12-byte PLI: 0x81 is version 2 with format 1, 206 is payload-specific feedback, and
        // length 2 means three words. The sender SSRC is 1, followed by the browser's video SSRC.
        endpoint.send(ByteBuffer.allocate(12).put((byte) 0x81).put((byte) 206).putShort((short) 2).putInt(1).putInt((int) videoSsrc).array());
    }

    @Override
    public Player getRtpVideoPlayer() {
        return () -> () -> new byte[0];
    }

    @Override
    public Streamer getRtpVideoStreamer() {
        return this::getId;
    }

    /**
     * One RTP stream's timestamps on the session's clock: from the time of its first packet after
     * the session's first, in the stream's rate.
     */
    private final class Clock {

        /**
         * -1 until the first packet arrives, which marks the clock as not yet anchored.
         */
        private long last = -1;
        private long timestamp;

        long next(long rtpTimestamp, int rate) {
            // The first packet is anchored at the time since start, e.g. 500 ms at 48000 Hz gives
            // 24000. Later packets add the RTP delta cast to int, so a wrap from 4294967290 to 4
            // adds 10.
            timestamp = last < 0 ? (System.currentTimeMillis() - start) * rate / 1000 : timestamp + (int) (rtpTimestamp - last);
            last = rtpTimestamp;
            return timestamp;
        }
    }
}

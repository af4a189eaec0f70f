/*
 * Handles one RTMP client after the decoder has joined chunks into messages. AMF0 commands drive
 * the state: connect records the app, publish binds the published session, and play attaches a
 * Player listener to a session. While published is set, incoming video and audio tag bodies are
 * parsed into H264Frame and AudioFrame objects and pushed into that session, with nalLengthSize
 * carried over from the last AVC sequence header. Unpublish and stream-closing commands, and the
 * channel closing, all go through close(), which releases both the publish and the play side.
 */
package com.norvanix.server.rtmp.rtmp.server;

import com.norvanix.core.channel.ChannelData;
import com.norvanix.media.MediaProviderUtils;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.rtp.frame.video.h264.NalUnit;
import com.norvanix.media.rtp.sender.audio.RtpSender;
import com.norvanix.media.rtp.sender.audio.RtpSenderFactory;
import com.norvanix.media.session.FrameListener;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionFactory;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.rtp.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.rtmp.amf.Amf0;
import com.norvanix.server.rtmp.metadata.StreamMetadata;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One RTMP connection, which publishes or plays H.264 and AAC. The stream name is the play path,
 * or the app when the path is empty, so rtmp://host:1935/name and rtmp://host:1935/live/name both
 * name "name". A publish feeds the session of a client that announced the name with the "Flash"
 * provider, or a new session. A play gets the session registered under the name in
 * {@link RtmpServerRegistry} when it is a client's player (its callback name), else the publisher
 * of the name: the AVC and AAC sequence headers, then the frames from a key frame on.
 */
public class RtmpConnection extends SimpleChannelUpstreamHandler {

    /**
     * The codec name of AAC frames.
     */
    public static final String AAC = "mpeg4-generic";

    private static final Logger log = LoggerFactory.getLogger(RtmpConnection.class);
    /**
     * Sample rates in order of the 4-bit sampling frequency index of an AudioSpecificConfig,
     * covering indexes 0 to 12.
     */
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * Random per connection; given to MediaSessionFactory.createPublisher when this connection
     * creates a session.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * The app property of the connect command; it stays empty until connect arrives, and
     * streamName falls back to it when the play path is empty.
     */
    private String app = "";
    /**
     * The session this connection feeds; while it is null, messageReceived drops all incoming
     * audio and video.
     */
    private MediaSession published;
    /**
     * Byte count of each NAL unit length prefix in incoming video, taken from the last AVC
     * sequence header; 4 until one has been seen.
     */
    private int nalLengthSize = 4;
    /**
     * The session that player listens to; set together with player in play and cleared in close.
     */
    private MediaSession played;
    private Player player;

    /**
     * Only AMF0 commands (type 20) are decoded; audio and video are handled only after a
     * successful publish, and every other message type is ignored.
     */
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        RtmpMessage message = (RtmpMessage) e.getMessage();
        if (message.getType() == RtmpMessage.COMMAND) {
            command(e.getChannel(), message.getStreamId(), Amf0.decode(message.getBody()));
        } else if (published != null && message.getType() == RtmpMessage.VIDEO) {
            video(message.getBody(), message.getTimestamp());
        } else if (published != null && message.getType() == RtmpMessage.AUDIO) {
            audio(message.getBody(), message.getTimestamp());
        }
    }

    private void command(Channel channel, int streamId, List<Object> args) {
        // AMF0 command layout is name, transaction id, command object, then the arguments, so
        // publish and play read their stream name at index 3.
        Object transaction = args.get(1);
        switch ((String) args.get(0)) {
            case "connect":
                // String.valueOf turns a missing app property into the text "null".
                app = String.valueOf(((Map<?, ?>) args.get(2)).get("app"));
                // Sent before the _result. Writing SET_CHUNK_SIZE makes RtmpEncoder cut later
                // messages of this connection into 4096-byte chunks.
                channel.write(RtmpMessage.control(RtmpMessage.WINDOW_ACK_SIZE, 5000000));
                channel.write(RtmpMessage.control(RtmpMessage.PEER_BANDWIDTH, 5000000, (byte) 2));
                channel.write(RtmpMessage.control(RtmpMessage.SET_CHUNK_SIZE, 4096));
                channel.write(RtmpMessage.command(0, "_result", transaction, Map.of("fmsVer", "FMS/3,0,1,123", "capabilities", 31),
                        Map.of("level", "status", "code", "NetConnection.Connect.Success", "description", "Connection succeeded.")));
                break;
            case "createStream":
                // Every createStream is answered with stream id 1, so all streams of a connection
                // share that id.
                channel.write(RtmpMessage.command(0, "_result", transaction, null, 1));
                break;
            case "publish":
                publish(channel, streamId, streamName(args.get(3)));
                break;
            case "play":
                play(channel, streamId, streamName(args.get(3)));
                break;
            // Any of these ends both the publish and the play of this connection, whichever
            // exists.
            case "FCUnpublish":
            case "deleteStream":
            case "closeStream":
                close();
                break;
            default:
                break;
        }
    }

    private String streamName(Object path) {
        // Drops a query string: "cam1?token=x" gives "cam1", and "?token=x" gives an empty name,
        // so the app is used.
        String name = String.valueOf(path).replaceFirst("\\?.*", "");
        return name.isEmpty() ? app : name;
    }

    private void publish(Channel channel, int streamId, String name) {
        // An existing session under the name is reused only while it is still PENDING and its
        // media provider needs an RTMP stream; any other existing session means the name is taken.
        MediaSession session = MediaSessionRegistry.getInstance().getByStreamName(name);
        if (session == null) {
            // No session yet: a new publisher session is created and registered in
            // RtmpServerRegistry under the name, with metadata built from the session.
            session = MediaSessionFactory.createPublisher(name, id);
            RtmpServerRegistry.getInstance().addStream(name, new StreamMetadata()).constructMetadata(session);
        } else if (session.getStream().getStatus() != StreamStatus.PENDING
                || !MediaProviderUtils.requiresRtmpStream(session.getStream().getMediaProvider())) {
            channel.write(RtmpMessage.status(streamId, "error", "NetStream.Publish.BadName", name + " is already published"));
            return;
        }
        // Set before the Start status so that media arriving right after it is accepted by
        // messageReceived.
        published = session;
        session.getStream().setStatus(StreamStatus.PUBLISHING);
        WCS4Handler.notifyOwner(session);
        channel.write(RtmpMessage.status(streamId, "status", "NetStream.Publish.Start", name + " is published"));
        log.info("{} publishes {}", channel.getRemoteAddress(), name);
    }

    private void play(Channel channel, int streamId, String name) {
        StreamMetadata metadata = RtmpServerRegistry.getInstance().getStream(name);
        // A registry entry counts only while its session is not itself published; otherwise, or
        // with no entry, the name resolves through WCS4Handler.publisherOf, and null means not
        // found.
        MediaSession session = metadata != null && !metadata.getMediaSession().getStream().isPublished()
                ? metadata.getMediaSession() : WCS4Handler.publisherOf(name);
        if (session == null) {
            channel.write(RtmpMessage.status(streamId, "error", "NetStream.Play.StreamNotFound", name + " not found"));
            return;
        }
        // User control event type 0 (Stream Begin) for the stream id, then the Reset and Start
        // statuses, before any media is sent.
        channel.write(RtmpMessage.control(RtmpMessage.USER_CONTROL, (short) 0, streamId));
        channel.write(RtmpMessage.status(streamId, "status", "NetStream.Play.Reset", "Playing " + name));
        channel.write(RtmpMessage.status(streamId, "status", "NetStream.Play.Start", "Playing " + name));
        played = session;
        // The listener is added after the status messages are written, so no frame is written
        // ahead of them.
        player = new Player(channel, streamId);
        session.addListener(player);
        // Asks the source for a key frame with a PLI, since Player sends no video until one
        // arrives.
        if (session.getVideoSession() != null) {
            session.getVideoSession().sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
        }
        log.info("{} plays {}", channel.getRemoteAddress(), name);
    }

    /**
     * An AVC sequence header (AVCDecoderConfigurationRecord: SPS and PPS) or NAL units, each after
     * its length.
     */
    private void video(ChannelBuffer body, long timestamp) {
        // Byte 0 low nibble is the codec id, 7 for AVC; byte 1 is the packet type, bytes 2 to 4
        // the composition time offset, and the payload starts at byte 5. Shorter bodies and other
        // codecs are dropped.
        if (body.readableBytes() < 5 || (body.getByte(0) & 0x0F) != 7) {
            return;
        }
        if (body.getByte(1) == 0) {
            // Packet type 0 is the sequence header; it also sets the prefix size used to split
            // later frames.
            nalLengthSize = setAvcConfig(published, body.slice(5, body.readableBytes() - 5));
        } else if (body.getByte(1) == 1) {
            // Packet type 1 carries NAL units; the presentation time is the message timestamp plus
            // the composition offset, e.g. 1000 + 40 = 1040 ms, and the decode time is the
            // timestamp. Other packet types are ignored.
            published.pushFrame(h264Frame(published, body.slice(5, body.readableBytes() - 5), nalLengthSize,
                    timestamp + body.getMedium(2), timestamp));
        }
    }

    /**
     * Gives the session the SPS and PPS of an AVCDecoderConfigurationRecord; returns the size of
     * the NAL unit lengths in frames.
     */
    public static int setAvcConfig(MediaSession session, ChannelBuffer record) {
        // Record layout: version, profile, compatibility, level, the length-size byte at 4, the
        // SPS count at 5, then the first SPS length at 6 and its bytes from 8. Only the first SPS
        // and first PPS are read: with a 25-byte SPS the PPS count sits at 33, its length at 34
        // and its bytes from 36.
        int length = record.getUnsignedShort(6);
        byte[] sps = bytes(record, 8, length);
        int pos = 9 + length;
        session.setVideoConfig(sps, bytes(record, pos + 2, record.getUnsignedShort(pos)));
        // The low 2 bits of byte 4 hold the prefix size minus one, so 0xFF gives 4.
        return (record.getByte(4) & 3) + 1;
    }

    /**
     * The AVCDecoderConfigurationRecord of the parameter sets.
     */
    private static ChannelBuffer avcConfig(byte[] sps, byte[] pps) {
        ChannelBuffer record = ChannelBuffers.dynamicBuffer();
        // Version 1, then profile, compatibility and level copied from SPS bytes 1 to 3; 0xFF
        // declares 4-byte length prefixes, matching the writeInt lengths in Player, and 0xE1
        // declares one SPS.
        record.writeBytes(new byte[]{1, sps[1], sps[2], sps[3], (byte) 0xFF, (byte) 0xE1});
        record.writeShort(sps.length);
        record.writeBytes(sps);
        // One PPS follows.
        record.writeByte(1);
        record.writeShort(pps.length);
        record.writeBytes(pps);
        return record;
    }

    /**
     * The frame of length-prefixed NAL units, presented and decoded at the given ms.
     */
    public static H264Frame h264Frame(MediaSession session, ChannelBuffer data, int nalLengthSize, long pts, long dts) {
        // The RTP timestamp is on a 90 kHz clock, so 1040 ms becomes 93600; the sync time is the
        // decode time in ms.
        H264Frame frame = new H264Frame(session.getMediaClient(), pts * 90, 0);
        frame.setSyncTime(dts);
        // Reads from index 0 up to the writer index, so the slice must start at the payload; each
        // big-endian length of nalLengthSize bytes is followed by that many bytes, e.g. 00 00 00
        // 05 and 5 bytes give one unit and end at 9. A tail shorter than a prefix is left unread.
        for (int pos = 0; pos + nalLengthSize <= data.writerIndex(); ) {
            int length = 0;
            for (int i = 0; i < nalLengthSize; i++) {
                length = length << 8 | data.getUnsignedByte(pos++);
            }
            frame.addNalUnit(new NalUnit(data.slice(pos, length)));
            pos += length;
        }
        return frame;
    }

    /**
     * The AAC format of an AudioSpecificConfig (object type, rate index, channels).
     */
    public static CodecFormat aacFormat(byte[] config) {
        // AudioSpecificConfig packs 5 bits of object type, 4 bits of rate index and 4 bits of
        // channel configuration, so the index spans the low 3 bits of byte 0 and the top bit of
        // byte 1. Example: 0x12 0x10 gives index 4, so 44100 Hz, and channels (0x10 >> 3) & 0x0F =
        // 2.
        int rate = AAC_RATES[(config[0] & 7) << 1 | (config[1] & 0xFF) >> 7];
        return new CodecFormat(CodecType.AUDIO, AAC, 108, rate, (config[1] >> 3) & 0x0F);
    }

    /**
     * An AAC sequence header (AudioSpecificConfig: object type, rate index, channels) or a raw
     * frame.
     */
    private void audio(ChannelBuffer body, long timestamp) {
        // Byte 0 high nibble 10 is AAC; byte 1 is the packet type (0 sequence header, else raw
        // frame) and the data starts at byte 2. Other sound formats and bodies under 3 bytes are
        // dropped.
        if (body.readableBytes() < 3 || (body.getUnsignedByte(0) >> 4) != 10) {
            return;
        }
        byte[] data = bytes(body, 2, body.readableBytes() - 2);
        // Read before setAudioConfig, so the sequence header itself is never pushed as a frame,
        // and raw frames are dropped while the session has no audio codec.
        CodecFormat codec = published.getAudioCodec();
        if (body.getByte(1) == 0) {
            published.setAudioConfig(aacFormat(data), data);
        } else if (codec != null) {
            // RTP timestamp in samples from the ms timestamp: 1000 ms at 44100 Hz gives 44100; the
            // ms value is kept as the sync time.
            published.pushFrame(new AudioFrame(codec, data, timestamp * codec.getSampleRate() / 1000, timestamp));
        }
    }

    private static byte[] bytes(ChannelBuffer buffer, int index, int length) {
        // Copies from an absolute index, leaving the buffer's reader index where it was.
        byte[] data = new byte[length];
        buffer.getBytes(index, data);
        return data;
    }

    private void close() {
        // Nulling both fields makes a second call, such as channelClosed after deleteStream, do
        // nothing.
        if (published != null) {
            WCS4Handler.unpublish(published);
            published = null;
        }
        if (played != null) {
            played.removeListener(player);
            // Also closes the Opus-to-AAC transcoder, if Player created one.
            player.close();
            played = null;
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // Releases the publish or play when the client disconnects without sending a closing
        // command.
        close();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        log.warn("RTMP connection {} failed: {}", e.getChannel().getRemoteAddress(), e.getCause().toString());
        // Closing the channel fires channelClosed, which runs close.
        e.getChannel().close();
    }

    /**
     * Sends a session's H.264 and AAC frames as RTMP video and audio, in ms from its first frame;
     * Opus audio is transcoded to AAC.
     */
    private static class Player implements FrameListener {

        private final Channel channel;
        private final int streamId;
        /**
         * Sync time of the first frame received, of any kind; -1 until then. All outgoing
         * timestamps are relative to it.
         */
        private long base = -1;
        /**
         * Set once the AVC sequence header has been sent; video frames before it are dropped.
         */
        private boolean videoStarted;
        /**
         * Set once an AAC sequence header has been sent, whether from the session config or for
         * transcoded Opus.
         */
        private boolean audioStarted;
        /**
         * Opus-to-AAC transcoder, created at the first Opus frame.
         */
        private RtpSender aac;

        Player(Channel channel, int streamId) {
            this.channel = channel;
            this.streamId = streamId;
        }

        /**
         * Synchronized so that frames and close do not run at once on this player's state and
         * transcoder.
         */
        @Override
        public synchronized void onFrame(MediaSession session, MediaFrame frame) {
            if (base < 0) {
                base = frame.getSyncTime();
            }
            // Frames older than the first one are sent at time 0 rather than a negative time.
            long time = Math.max(0, frame.getSyncTime() - base);
            if (frame instanceof H264Frame) {
                boolean key = frame.getFrameType() == FrameType.videoFrameKey;
                if (!videoStarted) {
                    byte[] sps = session.getSps();
                    byte[] pps = session.getPps();
                    // Video waits for a key frame with both parameter sets known; earlier frames
                    // are dropped.
                    if (!key || sps == null || pps == null) {
                        return;
                    }
                    // 0x17 is key frame with codec 7 (AVC), then packet type 0 and a zero
                    // composition offset.
                    ChannelBuffer header = ChannelBuffers.wrappedBuffer(new byte[]{0x17, 0, 0, 0, 0});
                    send(RtmpMessage.VIDEO, time, ChannelBuffers.wrappedBuffer(header, avcConfig(sps, pps)));
                    videoStarted = true;
                }
                // The capacity is only a starting size; the dynamic buffer grows as needed.
                ChannelBuffer body = ChannelBuffers.dynamicBuffer(frame.getSize() + 64);
                // 0x17 for key frames and 0x27 for inter frames, then packet type 1.
                body.writeByte(key ? 0x17 : 0x27);
                body.writeByte(1);
                // Composition offset in ms: the 90 kHz timestamp over 90 less the sync time, e.g.
                // 94500 / 90 - 1000 = 50; negative values become 0.
                body.writeMedium((int) Math.max(0, frame.getTimestamp() / 90 - frame.getSyncTime()));
                for (NalUnit unit : ((H264Frame) frame).getNalUnits()) {
                    ChannelBuffer nal = unit.getBuffer();
                    // Each NAL unit gets a 4-byte length, as declared by avcConfig.
                    body.writeInt(nal.readableBytes());
                    body.writeBytes(nal, nal.readerIndex(), nal.readableBytes());
                }
                send(RtmpMessage.VIDEO, time, body);
            } else if (frame instanceof AudioFrame && AAC.equalsIgnoreCase(((AudioFrame) frame).getCodec().getName())) {
                if (!audioStarted) {
                    byte[] config = session.getAudioConfig();
                    if (config == null) {
                        return;
                    }
                    // 0xAF marks AAC, followed by packet type 0 and the session's
                    // AudioSpecificConfig; later frames use packet type 1.
                    send(RtmpMessage.AUDIO, time, ChannelBuffers.wrappedBuffer(new byte[]{(byte) 0xAF, 0}, config));
                    audioStarted = true;
                }
                send(RtmpMessage.AUDIO, time, ChannelBuffers.wrappedBuffer(new byte[]{(byte) 0xAF, 1}, ((AudioFrame) frame).getData(false)));
            } else if (frame instanceof AudioFrame && "opus".equalsIgnoreCase(((AudioFrame) frame).getCodec().getName())) {
                // One AAC encoder with the AudioSettings shown, created once and reused for every
                // later Opus frame.
                aac = aac != null ? aac : RtpSenderFactory.create(null, AACFactory.create(new AudioSettings(48000, 2, 64000)));
                // A transcoded frame may yield several AAC frames or none; the sequence header
                // goes ahead of the first one.
                for (ChannelData data : aac.transcode((AudioFrame) frame)) {
                    if (!audioStarted) {
                        // AudioSpecificConfig: AAC LC, 48 kHz, stereo.
                        send(RtmpMessage.AUDIO, time, ChannelBuffers.wrappedBuffer(new byte[]{(byte) 0xAF, 0, 0x11, (byte) 0x90}));
                        audioStarted = true;
                    }
                    // Transcoded frames are timed by their own timestamp less base, not by the
                    // Opus frame's time.
                    send(RtmpMessage.AUDIO, Math.max(0, data.getTimestamp() - base), ChannelBuffers.wrappedBuffer(new byte[]{(byte) 0xAF, 1}, data.getPayload()));
                }
            }
        }

        /**
         * Synchronized with onFrame so the transcoder is not closed while a frame is in it.
         */
        synchronized void close() {
            if (aac != null) {
                aac.close();
            }
        }

        @Override
        public void onStop(MediaSession session) {
            // Only informs the player; the listener stays registered until close.
            channel.write(RtmpMessage.status(streamId, "status", "NetStream.Play.UnpublishNotify", session.getName() + " is unpublished"));
        }

        private void send(int type, long time, ChannelBuffer body) {
            // Every message carries the stream id given in play.
            channel.write(new RtmpMessage(type, streamId, time, body));
        }
    }
}

package com.norvanix.media.session;

import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.CodecFormat;
import com.norvanix.media.description.MediaDirection;
import com.norvanix.media.description.RemoteSdpMedia;
import com.norvanix.media.description.SdpMedia;
import com.norvanix.media.localsdp.AudioSdpOptions;
import com.norvanix.media.localsdp.SdpOptions;
import com.norvanix.media.localsdp.VideoSdpOptions;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.record.RecordSource;
import com.norvanix.media.rtp.frame.AudioFrame;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.type.FrameType;
import com.norvanix.media.rtp.frame.video.h264.H264Frame;
import com.norvanix.media.rtp.frame.video.h264.NalUnit;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.sfu.session.media.MediaClient2;
import com.norvanix.sip.sdp.exception.SdpException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sdp.MediaDescription;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;

import org.jboss.netty.buffer.ChannelBuffers;
import org.opentelecoms.javax.sdp.NistSdpFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stream's media session: it takes the peer's SDP and answers it with the local one, and it is
 * the hub through which the stream's frames go from its publisher to all its players.
 * <p>
 * Publish: create the session with {@link MediaSessionFactory} (which registers it), mark its
 * stream published with status PUBLISHING, and hand each frame to {@link #pushFrame}: video as an
 * {@link H264Frame} whose NAL units have no start codes, audio as an {@link AudioFrame} with its
 * codec (AAC, "mpeg4-generic": the raw payload). A frame's timestamp is its presentation time in
 * its codec's clock (90 kHz for video); its sync time is in ms on one clock for the stream's audio
 * and video, for video the decoding time, so that timestamp / 90 - sync time is the composition
 * offset (0 without B-frames). Codec config that does not come in band (RTMP's sequence headers)
 * is given with {@link #setVideoConfig} and {@link #setAudioConfig}; in-band SPS and PPS are kept as
 * they pass. {@link #stop} ends the stream: every listener gets onStop.
 * <p>
 * Play: {@link #addListener} on the publisher's session (by name from
 * {@link MediaSessionRegistry#getByStreamName}). The listener gets the frames from the next key
 * frame on and starts its decoder or container with the session's codec config ({@link #getSps},
 * {@link #getPps}, {@link #getAudioCodec}, {@link #getAudioConfig}). A client's subscribe session
 * {@link #play}s the publisher's session and relays its frames to its own listeners, until either
 * stops.
 * <p>
 * Record: {@link #startRecording} and {@link #stopRecording} a published stream; with the setting
 * record_streams, each published stream is recorded from its first frame on.
 */
public class MediaSession {

    private static final Logger log = LoggerFactory.getLogger(MediaSession.class);
    /**
     * The port of an answered media until a transport is bound (the ICE placeholder of RFC 8839).
     */
    private static final int PLACEHOLDER_PORT = 9;

    private final String id;
    private final String name;
    private final StreamingMediaClient client;
    private final CodecFactory codecFactory;
    private final String owner;
    private final boolean sipCall;
    private final Stream stream;
    private volatile VideoSession videoSession;
    private final List<SdpMedia> remoteMedia = new ArrayList<>();
    private final Map<FrameListener, AtomicBoolean> listeners = new ConcurrentHashMap<>();
    private volatile MediaSession source;
    private volatile FrameListener sourceLink;
    private volatile boolean video;
    private volatile byte[] sps;
    private volatile byte[] pps;
    private volatile CodecFormat audioCodec;
    private volatile byte[] audioConfig;
    private volatile RecordSource recordSource;
    private volatile MediaClient2 transport;
    private volatile String setup;

    protected MediaSession(Stream stream, StreamingMediaClient client, CodecFactory codecFactory, String owner,
                           boolean sipCall) {
        this.id = stream.getMediaSessionId();
        this.name = stream.getName();
        this.stream = stream;
        this.client = client;
        this.codecFactory = codecFactory;
        this.owner = owner;
        this.sipCall = sipCall;
    }

    public String getId() {
        return id;
    }

    /**
     * The name of the session's stream.
     */
    public String getName() {
        return name;
    }

    /**
     * The id of the client that owns the session.
     */
    public String getOwner() {
        return owner;
    }

    public Stream getStream() {
        return stream;
    }

    public boolean isSipCall() {
        return sipCall;
    }

    public StreamingMediaClient getMediaClient() {
        return client;
    }

    /**
     * The media client of a SIP call's other leg; null for other sessions.
     */
    public MediaClient getSecondaryMediaClient() {
        return null;
    }

    /**
     * The video session, null until the session streams video.
     */
    public VideoSession getVideoSession() {
        return videoSession;
    }

    public void setVideoSession(VideoSession videoSession) {
        this.videoSession = videoSession;
    }

    /**
     * The ICE-lite DTLS-SRTP transport that the local SDP announces (one port, bundled), with this
     * side's DTLS setup role.
     */
    public void setTransport(MediaClient2 transport, String setup) {
        this.transport = transport;
        this.setup = setup;
    }

    public void processStreamEvent(StreamEvent event) {
        log.info("Stream event " + event + " of session " + id);
    }

    /**
     * Reads the peer's audio and video media; fake marks them as not processed, and SDES takes
     * their a=crypto keys.
     */
    public void setRemoteSDP(String sdp, boolean fake, boolean sdes) throws SdpException {
        List<SdpMedia> medias = new ArrayList<>();
        try {
            SessionDescription description = parse(sdp);
            List<?> descriptions = description.getMediaDescriptions(true);
            for (Object object : descriptions) {
                MediaDescription mediaDescription = (MediaDescription) object;
                String type = mediaDescription.getMedia().getMediaType();
                if ("audio".equals(type) || "video".equals(type)) {
                    SdpMedia media = new RemoteSdpMedia(this, mediaDescription, description, null, fake, sdes, codecFactory);
                    media.prepare(null, true);
                    medias.add(media);
                }
            }
        } catch (javax.sdp.SdpException e) {
            throw new SdpException("Can not parse remote SDP of session " + id, e);
        }
        synchronized (remoteMedia) {
            remoteMedia.clear();
            remoteMedia.addAll(medias);
        }
    }

    /**
     * The answer to the remote SDP: each of its media with the codecs both sides have, a direction
     * answering the remote one (or the options' when it declares none), on the given address
     * (0.0.0.0 when null), or with a transport on its candidate's address and port with its ICE and
     * DTLS attributes. Disabled media, and media the client does not stream, are rejected.
     */
    public SessionDescription createLocalSdp(AudioSdpOptions audioOptions, VideoSdpOptions videoOptions, String address)
            throws SdpException {
        MediaClient2 transport = this.transport;
        String[] candidate = transport == null ? null : transport.getCandidates().get(0).split(" ");
        String host = candidate != null ? candidate[4] : address == null ? "0.0.0.0" : address;
        long version = System.currentTimeMillis();
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(version).append(' ').append(version)
                .append(" IN IP4 ").append(host).append("\r\ns=").append(name).append("\r\nc=IN IP4 ").append(host)
                .append("\r\nt=0 0\r\n");
        StringBuilder medias = new StringBuilder();
        StringBuilder bundle = new StringBuilder();
        synchronized (remoteMedia) {
            for (SdpMedia media : remoteMedia) {
                boolean audio = "audio".equals(media.getMediaType());
                SdpOptions options = audio ? audioOptions : videoOptions;
                boolean rejected = options.isDisabled() || !(audio ? client.hasAudio() : client.hasVideo());
                if (!rejected && media.getCodecs().isEmpty()) {
                    throw new SdpException("Can not get " + media.getMediaType() + " SDP for session " + id);
                }
                MediaDirection remote = media.getDirection() != null ? media.getDirection() : options.getDirection();
                int port = transport == null ? PLACEHOLDER_PORT : Integer.parseInt(candidate[5]);
                media.appendAnswer(medias, rejected ? 0 : port, rejected ? MediaDirection.inactive : remote.answer());
                if (transport != null && !rejected) {
                    medias.append("a=ice-ufrag:").append(transport.getLocalUfrag()).append("\r\na=ice-pwd:")
                            .append(transport.getLocalPassword()).append("\r\na=fingerprint:").append(transport.getFingerprint())
                            .append("\r\na=setup:").append(setup).append("\r\n");
                    transport.getCandidates().forEach(line -> medias.append("a=").append(line).append("\r\n"));
                    bundle.append(media.getMid() == null ? "" : " " + media.getMid());
                }
            }
        }
        if (transport != null) {
            sdp.append("a=ice-lite\r\n").append(bundle.length() > 0 ? "a=group:BUNDLE" + bundle + "\r\n" : "");
        }
        sdp.append(medias);
        try {
            return parse(sdp.toString());
        } catch (SdpParseException e) {
            throw new SdpException("Can not build local SDP of session " + id, e);
        }
    }

    /**
     * The audio and video media of the remote SDP.
     */
    public List<SdpMedia> getRemoteMedia() {
        synchronized (remoteMedia) {
            return new ArrayList<>(remoteMedia);
        }
    }

    /**
     * Takes the listener's frames from the next key frame on.
     */
    public void addListener(FrameListener listener) {
        listeners.put(listener, new AtomicBoolean());
    }

    public void removeListener(FrameListener listener) {
        listeners.remove(listener);
    }

    /**
     * Hands a published frame to the listeners; a key frame (or, before any video, an audio frame)
     * starts those that wait for one.
     */
    public void pushFrame(MediaFrame frame) {
        boolean start = !video;
        if (frame instanceof H264Frame) {
            video = true;
            for (NalUnit unit : ((H264Frame) frame).getNalUnits()) {
                if (unit.getType() == 7) {
                    sps = bytes(unit);
                } else if (unit.getType() == 8) {
                    pps = bytes(unit);
                }
            }
            start = frame.getFrameType() == FrameType.videoFrameKey;
        } else if (frame instanceof AudioFrame && audioCodec == null) {
            audioCodec = ((AudioFrame) frame).getCodec();
        }
        if (start && recordSource == null && stream.isPublished() && Settings.RECORD_STREAMS.getValue()) {
            startRecording(null);
        }
        for (Map.Entry<FrameListener, AtomicBoolean> entry : listeners.entrySet()) {
            if (start) {
                entry.getValue().set(true);
            }
            if (entry.getValue().get()) {
                try {
                    entry.getKey().onFrame(this, frame);
                } catch (RuntimeException e) {
                    log.warn("Player " + entry.getKey() + " of session " + id + " failed", e);
                }
            }
        }
    }

    private static byte[] bytes(NalUnit unit) {
        byte[] data = new byte[unit.getBuffer().readableBytes()];
        unit.getBuffer().getBytes(unit.getBuffer().readerIndex(), data);
        return data;
    }

    /**
     * The H.264 parameter sets of a publisher whose frames don't carry them.
     */
    public void setVideoConfig(byte[] sps, byte[] pps) {
        this.sps = sps;
        this.pps = pps;
    }

    /**
     * The audio codec and, for AAC, its AudioSpecificConfig.
     */
    public void setAudioConfig(CodecFormat codec, byte[] config) {
        this.audioCodec = codec;
        this.audioConfig = config;
    }

    /**
     * The last H.264 SPS, without start code; a player's is its publisher's. Null until known.
     */
    public byte[] getSps() {
        return sps != null || source == null ? sps : source.getSps();
    }

    public byte[] getPps() {
        return pps != null || source == null ? pps : source.getPps();
    }

    /**
     * A copy of the frame for a player or writer, with this stream's SPS and PPS first when it is a
     * key frame without them.
     */
    public H264Frame withParameterSets(H264Frame frame) {
        H264Frame copy = new H264Frame(client, frame.getTimestamp(), frame.getFlags());
        copy.setSyncTime(frame.getSyncTime());
        if (frame.getFrameType() == FrameType.videoFrameKey && getSps() != null
                && frame.getNalUnits().stream().noneMatch(unit -> unit.getType() == 7)) {
            copy.addNalUnit(new NalUnit(ChannelBuffers.wrappedBuffer(getSps())));
            copy.addNalUnit(new NalUnit(ChannelBuffers.wrappedBuffer(getPps())));
        }
        copy.addNalUnits(frame.getNalUnits());
        return copy;
    }

    public CodecFormat getAudioCodec() {
        return audioCodec != null || source == null ? audioCodec : source.getAudioCodec();
    }

    public byte[] getAudioConfig() {
        return audioConfig != null || source == null ? audioConfig : source.getAudioConfig();
    }

    /**
     * Records the stream being published into files of the template (null: the default) in the
     * record_dir, stopping a recording that runs; false when the stream is not being published.
     */
    public synchronized boolean startRecording(String fileTemplate) {
        if (!stream.isPublished() || stream.getStatus() != StreamStatus.PUBLISHING) {
            return false;
        }
        stopRecording();
        recordSource = new RecordSource(this, Settings.RECORD_DIR.getValue());
        recordSource.start(fileTemplate);
        return true;
    }

    public synchronized void stopRecording() {
        if (recordSource != null) {
            recordSource.stop();
        }
    }

    /**
     * The recorder of the last recording started, null before.
     */
    public FileRecorder getFileRecorder() {
        RecordSource source = recordSource;
        return source == null ? null : source.getRecorder();
    }

    /**
     * Makes this session a player of the publisher's: it relays its frames from the next key frame
     * on. onEnd runs when the publisher stops first.
     */
    public void play(MediaSession publisher, Runnable onEnd) {
        source = publisher;
        sourceLink = new FrameListener() {
            @Override
            public void onFrame(MediaSession session, MediaFrame frame) {
                pushFrame(frame);
            }

            @Override
            public void onStop(MediaSession session) {
                onEnd.run();
            }
        };
        publisher.addListener(sourceLink);
    }

    /**
     * Ends the session: it leaves the registry and the stream it plays, and its listeners get
     * onStop.
     */
    public void stop() {
        MediaSessionRegistry.getInstance().remove(id);
        if (source != null) {
            source.removeListener(sourceLink);
        }
        for (FrameListener listener : listeners.keySet()) {
            if (listeners.remove(listener) != null) {
                listener.onStop(this);
            }
        }
        log.info("Stopped media session " + id + " of stream " + name);
    }

    private static SessionDescription parse(String sdp) throws SdpParseException {
        return new NistSdpFactory().createSessionDescription(sdp);
    }
}

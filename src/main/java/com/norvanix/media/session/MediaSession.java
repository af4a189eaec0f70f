package com.norvanix.media.session;

import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.description.MediaDirection;
import com.norvanix.media.description.RemoteSdpMedia;
import com.norvanix.media.description.SdpMedia;
import com.norvanix.media.localsdp.AudioSdpOptions;
import com.norvanix.media.localsdp.SdpOptions;
import com.norvanix.media.localsdp.VideoSdpOptions;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.sip.sdp.exception.SdpException;

import java.util.ArrayList;
import java.util.List;

import javax.sdp.MediaDescription;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;

import org.opentelecoms.javax.sdp.NistSdpFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stream's media session: it takes the peer's SDP and answers it with the local one.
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
    private final Stream stream = new Stream();
    private volatile VideoSession videoSession;
    private final List<SdpMedia> remoteMedia = new ArrayList<>();

    protected MediaSession(String id, String name, StreamingMediaClient client, CodecFactory codecFactory, String owner,
                           boolean sipCall, String mediaProvider) {
        this.id = id;
        this.name = name;
        this.client = client;
        this.codecFactory = codecFactory;
        this.owner = owner;
        this.sipCall = sipCall;
        stream.setName(name);
        stream.setMediaSessionId(id);
        stream.setMediaProvider(mediaProvider);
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
     * (0.0.0.0 when null). Disabled media, and media the client does not stream, are rejected.
     */
    public SessionDescription createLocalSdp(AudioSdpOptions audioOptions, VideoSdpOptions videoOptions, String address)
            throws SdpException {
        String host = address == null ? "0.0.0.0" : address;
        long version = System.currentTimeMillis();
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(version).append(' ').append(version)
                .append(" IN IP4 ").append(host).append("\r\ns=").append(name).append("\r\nc=IN IP4 ").append(host)
                .append("\r\nt=0 0\r\n");
        synchronized (remoteMedia) {
            for (SdpMedia media : remoteMedia) {
                boolean audio = "audio".equals(media.getMediaType());
                SdpOptions options = audio ? audioOptions : videoOptions;
                boolean rejected = options.isDisabled() || !(audio ? client.hasAudio() : client.hasVideo());
                if (!rejected && media.getCodecs().isEmpty()) {
                    throw new SdpException("Can not get " + media.getMediaType() + " SDP for session " + id);
                }
                MediaDirection remote = media.getDirection() != null ? media.getDirection() : options.getDirection();
                media.appendAnswer(sdp, rejected ? 0 : PLACEHOLDER_PORT, rejected ? MediaDirection.inactive : remote.answer());
            }
        }
        try {
            return parse(sdp.toString());
        } catch (SdpParseException e) {
            throw new SdpException("Can not build local SDP of session " + id, e);
        }
    }

    public void stop() {
        MediaSessionRegistry.getInstance().remove(id);
        log.info("Stopped media session " + id + " of stream " + name);
    }

    private static SessionDescription parse(String sdp) throws SdpParseException {
        return new NistSdpFactory().createSessionDescription(sdp);
    }
}

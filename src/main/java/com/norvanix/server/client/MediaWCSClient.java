/*
 * Keeps one connected client's published and subscribed streams, each map keyed by media session
 * id, and the rooms it has joined. Adding a stream stores it and tells the debug listener. A
 * published stream also announces PUBLISHING to every joined room. A subscribed stream whose
 * provider needs RTMP also registers a callback stream in the RTMFP and RTMP registries.
 * Termination stops the media session, clears its registry and RTMP entries, and sends a
 * TERMINATED status before the map entry is dropped. updateStreamStatus and close() both end in
 * these termination paths, and each map is guarded by its own lock object.
 */
package com.norvanix.server.client;

import com.norvanix.rtp.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.rtp.rtcp.RtcpPacket;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionType;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.MediaProviderUtils;
import com.norvanix.media.timing.MediaTimeEvent;
import com.norvanix.sdk.client.AbstractWCSClient;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.exception.WCSClientInitializationException;
import com.norvanix.server.room.Room;
import com.norvanix.server.client.handler.wcs4.media.MediaHandlerUtils;
import com.norvanix.server.commons.rmi.data.impl.RoomStatusEvent;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.server.rtmfp.streams.RtmfpStreamRegistry;
import com.norvanix.server.rtmp.metadata.StreamMetadata;
import com.norvanix.server.rtmp.rtmp.server.RtmpServerRegistry;
import com.norvanix.status.codes.StreamStatusCode;
import com.norvanix.status.StreamStatusNotifier;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaWCSClient extends AbstractWCSClient {
    private static Logger log = LoggerFactory.getLogger("RtcMediaClient");
    private Map<String, Stream> subscribeStreamsMap; // key - sessionId
    /**
     * Lock for the subscribe map; the map is concurrent, but multi-step work such as scans and
     * copies is done under this lock so synchronized callers see one consistent state.
     */
    private final Object subscribeStreamsSynch = new Object();
    private Map<String, Stream> publishStreamsMap; // key - sessionId
    private final Object publishStreamsSynch = new Object();
    /**
     * Keyed by room name, so adding a second room with the same name replaces the first.
     */
    private Map<String, Room> rooms;
    private final Object roomSynch = new Object();
    private static final String SUBSCRIBE_SEPARATOR = "-SUBSCRIBE-";

    /**
     * Concurrent maps let close() remove entries while iterating their key sets without a
     * ConcurrentModificationException.
     */
    public MediaWCSClient(ClientConfig clientConfig, MediaConfig mediaConfig, IClient client, String domain) throws WCSClientInitializationException {
        super(clientConfig, mediaConfig, client, domain, false);
        subscribeStreamsMap = new ConcurrentHashMap<String, Stream>();
        publishStreamsMap = new ConcurrentHashMap<String, Stream>();
        rooms = new ConcurrentHashMap<String, Room>();
    }

    public void addRoom(Room room) {
        synchronized (roomSynch) {
            rooms.put(room.getName(), room);
        }
    }

    public Room removeRoom(String roomName) {
        synchronized (roomSynch) {
            return rooms.remove(roomName);
        }
    }

    /**
     * put() replaces any stream already stored under the same media session id. The rooms lock is
     * held while events go out, so addRoom and removeRoom wait until every joined room has
     * received PUBLISHING with this stream's name.
     */
    public void addPublishStream(Stream publishStream) {
        synchronized (publishStreamsSynch) {
            publishStreamsMap.put(publishStream.getMediaSessionId(), publishStream);
        }
        if (sessionDebugListener != null) {
            sessionDebugListener.onPublishedSessionStarted(publishStream);
        }

        synchronized (roomSynch) {
            for (Room room : rooms.values()) {
                RoomStatusEvent event = new RoomStatusEvent(room.getName(), "PUBLISHING", getClientConfig().getCustomConfig());
                event.setStreamName(publishStream.getName());
                room.publishEvent(event);
            }
        }
    }

    /**
     * Returns a snapshot copy, so callers can iterate while streams are added or removed; the
     * Stream objects themselves are the stored ones.
     */
    public Set<Stream> getPublishStreams() {
        synchronized (publishStreamsSynch) {
            return new HashSet<Stream>(publishStreamsMap.values());
        }
    }

    public boolean containsPublishStream(Stream publishStream) {
        synchronized (publishStreamsSynch) {
            return publishStreamsMap.containsKey(publishStream.getMediaSessionId());
        }
    }

    /**
     * Linear scan that returns the first name match in the map's iteration order, which is
     * unspecified, so with duplicate names the result is not fixed; name must be non-null.
     */
    public Stream findPublishStreamByName(String name) {
        synchronized (publishStreamsSynch) {
            for (String sId : publishStreamsMap.keySet()) {
                Stream stream = publishStreamsMap.get(sId);
                if (name.equals(stream.getName())) {
                    return stream;
                }
            }
            return null;
        }
    }

    /**
     * Scans values instead of calling get(id); because entries are put under their session id, the
     * result normally matches a direct key lookup.
     */
    public Stream getPublishStreamById(String id) {
        synchronized (publishStreamsSynch) {
            for (String sId : publishStreamsMap.keySet()) {
                Stream stream = publishStreamsMap.get(sId);
                if (stream.getMediaSessionId().equals(id)) {
                    return stream;
                }
            }
            return null;
        }
    }

    public Stream getSubscribeStreamById(String id) {
        synchronized (subscribeStreamsSynch) {
            for (String sId : subscribeStreamsMap.keySet()) {
                Stream subscribeStream = subscribeStreamsMap.get(sId);
                if (subscribeStream.getMediaSessionId().equals(id)) {
                    return subscribeStream;
                }
            }
            return null;
        }
    }

    /**
     * The callback stream name is derived from the session id by the callback handler. The same
     * name is removed again in internalTerminateSubscribeSession. Registry failures are only
     * logged, so the stream stays in the map.
     */
    public void addSubscribeStream(Stream subscribeStream, MediaSession mediaSession) {
        synchronized (subscribeStreamsSynch) {
            subscribeStreamsMap.put(subscribeStream.getMediaSessionId(), subscribeStream);
        }

        if (sessionDebugListener != null) {
            sessionDebugListener.onSubscribedSessionStarted(subscribeStream);
        }

        if (MediaProviderUtils.requiresRtmpStream(subscribeStream.getMediaProvider())) {
            try {
                RtmfpStreamRegistry.getInstance().addStream(getCallbackHandler().getCallbackStreamName(subscribeStream.getMediaSessionId()),
                        null);

                // The RTMP entry gets fresh metadata built from the subscriber's media session.
                RtmpServerRegistry.getInstance().addStream(getCallbackHandler().getCallbackStreamName(subscribeStream.getMediaSessionId()),
                        new StreamMetadata()).constructMetadata(mediaSession);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    public Set<Stream> getSubscribeStreams() {
        synchronized (subscribeStreamsSynch) {
            return new HashSet<Stream>(subscribeStreamsMap.values());
        }
    }

    public int getSubscribeStreamsSize() {
        synchronized (subscribeStreamsSynch) {
            return subscribeStreamsMap.size();
        }
    }

    public boolean containsSubscribeStream(Stream subscribeStream) {
        synchronized (subscribeStreamsSynch) {
            return subscribeStreamsMap.containsKey(subscribeStream.getMediaSessionId());
        }
    }

    public Stream findSubscribeStreamByName(String name) {
        synchronized (subscribeStreamsSynch) {
            for (String sId : subscribeStreamsMap.keySet()) {
                Stream stream = subscribeStreamsMap.get(sId);
                if (name.equals(stream.getName())) {
                    return stream;
                }
            }
            return null;
        }
    }

    /**
     * The argument only carries a new status and info. They are copied onto the stored stream with
     * the same session id, looked up in the publish or subscribe map by isPublished(). An unknown
     * id is ignored. FAILED also terminates the stream, which removes it from its map.
     */
    public void updateStreamStatus(Stream stream) {
        boolean failed = stream.getStatus().equals(StreamStatus.FAILED);
        if (stream.isPublished()) {
            Stream publishStream = getPublishStreamById(stream.getMediaSessionId());
            if (publishStream != null) {
                publishStream.setStatus(stream.getStatus());
                publishStream.setInfo(stream.getInfo());
                if (failed) {
                    terminatePublishStreamAndSession(publishStream);
                }
            }
        } else {
            Stream subscribeStream = getSubscribeStreamById(stream.getMediaSessionId());
            if (subscribeStream != null) {
                subscribeStream.setStatus(stream.getStatus());
                subscribeStream.setInfo(stream.getInfo());
                if (failed) {
                    terminateSubscribeSession(subscribeStream);
                }
            }
        }
    }

    @Override
    public void processStreamEvent(StreamEvent streamEvent) {
        String sessionId = streamEvent.getMediaSessionId();
        MediaSession mediaSession = MediaSessionRegistry.getInstance().getById(sessionId);
        // Events for unknown sessions, or sessions owned by another client, are dropped silently.
        if (mediaSession != null && getClient().getClientId().equals(mediaSession.getOwner())) {
            log.info("processStreamEvent " + streamEvent);
            // The event goes to the session first, then to its media client; any Throwable is
            // logged and not rethrown, so the caller's event loop continues.
            try {
                mediaSession.processStreamEvent(streamEvent);
                mediaSession.getMediaClient().processStreamEvent(streamEvent);
            } catch (Throwable t) {
                log.error("Failed to process stream event for media session id " + mediaSession.getId() + " stream name " + mediaSession.getStream().getName());
            }
        }
    }

    /**
     * The session is stopped before the map entry is removed. UNPUBLISHED is sent to every room
     * even when the stream was not in the map, in which case the method returns null.
     */
    public Stream terminatePublishStreamAndSession(Stream stream) {
        internalTerminatePublishStreamAndSession(stream);
        Stream removed;
        synchronized (publishStreamsSynch) {
            removed = publishStreamsMap.remove(stream.getMediaSessionId());
        }

        if (sessionDebugListener != null) {
            sessionDebugListener.onPublishedSessionStopped(stream);
        }

        synchronized (roomSynch) {
            for (Room room : rooms.values()) {
                RoomStatusEvent event = new RoomStatusEvent(room.getName(), "UNPUBLISHED", getClientConfig().getCustomConfig());
                event.setStreamName(stream.getName());
                room.publishEvent(event);
            }
        }
        return removed;
    }

    /**
     * Does nothing if no media session is registered under the id. The session is stopped and
     * unregistered only when this client owns it; the registry entry is removed even if stop()
     * throws. RTMP and RTMFP entries are removed by the stream name, unlike the subscribe side,
     * which uses the callback name.
     */
    private void internalTerminatePublishStreamAndSession(Stream stream) {
        String mediaSessionId = stream.getMediaSessionId();
        MediaSession mediaSession = MediaSessionRegistry.getInstance().getById(mediaSessionId);
        if (mediaSession != null) {
            if (getClient().getClientId().equals(mediaSession.getOwner())) {
                log.info("Stop media session " + mediaSessionId);
                try {
                    mediaSession.stop();
                } catch (Throwable t) {
                    log.error("Failed to stop media session id " + mediaSession.getId() + " stream name " + mediaSession.getStream().getName() + ", remove it from sessions to prevent leak.");
                }
                MediaSessionRegistry.getInstance().remove(mediaSessionId);
            }

            if (MediaProviderUtils.requiresRtmpStream(stream.getMediaProvider())) {
                try {
                    RtmfpStreamRegistry.getInstance().removeStream(stream.getName());
                    RtmpServerRegistry.getInstance().removeStream(stream.getName());
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("removed publish session " + mediaSessionId);
            }
            MediaHandlerUtils.logStreamStatus(stream, mediaSession);
            // The detail text joins status, info and description with '|', e.g. "FAILED|Stopped by
            // session disconnect|" followed by the description.
            StreamStatusNotifier.getInstance().notifyStatus(stream,
                    StreamStatusCode.TERMINATED, stream.getStatus() + "|" + stream.getInfo() + "|" + stream.getDescription());
        }
    }

    /**
     * Same order as the publish variant, but no room events are sent.
     */
    public Stream terminateSubscribeSession(Stream stream) {
        internalTerminateSubscribeSession(stream);
        Stream removed;
        synchronized (subscribeStreamsSynch) {
            removed = subscribeStreamsMap.remove(stream.getMediaSessionId());
        }
        if (sessionDebugListener != null) {
            sessionDebugListener.onSubscribedSessionStopped(stream);
        }
        return removed;
    }

    /**
     * Drops the per-session entries that the base class keeps under this session id.
     */
    public void reset(String mediaSessionId) {
        deltaTimes.remove(mediaSessionId);
        videoSent.remove(mediaSessionId);
    }

    private void internalTerminateSubscribeSession(Stream stream) {
        MediaSessionRegistry mediaSessionRegistry = MediaSessionRegistry.getInstance();
        String mediaSessionId = stream.getMediaSessionId();

        // Removed from the registry before stopping and without any owner check, unlike the
        // publish path.
        MediaSession mediaSession = mediaSessionRegistry.remove(mediaSessionId);
        if (mediaSession != null) {
            try {
                mediaSession.stop();
            } catch (Throwable t) {
                log.error("Failed to stop media session id " + mediaSession.getId() + " stream name " + mediaSession.getStream().getName());
            }
            // The publishing session is found by the subscribed stream's name; the subscriber is
            // detached from its secondary media client for SIP calls, or from its primary media
            // client otherwise.
            MediaSession publishSession = MediaSessionRegistry.getInstance().getByStreamName(mediaSession.getStream().getName());
            if (publishSession != null) {
                if (publishSession.isSipCall()) {
                    if (publishSession.getSecondaryMediaClient() != null) {
                        publishSession.getSecondaryMediaClient().removeMediaSession(mediaSession);
                    }
                } else {
                    publishSession.getMediaClient().removeMediaSession(mediaSession);
                }
            }
            if (MediaProviderUtils.requiresRtmpStream(stream.getMediaProvider())) {
                try {
                    String callbackStreamName = getCallbackHandler().getCallbackStreamName(stream.getMediaSessionId());
                    RtmfpStreamRegistry.getInstance().removeStream(callbackStreamName);
                    RtmpServerRegistry.getInstance().removeStream(callbackStreamName);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("removed subscribe session " + mediaSessionId);
            }
            MediaHandlerUtils.logStreamStatus(stream, mediaSession);
            StreamStatusNotifier.getInstance().notifyStatus(stream,
                    StreamStatusCode.TERMINATED, stream.getStatus() + "|" + stream.getInfo() + "|" + stream.getDescription());
        }
    }

    /**
     * The client is marked released first, then leaves every room. Each publish stream and then
     * each subscribe stream is marked FAILED, terminated, removed, and reported through the
     * callback handler. The internal terminate methods are called directly, so no debug-listener
     * calls or UNPUBLISHED room events happen here.
     */
    public void close() {
        setReleased(true);
        synchronized (roomSynch) {
            for (Room room : rooms.values()) {
                room.removeClient(this);
            }
        }
        Iterator<String> it = publishStreamsMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            Stream stream = publishStreamsMap.get(key);
            stream.setStatus(StreamStatus.FAILED);
            stream.setInfo("Stopped by session disconnect");
            internalTerminatePublishStreamAndSession(stream);
            publishStreamsMap.remove(key);
            getCallbackHandler().notifyStreamStatusEvent(stream);
        }
        it = subscribeStreamsMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            Stream stream = subscribeStreamsMap.get(key);
            stream.setStatus(StreamStatus.FAILED);
            stream.setInfo("Stopped by session disconnect");
            internalTerminateSubscribeSession(stream);
            subscribeStreamsMap.remove(key);
            getCallbackHandler().notifyStreamStatusEvent(stream);
        }
    }

    /**
     * Finds the publisher's video session by session id, or by stream name when that fails. It
     * then asks the publisher for a keyframe with a PLI.
     */
    public void requestFIR(Stream stream, MediaSession subscribeSession) {
        log.info("requestFIR sessionId " + stream.getMediaSessionId());
        VideoSession videoSession = getVideoSessionById(stream.getMediaSessionId(), MediaSessionType.PUBLISH);
        if (videoSession == null) {
            if (log.isDebugEnabled()) {
                log.debug("Looking for media session by name " + stream.getName());
            }
            MediaSession mediaSession = MediaSessionRegistry.getInstance().getByStreamName(stream.getName());
            if (mediaSession != null) {
                videoSession = mediaSession.getVideoSession();
            }
        }
        if (videoSession != null) {
            videoSession.sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
            log.info("requestFIR message sent to session id " + videoSession.getId());
            // If the publisher already has non-empty codec extra data and the subscriber has
            // video, that data is passed to the publisher's media client for the subscriber's
            // streamer id.
            byte[] previousCodecExtraData = videoSession.getRtpVideoPlayer().getCodecConfig().getExtradata();
            if (previousCodecExtraData.length > 0 && subscribeSession != null) {
                log.info("actualVideoSession has codec extra data");
                VideoSession subscribeVideoSession = subscribeSession.getVideoSession();
                if (subscribeVideoSession != null) {
                    log.info("requestFIR Set H264 extra data " + HexUtil.toHexString(previousCodecExtraData));
                    videoSession.getMediaSession().getMediaClient().setH264CodecExtraData(previousCodecExtraData,
                            subscribeVideoSession.getRtpVideoStreamer().getStreamId());
                }
            }
        } else {
            log.info("Failed to send FIR!");
        }
    }

    /**
     * RTCP packets and the audio and video time events below are not acted on by this client.
     */
    @Override
    public void notifyControlPacket(RtcpPacket rtcpPacket) {
        if (log.isDebugEnabled()) {
            log.debug("notifyControlPacket called, do nothing");
        }
    }

    @Override
    public void notifyAudioTime(MediaTimeEvent audioTimeEvent) {
    }

    @Override
    public void notifyVideoTime(MediaTimeEvent videoTimeEvent) {
    }

    /**
     * Returns null when no session is registered under the id or it has no video session.
     */
    private VideoSession getVideoSessionById(String sessionId, MediaSessionType actualType) {
        MediaSession mediaSession = MediaSessionRegistry.getInstance().getById(sessionId);
        VideoSession actualVideoSession = null;
        if (mediaSession != null) {
            if (mediaSession.getVideoSession() != null) {
                actualVideoSession = mediaSession.getVideoSession();
            }
            return actualVideoSession;
        }
        return actualVideoSession;
    }

    /**
     * Forwards the error text to the remote client through a call named notifyRtspError.
     */
    public void notifyRtspError(String data) {
        getClient().call("notifyRtspError", data);
    }

}

package com.norvanix.server.hls;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.hls.JavaHLSOutputWriter;
import com.norvanix.server.client.IWSClient;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.hls2.RequestHandlerBase;
import com.norvanix.util.stream.StreamNames;

import java.util.Map;

import org.jboss.netty.channel.MessageEvent;

/**
 * A stream served over HLS: a client of the default application that plays a published stream
 * into an HLS writer, and answers the HTTP handlers' requests for its playlists and segments.
 */
public interface HlsStream extends IWSClient {

    /**
     * Marks the path of a segment of an ABR variant: /stream/variant/.../segment.ts.
     */
    String ABR_PATH_MARKER = "_abr_";

    void messageReceived(MessageEvent event);

    void messageSent(MessageEvent event);

    void servePlaylist(RequestHandlerBase handler);

    /**
     * Serves the LL-HLS delta update of the playlist (a request with _HLS_skip).
     */
    void serveDeltaPlaylist(RequestHandlerBase handler);

    HlsStreamState getState();

    /**
     * Starts playing the stream into the writer.
     */
    void init();

    void touch();

    long getLastActivityTime();

    void shutdown();

    Map<IVideoStreamProfile, IFFHLSOutputWriter> getWritersByProfile();

    JavaHLSOutputWriter getJavaHLSOutputWriter();

    IFFHLSOutputWriter getWriter(String name);

    String getProviderName();

    Stream getCurrentStream();

    int getPendingCount();

    WCS4Handler getWcs4Handler();

    /**
     * Whether the token may play the stream: appKey and clientId identify the asking client.
     */
    boolean isAuthorized(String appKey, String token, String clientId);

    default void sendPlaylist(RequestHandlerBase handler) {
        servePlaylist(handler);
    }

    default void sendDeltaPlaylist(RequestHandlerBase handler) {
        serveDeltaPlaylist(handler);
    }

    default void activate() {
        init();
    }

    default void updateLastAccess() {
        touch();
    }

    default IFFHLSOutputWriter getSegmenter(String name) {
        return getWriter(name);
    }

    /**
     * The name as a file name: each character other than a letter, digit, '.', '-' or '_' becomes
     * '_'.
     */
    static String toIdentifier(String name) {
        return name.replaceAll("[^\\w.-]", "_");
    }

    static String toBaseName(String requestedStreamName) {
        return toIdentifier(StreamNames.normalize(requestedStreamName));
    }

    /**
     * The folder of the stream's segments under the HLS dir.
     */
    static String getDirName(String streamName, boolean abr) {
        return toIdentifier(streamName) + (abr ? ABR_PATH_MARKER : "");
    }

    /**
     * Whether the name is the uri of a stream of another server.
     */
    static boolean isRemoteStream(String streamName) {
        return streamName.contains("://");
    }
}

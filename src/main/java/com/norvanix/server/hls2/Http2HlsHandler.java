/*
 * Serves the same HLS requests over HTTP/2. As an Http2ConnectionHandler it decodes frames, and as
 * its own Http2FrameListener it treats a HEADERS frame that ends its stream as a complete request.
 * The path pseudo-header is dispatched to playlist, segment or static handlers much as in
 * Http1HlsHandler. Each request is wrapped in an Http2StreamRequest carrying the context, the
 * stream id and this handler, and is answered through HlsResponses or the stream provider. A
 * request arriving by HTTP/1.1 upgrade is replayed as headers on the upgrade stream. Response
 * writes are queued onto the channel's event loop.
 */
package com.norvanix.server.hls2;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnRegistry;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.norvanix.server.hls.HlsStream;
import com.norvanix.server.hls.HlsStreamRegistry;
import com.norvanix.server.hls.HlsStreamState;
import com.norvanix.util.stream.StreamNames;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpScheme;
import io.netty.handler.codec.http.HttpServerUpgradeHandler;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.Http2CodecUtil;
import io.netty.handler.codec.http2.Http2ConnectionDecoder;
import io.netty.handler.codec.http2.Http2ConnectionEncoder;
import io.netty.handler.codec.http2.Http2ConnectionHandler;
import io.netty.handler.codec.http2.Http2Flags;
import io.netty.handler.codec.http2.Http2FrameListener;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2Settings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Http2HlsHandler extends Http2ConnectionHandler implements Http2FrameListener {

    private static final Logger log = LoggerFactory.getLogger(Http2HlsHandler.class);

    private static Map<String, String> extraHeaders = new HashMap<>();

    private static final String mimeTypeTs = "video/mp2t";
    private static final String playlistExtension = ".m3u8";
    private static final String segmentExtension = ".ts";
    /**
     * A playlist path containing this query key gets the delta playlist instead of the full one.
     */
    private static final String skipMarker = "_HLS_skip";
    private static final String pathSeparator = "/";

    Http2HlsHandler(Http2ConnectionDecoder decoder, Http2ConnectionEncoder encoder, Http2Settings initialSettings) {
        super(decoder, encoder, initialSettings);
    }

    /**
     * Sets the values of the pseudo-headers required by HTTP/2.
     */
    private static Http2Headers toHttp2Headers(FullHttpRequest msg) {
        // Rebuilds headers for the upgrade request. The method is always GET and the scheme always
        // http, whatever the original used, and :authority is set only when a Host header is
        // present.
        String host = msg.headers().get(HttpHeaderNames.HOST);
        Http2Headers headers = new DefaultHttp2Headers()
                .method(HttpMethod.GET.asciiName())
                .path(msg.uri())
                .scheme(HttpScheme.HTTP.name());
        if (host != null) {
            headers.authority(host);
        }
        return headers;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Delegates to Http2ConnectionHandler, which decodes the frames and invokes the listener
        // callbacks.
        super.channelRead(ctx, msg);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // The HTTP/1.1 request that triggered the upgrade has no HTTP/2 frames of its own. Its
        // headers are therefore passed to onHeadersRead on the upgrade stream with endOfStream
        // true, which is required for dispatch to run.
        if (evt instanceof HttpServerUpgradeHandler.UpgradeEvent) {
            // Write an HTTP/2 response to the upgrade request
            onHeadersRead(ctx, Http2CodecUtil.HTTP_UPGRADE_STREAM_ID, toHttp2Headers(((HttpServerUpgradeHandler.UpgradeEvent) evt).upgradeRequest()),
                    0, true);
        }
        // The event still continues down the pipeline after the upgrade request is handled.
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // The connection handler processes the error first; then the stack trace is printed and
        // the channel is closed.
        super.exceptionCaught(ctx, cause);
        cause.printStackTrace();
        ctx.close();
    }

    /**
     * Sends the payload as a DATA frame with status 200 to the client.
     */
    public void sendResponse(ChannelHandlerContext ctx, int streamId, ByteBuf payload) {
        // Send a frame for the response status
        Http2Headers responseHeaders = new DefaultHttp2Headers()
                .status(HttpResponseStatus.OK.codeAsText());

        // The headers are written without end-of-stream and the payload then ends the stream. Both
        // writes run in one event-loop task, in that order, followed by a single flush.
        ctx.channel().eventLoop().execute(() -> {
            encoder().writeHeaders(ctx, streamId, responseHeaders, 0, false, ctx.newPromise());
            encoder().writeData(ctx, streamId, payload, 0, true, ctx.newPromise());
            ctx.channel().flush();
        });
    }

    /**
     * Sends the content with headers for the given content type to the client.
     */
    public void sendResponse(ChannelHandlerContext ctx, int streamId, String contentType, byte[] content) {
        Http2Headers responseHeaders = HlsResponses.createOkHeaders(contentType, content.length);
        // The content is copied into a buffer from the channel's allocator, and that buffer is
        // handed to the encoder by writeData.
        ByteBuf payload = ctx.channel().alloc().buffer();
        payload.writeBytes(content);

        ctx.channel().eventLoop().execute(() -> {
            encoder().writeHeaders(ctx, streamId, responseHeaders, 0, false, ctx.channel().newPromise());
            encoder().writeData(ctx, streamId, payload, 0, true, ctx.channel().newPromise());
            ctx.channel().flush();
        });
    }

    /**
     * Sends only the given headers, ending the stream
     */
    public void sendEmptyResponse(ChannelHandlerContext ctx, int streamId, Http2Headers responseHeaders) {
        ctx.channel().eventLoop().execute(() -> {
            // End-of-stream is set on the headers frame, so no DATA frame follows.
            encoder().writeHeaders(ctx, streamId, responseHeaders, 0, true, ctx.newPromise());
            ctx.channel().flush();
        });
    }

    /**
     * If receive a frame with end-of-stream set, send the received data back.
     */
    public int onDataRead(ChannelHandlerContext ctx, int streamId, ByteBuf data, int padding, boolean endOfStream) {
        // All received bytes plus padding are reported as processed, so flow control credits them
        // back at once. Only the frame marked end-of-stream is sent back; earlier DATA frames on
        // the stream are counted but not returned. retain() keeps the buffer alive past this
        // callback, since the write runs later on the event loop.
        int processed = data.readableBytes() + padding;
        if (endOfStream) {
            sendResponse(ctx, streamId, data.retain());
        }
        return processed;
    }

    public void onHeadersRead(ChannelHandlerContext ctx, int streamId, Http2Headers headers, int padding, boolean endOfStream) {
        // Only headers that end the stream are treated as requests. A request with a body stops
        // here, and its DATA frames go to onDataRead instead.
        if (!endOfStream) {
            return;
        }
        HlsStreamRegistry.getInstance().registerChannel(ctx.channel());
        String requestedPath = headers.path().toString();
        String[] elements = requestedPath.split(pathSeparator);
        // Second-to-last path element: /live/cam1/index.m3u8 gives cam1, and /index.m3u8 gives the
        // empty string.
        String streamName = elements.length < 2 ? "" : elements[elements.length - 2];
        Http2StreamRequest request = new Http2StreamRequest(ctx, streamId, this);
        try {
            HlsStream provider = getStreamProvider(streamName);
            if (provider != null) {
                provider.updateLastAccess();
            }
            //activate streams that are still NEW
            if (provider != null && HlsStreamState.NEW.equals(provider.getState())) {
                provider.activate();
            }
            // contains() matches .m3u8 anywhere in the path, so playlists are tested before the
            // .ts suffix, and static files are tried last.
            if (requestedPath.contains(playlistExtension)) {
                handleManifestRequest(request, requestedPath, channelKey(ctx.channel()), streamId);
            }
            else if (requestedPath.endsWith(segmentExtension)) {
                handleSegmentRequest(request, requestedPath);
            }
            else if (Settings.HLS_STATIC_ENABLED.getValue()) {
                handleStaticRequest(request, requestedPath);
            }
            else {
                log.warn("Unrecognized request " + requestedPath);
                HlsResponses.sendNotFound(request);
            }
        } catch (FormatNotSupportedException ex) {
            log.warn("Failed to get HLS stream provider: " + ex.getMessage());
            HlsResponses.sendNotFound(request);
        }
    }

    public void onHeadersRead(ChannelHandlerContext ctx, int streamId, Http2Headers headers, int streamDependency, short weight,
                              boolean exclusive, int padding, boolean endOfStream) {
        // Priority information is ignored; the request is handled exactly as a plain HEADERS
        // frame.
        onHeadersRead(ctx, streamId, headers, padding, endOfStream);
    }

    /**
     * This and the following control-frame callbacks take no action in this listener.
     */
    public void onPriorityRead(ChannelHandlerContext ctx, int streamId, int streamDependency, short weight, boolean exclusive) {}

    public void onRstStreamRead(ChannelHandlerContext ctx, int streamId, long errorCode) {}

    public void onSettingsAckRead(ChannelHandlerContext ctx) {}

    public void onSettingsRead(ChannelHandlerContext ctx, Http2Settings settings) {}

    public void onPingRead(ChannelHandlerContext ctx, long data) {}

    public void onPingAckRead(ChannelHandlerContext ctx, long data) {}

    public void onPushPromiseRead(ChannelHandlerContext ctx, int streamId, int promisedStreamId, Http2Headers headers, int padding) {}

    public void onGoAwayRead(ChannelHandlerContext ctx, int lastStreamId, long errorCode, ByteBuf debugData) {}

    public void onWindowUpdateRead(ChannelHandlerContext ctx, int streamId, int windowSizeIncrement) {}

    public void onUnknownFrame(ChannelHandlerContext ctx, byte frameType, int streamId, Http2Flags flags, ByteBuf payload) {}

    /**
     * Looks up the stream provider for the given stream name
     *
     * @param streamName
     * @return stream provider
     * @throws FormatNotSupportedException
     */
    private HlsStream getStreamProvider(String streamName) throws FormatNotSupportedException {
        if (log.isDebugEnabled()) log.debug("Trying hls provider for stream name " + streamName);
        // Names are normalized with StreamNames before the registry lookup.
        return HlsStreamRegistry.getInstance().getStream(StreamNames.normalize(streamName));
    }

    /**
     * Sends the playlist of the requested stream to the client,
     * or NOT_FOUND if there is no stream provider
     *
     * @param request
     * @param requestedPath
     * @param channelKey
     */
    private void handleManifestRequest(Http2StreamRequest request, String requestedPath, String channelKey, int id) {
        // This is the first path element, not the second-to-last element used in onHeadersRead.
        // For example, /live/cam1/index.m3u8 gives live here.
        String streamName = parseStreamName(requestedPath);
        if (streamName == null || streamName.isEmpty()) {
            log.warn("Failed to parse stream name from " + requestedPath);
            HlsResponses.sendNotFound(request);
            return;
        }
        // Token and app key are read from the path string through HlsResponses, since only the
        // path reaches this method.
        String token = HlsResponses.getToken(requestedPath);
        // The CDN check runs before the provider lookup, so unknown streams can get 401 rather
        // than 404.
        if (Settings.CDN_ENABLED.getValue() && !CdnRegistry.getInstance().isAllowed(streamName, token)) {
            HlsResponses.sendUnauthorized(request);
            return;
        }

        HlsStream provider;
        try {
            provider = getStreamProvider(streamName);
        }
        catch (FormatNotSupportedException ex) {
            log.warn("Failed to get HLS stream provider: " + ex.getMessage());
            HlsResponses.sendNotFound(request);
            return;
        }
        // Authorization is skipped when there is no provider, which falls through to 404.
        // Otherwise a missing token always gives 401.
        if (Settings.HLS_AUTH_ENABLED.getValue() && provider != null) {
            String appKey = HlsResponses.getAppKey(requestedPath);
            if (token == null || !provider.isAuthorized(appKey, token, channelKey)) {
                HlsResponses.sendUnauthorized(request);
                return;
            }
        }
        if (provider != null) {
            // No activation happens here; onHeadersRead already did it before dispatch.
            if (requestedPath.contains(skipMarker)) {
                provider.sendDeltaPlaylist(request);
            } else {
                provider.sendPlaylist(request);
            }
        } else {
            HlsResponses.sendNotFound(request);
        }
    }

    /**
     * Get segment from in-mem stream provider if mode ON
     * or get media file from disk otherwise
     *
     * @param request
     * @param requestedPath
     * @throws FormatNotSupportedException
     */
    private void handleSegmentRequest(Http2StreamRequest request, String requestedPath) throws FormatNotSupportedException {
        if (Settings.HLS_STORE_SEGMENT_IN_MEMORY.getValue()) {
            // Element 1 is the stream; with ABR enabled and the marker present, element 2 names
            // the segmenter. For example, /cam1/seg7.ts gives stream and segmenter cam1 and
            // segment seg7.ts.
            String streamName = requestedPath.split(pathSeparator)[1];
            String name;
            if (Settings.HLS_ABR_ENABLED.getValue() && requestedPath.contains(HlsStream.ABR_PATH_MARKER)) {
                name = requestedPath.split(pathSeparator)[2];
            }
            else {
                name = streamName;
            }
            String segmentName = requestedPath.substring(requestedPath.lastIndexOf(pathSeparator) + 1);
            // This lookup uses the raw path element, without normalization.
            HlsStream provider = HlsStreamRegistry.getInstance().getStream(streamName);
            if (provider != null && provider.getSegmenter(name) != null) {
                byte[] bytes = provider.getSegmenter(name).getRawSegment(segmentName);
                if (bytes != null) {
                    HlsResponses.sendBytes(request, mimeTypeTs, bytes);
                } else {
                    log.warn("Media segment " + requestedPath + " not found");
                    HlsResponses.sendNotFound(request);
                }
            } else {
                HlsResponses.sendNotFound(request);
            }
        }
        else {
            // The whole requested path is encoded by HlsResponses.encodePath and appended under
            // the HLS directory.
            String fullPath = Config.getFullPath(Settings.HLS_DIR.getValue() + pathSeparator + HlsResponses.encodePath(requestedPath));
            File file = new File(fullPath);
            if (file.exists()) {
                if (log.isDebugEnabled()) log.debug("Found media segment " + file.getAbsolutePath());
                try {
                    // The open file is handed to HlsResponses.sendFile; an IOException here, for
                    // example when the file cannot be opened, gives 500.
                    HlsResponses.sendFile(request, mimeTypeTs, new RandomAccessFile(file,"r"));
                } catch (IOException e) {
                    log.warn("Failed to read media segment " + file.getAbsolutePath());
                    HlsResponses.sendInternalError(request);
                }
            }
            else{
                HlsResponses.sendNotFound(request);
            }
        }
    }

    /**
     * Extract actual stream name from request URI
     *
     * @param requestPath
     * @return stream name
     */
    public static String parseStreamName(String requestPath) {
        String streamName = null;
        // The extension and anything after it are cut off, then element 1 is taken, so
        // /cam1.m3u8?token=t gives cam1. An indexing failure is logged and null is returned.
        String[] noExt = requestPath.split(playlistExtension)[0].split(pathSeparator);
        try {
            streamName = noExt[1];
        } catch (Exception e) {
            log.error("Parse error " + e.getMessage());
        }
        return streamName;
    }

    /**
     * Handles request for static content
     *
     * @param request
     * @param path
     */
    private void handleStaticRequest(Http2StreamRequest request, String path) {
      byte[] cont = null;
      String fullPath;
        try {
            // A URI that cannot be parsed, or that contains .. segments, gets 400.
            fullPath = resolveStaticPath(path);
          } catch (URISyntaxException e) {
            log.error("Can't parse URI " + path, e);
            HlsResponses.sendBadRequest(request);
            return;
          }
          File file = new File(fullPath);
        // Directories are treated like missing files and get 404.
        if (file.exists() && !file.isDirectory()) {
            if (log.isDebugEnabled()) log.debug("Found static content " + file.getAbsolutePath());
            try {
                cont = Files.readAllBytes(file.toPath());
                // probeContentType may return null, in which case application/octet-stream is
                // used.
                String contentType = Objects.requireNonNullElse(Files.probeContentType(file.toPath()), "application/octet-stream");
                HlsResponses.sendBytes(request, contentType, cont);
                } catch (IOException e) {
                    log.warn("Failed to read static content " + file.getAbsolutePath());
                    HlsResponses.sendInternalError(request);
                }
            }
            else{
                // The resolved file path is logged here, not the request path.
                log.warn("Unrecognized request " + fullPath);
                HlsResponses.sendNotFound(request);
            }
    }

    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // Flushing is left to the connection handler.
        super.channelReadComplete(ctx);
    }

    /**
     * Maps uri path to file path
     *
     * @param path
     * @return file path
     * @throws URISyntaxException
     */
    private static String resolveStaticPath(String path) throws URISyntaxException {
    // getPath returns the decoded path, so %2E%2E is also seen as .. and rejected. For example,
    // /docs/../x throws.
    String URLpath = new URI(path).getPath();
    // parent directory segments would lead outside the static content directory
    if (URLpath != null) {
        for (String segment : URLpath.split(pathSeparator)) {
            if ("..".equals(segment)) {
                throw new URISyntaxException(path, "Parent directory segments are not allowed");
            }
        }
    }
    return Config.getFullPath(Settings.HLS_STATIC_DIR.getValue() + URLpath);
  }

    /**
     * Auxiliary method for generating session key
     */
    private String channelKey(Channel channel) {
        // Only the socket addresses go into the key, so every stream on one HTTP/2 connection
        // yields the same key.
        return "" + channel.remoteAddress() + channel.localAddress();
    }
}

/*
 * Serves HLS over HTTP/1.x with Netty. Each full request is dispatched by its URI to one of three
 * handlers: playlist, media segment or static file. Every reply is a single full response.
 * Playlists come from the HlsStream found in HlsStreamRegistry, which writes through the
 * HttpRequestContext built per request. Segments come from the stream's in-memory segmenter or
 * from files under the HLS directory, depending on a setting. Every error path sends an empty
 * status response and then closes the connection. Successful replies close it only when
 * isPersistent says the client did not ask to keep it open, and buildResponse assembles their
 * headers, CORS included.
 */
package com.norvanix.server.hls2;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnRegistry;
import com.norvanix.server.RequestUtils;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.norvanix.server.hls.HlsStream;
import com.norvanix.server.hls.HlsStreamRegistry;
import com.norvanix.server.hls.HlsStreamState;
import com.norvanix.server.http.HttpResponses;
import com.norvanix.util.stream.StreamNames;
import com.google.common.base.Strings;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslHandler;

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

/**
 * Handles requests for HTTP/1.1 HLS delivery
 */
public class Http1HlsHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private static final Logger log = LoggerFactory.getLogger(Http1HlsHandler.class);

    /**
     * Read by buildResponse. When it holds entries, only these entries are set in place of the
     * default CORS headers, and an Access-Control-Allow-Origin value of * may be swapped for the
     * request's Origin.
     */
    private static final Map<String, String> extraHeaders = new HashMap<>();    //storage for custom response headers

    private static final String mimeTypeTs = "video/mp2t";
    private static final String playlistExtension = ".m3u8";
    private static final String segmentExtension =".ts";
    private static final String wildcard = "*";
    private static final String pathSeparator = "/";
    private static final String maxAgeSeconds = String.valueOf(3000); // 3000 seconds

    /**
     * A playlist URI containing this query key gets the delta playlist instead of the full one.
     */
    private static final String skipMarker = "_HLS_skip";

    @Override
    public void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {

        // Registration runs on every request before the URI is inspected, so rejected requests
        // also register the channel.
        HlsStreamRegistry.getInstance().registerChannel(ctx.channel());

        String requestedPath = request.uri();
        String[] elements = requestedPath.split(pathSeparator);
        // The stream name used for access tracking is the second-to-last path element. For
        // example, /live/cam1/index.m3u8 splits into "", live, cam1, index.m3u8 and gives cam1. A
        // single-element path such as /index.m3u8 gives element 0, the empty string, and a path
        // with no elements also gives the empty string.
        String streamName = elements.length < 2 ? "" : elements[elements.length-2];
        HttpRequestContext requestCtx = new HttpRequestContext(ctx, request);
        try {
            // This lookup only refreshes last access; the manifest handler does its own lookup
            // from a different path element.
            HlsStream provider = getStreamProvider(streamName);
            if (provider != null) {
                provider.updateLastAccess();
            }
            // Order matters. contains() matches .m3u8 anywhere, including in the query string, so
            // it is tested before the .ts suffix. Static files are tried only when neither matches
            // and static serving is enabled.
            if (requestedPath.contains(playlistExtension)) {
                handleManifestRequest(requestCtx, request, channelKey(ctx.channel()));
            }
            else if (requestedPath.endsWith(segmentExtension)) {
                handleSegmentRequest(ctx, request);
            }
            else if (Settings.HLS_STATIC_ENABLED.getValue()) {
                handleStaticRequest(ctx, request);
            }
            else {
                log.warn("Unrecognized request " + requestedPath);
                resourceNotFound(ctx);
            }
        } catch (FormatNotSupportedException ex) {
            log.warn("Failed to get HLS stream provider: " + ex.getMessage());
            resourceNotFound(ctx);
        }
    }

    /**
     * Sends the playlist of the requested stream to the client,
     * or NOT_FOUND if there is no stream provider
     *
     * @param handler
     * @param request
     * @param channelKey
     * @throws FormatNotSupportedException
     */
    private void handleManifestRequest(RequestHandlerBase handler, FullHttpRequest request, String channelKey) throws FormatNotSupportedException {
        ChannelHandlerContext ctx = handler.getContext();
        // Unlike channelRead0, this method takes the first path element from parseStreamName and
        // uses it for the CDN check, authorization and the playlist.
        String streamName = parseStreamName(request.uri());
        if (streamName == null || streamName.isEmpty()) {
            log.warn("Failed to parse stream name from " + request.uri());
            resourceNotFound(ctx);
            return;
        }
        String token = RequestUtils.getToken(request);
        // The CDN check runs before the provider lookup. It therefore also applies to unknown
        // streams, which get 401 rather than 404 when refused.
        if (Settings.CDN_ENABLED.getValue() && !CdnRegistry.getInstance().isAllowed(streamName, token)) {
            unauthorizedResponse(ctx);
            return;
        }

        HlsStream provider;
        try {
            provider = getStreamProvider(streamName);
        }
        catch (FormatNotSupportedException ex) {
            log.warn("Failed to get HLS stream provider: " + ex.getMessage());
            resourceNotFound(ctx);
            return;
        }
        // Authorization is skipped when there is no provider, which falls through to the 404
        // below. When authorization is enabled, a request without a token is rejected regardless
        // of the app key.
        if (Settings.HLS_AUTH_ENABLED.getValue() && provider != null) {
            String appKey = RequestUtils.getAppKey(request);
            // The channel key ties the authorization decision to the client's TCP connection.
            if (token == null || !provider.isAuthorized(appKey, token, channelKey)) {
                unauthorizedResponse(ctx);
                return;
            }
        }
        if (provider != null) {
            //activate streams that are still NEW
            if (HlsStreamState.NEW.equals(provider.getState())) {
                provider.activate();
            }
            if (request.uri().contains(skipMarker)) {
                provider.sendDeltaPlaylist(handler);
            } else {
                provider.sendPlaylist(handler);
            }
        } else {
            resourceNotFound(handler.getContext());
        }
    }

    /**
     * Get segment from in-mem stream provider if mode ON
     * or get media file from disk otherwise
     * @param ctx
     * @param request
     * @throws FormatNotSupportedException
     */
    private void handleSegmentRequest(ChannelHandlerContext ctx, FullHttpRequest request) throws FormatNotSupportedException {
        if (Settings.HLS_STORE_SEGMENT_IN_MEMORY.getValue()) {
            String requestPath = request.uri();
            // In-memory mode expects /stream/segment.ts or /stream/variant/segment.ts. Element 1
            // is the stream; with ABR enabled and the marker present, element 2 names the
            // segmenter. For /cam1/seg7.ts, the stream and the segmenter are both cam1 and the
            // segment is seg7.ts.
            String streamName = requestPath.split(pathSeparator)[1];
            String name;
            if (Settings.HLS_ABR_ENABLED.getValue() && request.uri().contains(HlsStream.ABR_PATH_MARKER)) {
                name = request.uri().split(pathSeparator)[2];
            }
            else {
                name = streamName;
            }
            String segmentName = request.uri().substring(request.uri().lastIndexOf(pathSeparator) + 1);
            // This lookup uses the raw path element, without the normalization that
            // getStreamProvider applies.
            HlsStream provider = HlsStreamRegistry.getInstance().getStream(streamName);
            if (provider != null && provider.getSegmenter(name) != null) {
                byte[] bytes = provider.getSegmenter(name).getRawSegment(segmentName);
                if (bytes != null) {
                    sendResource(ctx, request, mimeTypeTs, bytes, !isPersistent(request));
                } else {
                    log.warn("Media segment " + request.uri() + " not found");
                    resourceNotFound(ctx);
                }
            } else {
                resourceNotFound(ctx);
            }
        } else {
            // On disk, every path element is converted by uriAsIdentifierUri and the result is
            // placed under the HLS directory; a missing file gives 404.
            String fullPath = Config.getFullPath(Settings.HLS_DIR.getValue() + pathSeparator + uriAsIdentifierUri(request.uri()));
            File file = new File(fullPath);
            if (file.exists()) {
                if (log.isDebugEnabled()) log.debug("Found media segment " + file.getAbsolutePath());
                try {
                    // The RandomAccessFile opened here is closed by the try-with-resources in
                    // sendMediaResource.
                    sendMediaResource(ctx, request, mimeTypeTs, new RandomAccessFile(file,"r"), !isPersistent(request));
                } catch (IOException e) {
                    log.warn("Failed to read media segment " + file.getAbsolutePath());
                    generalError(ctx);
                }
            } else {
                resourceNotFound(ctx);
            }
        }
    }

    /**
     * Each of the four status helpers sends an empty response with its status and closes the
     * connection once the write completes, whatever the client requested.
     */
    protected static void unauthorizedResponse(ChannelHandlerContext ctx) {
        FullHttpResponse response = HttpResponses.createEmpty(HttpResponseStatus.UNAUTHORIZED);
        ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    protected static void badRequest(ChannelHandlerContext ctx) {
        FullHttpResponse response = HttpResponses.createEmpty(HttpResponseStatus.BAD_REQUEST);
        ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    public static void resourceNotFound(ChannelHandlerContext ctx) {
        FullHttpResponse response = HttpResponses.createEmpty(HttpResponseStatus.NOT_FOUND);
        ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    public static void generalError(ChannelHandlerContext ctx) {
        FullHttpResponse response = HttpResponses.createEmpty(HttpResponseStatus.INTERNAL_SERVER_ERROR);
        ctx.channel().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Reformat uri, mapping each non-empty path element to its identifier
     * @param uri
     * @return identifier uri
     */
    public static String uriAsIdentifierUri(String uri) {
        // Empty elements from leading, doubled or trailing slashes are dropped. For example,
        // /cam1//seg7.ts becomes /X/Y, where X and Y are the identifiers of cam1 and seg7.ts, and
        // an empty URI gives an empty string.
        String[] splittedUri = uri.split(pathSeparator);
        StringBuilder sb = new StringBuilder();
        for (String elem : splittedUri) {
            if (!Strings.isNullOrEmpty(elem)) {
                sb.append(pathSeparator).append(HlsStream.toIdentifier(elem));
            }
        }
        return sb.toString();
    }

    protected static void sendMediaResource(ChannelHandlerContext ctx, FullHttpRequest request, String contentType, RandomAccessFile randomAccessFile, boolean closeConnection) {
        // Naming the existing file in the try header closes it on every exit, including after an
        // IOException, which is answered with 500.
        try (randomAccessFile) {
            // Both branches read the whole file into memory and send the same full response; the
            // TLS branch only routes it through sendResource.
            boolean useTLS = ctx.channel().pipeline().get(SslHandler.class) != null;
            if (log.isDebugEnabled()) log.debug("send resource " + contentType +" length "+randomAccessFile.length()+" ssl " + useTLS);
            if (!useTLS) {
                byte[] content = new byte[(int) randomAccessFile.length()];
                randomAccessFile.readFully(content);
                FullHttpResponse response = buildResponse(request, contentType, content, randomAccessFile.length(), closeConnection);
                ChannelFuture lastContentFuture = ctx.channel().writeAndFlush(response);
                // Close the connection when the whole content is written out.
                if (closeConnection) {
                    lastContentFuture.addListener(ChannelFutureListener.CLOSE);
                }
            } else {
                byte[] content = new byte[(int) randomAccessFile.length()];
                randomAccessFile.readFully(content);
                sendResource(ctx, request, contentType, content, closeConnection);
            }
        } catch (IOException ex) {
            log.error("Can't send resource ", ex);
            generalError(ctx);
        }
    }

    public static void sendResource(ChannelHandlerContext ctx, FullHttpRequest request, String contentType, byte[] content, boolean closeConnection) {
        // Content-Length is taken from the array length, so the array must hold exactly the body.
        FullHttpResponse response = buildResponse(request, contentType, content, content.length, closeConnection);
        ChannelFuture lastContentFuture = ctx.channel().writeAndFlush(response);
        if (closeConnection) {
            lastContentFuture.addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * Build FullHttpResponse from HttpRequest and content to send to client
     * Sets keep-alive unless the connection is to be closed
     *
     * @param request - http request
     * @param contentType - http resource content type
     * @param content - byte array including  data to send in response
     * @param length - content length
     * @param closeConnection - flag indicating if connection should be closed by server after response is done
     * @return built response
     */
    private static FullHttpResponse buildResponse(FullHttpRequest request, String contentType, byte[] content, long length, boolean closeConnection) {
        FullHttpResponse response = HttpResponses.createWithContent(HttpResponseStatus.OK, content);

        // When the connection is to close, any Connection header is removed rather than set to
        // close. The close itself is done by the caller's listener.
        if (!closeConnection) {
            response.headers().set("Connection", "keep-alive");
        }
        else {
            response.headers().remove("Connection");
        }
        response.headers().set("Content-Type", contentType);
        response.headers().set("Content-Length", length);
        // Only transport stream segments are marked with identity content encoding.
        if (mimeTypeTs.equals(contentType)) {
            response.headers().set("Content-Encoding", HttpHeaderValues.IDENTITY);
        }

        String origin = request.headers().get("Origin");

        // With no extra headers, default CORS headers apply. The request Origin is echoed when the
        // domain-mask setting is on and the header is present; otherwise * is sent.
        if (extraHeaders.isEmpty()) {
            if (Settings.HLS_ACAO_HEADER_DOMAIN_MASK.getValue() && origin != null) {
                response.headers().set("Access-Control-Allow-Origin", origin);
            }
            else {
                response.headers().set("Access-Control-Allow-Origin", wildcard);
            }
            response.headers().set("Access-Control-Allow-Methods", "GET");
            response.headers().set("Access-Control-Max-Age", maxAgeSeconds);
        } else {
            // With extra headers, only these are set, so Allow-Methods and Max-Age are absent
            // unless listed. A * origin value is replaced by the request Origin under the same
            // conditions as the default case.
            for (Map.Entry<String, String> e : extraHeaders.entrySet()) {
                if (Settings.HLS_ACAO_HEADER_DOMAIN_MASK.getValue()
                        && "Access-Control-Allow-Origin".equals(e.getKey())
                        && wildcard.equals(e.getValue())
                        && origin != null)
                {
                    response.headers().set(e.getKey(), origin);
                } else {
                    response.headers().set(e.getKey(), e.getValue());
                }
            }
        }
        return response;
    }

    /** Check if persistent connection has been requested
     * @param request
     * @return true if the connection should be kept open
     */
    public static boolean isPersistent(FullHttpRequest request) {
        // An explicit keep-alive or close value decides. Any other value, or no header, falls back
        // to the protocol: HTTP/1.1 persists and HTTP/1.0 does not. So a 1.0 request with
        // keep-alive stays open, and a 1.1 request with Connection: upgrade also stays open.
        if (request.headers().contains(HttpHeaderNames.CONNECTION)) {
            String value = request.headers().get(HttpHeaderNames.CONNECTION);
            if (HttpHeaderValues.KEEP_ALIVE.contentEqualsIgnoreCase(value)) {
                return true;
            } else if (HttpHeaderValues.CLOSE.contentEqualsIgnoreCase(value)) {
                return false;
            }
        }
        return request.protocolVersion().equals(HttpVersion.HTTP_1_1);
    }

    /**
     * Extract actual stream name from request URI
     *
     * @param requestPath
     * @return stream name
     */
    public static String parseStreamName(String requestPath) {
        String streamName = null;
        // The playlist extension and everything after it are cut off first, then element 1 of the
        // slash split is taken. /cam1.m3u8?token=t gives cam1, while /live/cam1/index.m3u8 gives
        // live. An indexing failure is logged and null is returned.
        String[] noExt = requestPath.split(playlistExtension)[0].split(pathSeparator);
        try {
            streamName = noExt[1];
        } catch (Exception e) {
            log.error("Parse error " + e.getMessage());
        }
        return streamName;
    }

    /**
     * Auxiliary method for generating session key
     */
    private String channelKey(Channel channel) {
        // Concatenates the remote and local socket addresses. The key therefore differs per TCP
        // connection and stays the same for every request on one kept-alive connection.
        return "" + channel.remoteAddress() + channel.localAddress();
    }

    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Flushes pending writes after each read batch.
        ctx.flush();
    }

    /**
     * Handles request for static content
     *
     * @param ctx
     * @param request
     */
    private void handleStaticRequest(ChannelHandlerContext ctx, FullHttpRequest request) {
        byte[] cont = null;
        String fullPath;
        try {
            // A URI that cannot be parsed, or that contains .. segments, gets 400.
            fullPath = resolveStaticPath(request.uri());
        } catch (URISyntaxException e) {
            log.error("Can't parse URI " + request.uri(), e);
            badRequest(ctx);
            return;
        }
        File file = new File(fullPath);
        // Directories are treated like missing files and get 404.
        if (file.exists() && !file.isDirectory()) {
            if (log.isDebugEnabled()) log.debug("Found static content " + file.getAbsolutePath());
            try {
                cont = Files.readAllBytes(file.toPath());
                // probeContentType may return null, in which case application/octet-stream is
                // sent.
                String contentType = Objects.requireNonNullElse(Files.probeContentType(file.toPath()), "application/octet-stream");
                sendResource(ctx, request, contentType, cont, !isPersistent(request));
            } catch (IOException e) {
                log.warn("Failed to read static content " + file.getAbsolutePath());
                generalError(ctx);
            }
        } else {
            log.warn("Unrecognized request " + request.uri());
            resourceNotFound(ctx);
        }
    }

    /**
     * Maps uri path to file path
     *
     * @param path
     * @return file path
     * @throws URISyntaxException
     */
    private static String resolveStaticPath(String path) throws URISyntaxException {
        // getPath returns the decoded path without the query, so an encoded %2E%2E arrives here as
        // .. and is rejected too. For example, /docs/../x splits into "", docs, .., x and throws.
        String URLpath = new URI(path).getPath();
        // parent directory segments would lead outside the static content directory
        if (URLpath != null) {
            for (String segment : URLpath.split(pathSeparator)) {
                if ("..".equals(segment)) {
                    throw new URISyntaxException(path, "Parent directory segments are not allowed");
                }
            }
        }
        // The checked path keeps its leading slash and is appended directly to the static
        // directory.
        return Config.getFullPath(Settings.HLS_STATIC_DIR.getValue() + URLpath);
    }

    private HlsStream getStreamProvider(String streamName) throws FormatNotSupportedException{
        if(log.isDebugEnabled()) log.debug("Trying hls provider for stream name " + streamName);
        // Names are normalized with StreamNames before the registry lookup.
        return HlsStreamRegistry.getInstance().getStream(StreamNames.normalize(streamName));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Any pipeline exception prints the stack trace and closes the connection without sending
        // a response.
        cause.printStackTrace();
        ctx.close();
    }
}

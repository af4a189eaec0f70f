/*
 * Builds and sends HLS responses on HTTP/2 streams, and reads auth values from request URIs. Every
 * send goes through the stream's own handler, using the context and stream id held by the
 * Http2StreamRequest, so the reply lands on the stream that asked. The error helpers pass only a
 * status header to sendEmptyResponse. sendFile reads a whole file and sends it as one body, and
 * falls back to a 500 if the read fails. getToken and getAppKey parse the query string with
 * parameter names taken from Settings, and they never throw.
 */
package com.norvanix.server.hls2;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.RequestUtils;
import com.norvanix.server.hls.HlsUtils;
import com.google.common.base.Strings;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.Http2Headers;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HlsResponses {
    private static final Logger LOGGER = LoggerFactory.getLogger(HlsResponses.class);
    public static final String M3U8_CONTENT_TYPE = "application/vnd.apple.mpegurl";
    private static final String ANY_ORIGIN = "*";
    /**
     * Preflight cache lifetime of 3000 seconds, since the Access-Control-Max-Age header counts
     * seconds.
     */
    private static final String CORS_MAX_AGE = String.valueOf(3000);
    private static final String PATH_SEPARATOR = "/";

    public static void sendBytes(Http2StreamRequest request, String contentType, byte[] data) {
        request.getHandler().sendResponse(request.getContext(), request.getStreamId(),
                contentType, data);
    }

    /**
     * Headers for a 200 with the given type and length, open to cross-origin GET from any origin;
     * the length is written as given, so it must equal the size of the body sent.
     */
    public static Http2Headers createOkHeaders(String contentType, long contentLength) {
        Http2Headers headers = new DefaultHttp2Headers().status(HttpResponseStatus.OK.codeAsText());
        headers.add(HttpHeaderNames.CONTENT_TYPE, contentType);
        headers.add(HttpHeaderNames.CONTENT_LENGTH, String.valueOf(contentLength));
        headers.add(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, ANY_ORIGIN);
        headers.add(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS, HttpMethod.GET.name());
        headers.add(HttpHeaderNames.ACCESS_CONTROL_MAX_AGE, CORS_MAX_AGE);
        if (M3U8_CONTENT_TYPE.equals(contentType)) {
            headers.add(HttpHeaderValues.GZIP);
        }
        return headers;
    }

    /**
     * Status-only 404; the same pattern serves the 500, 400 and 401 helpers below.
     */
    public static void sendNotFound(Http2StreamRequest request) {
        Http2Headers headers = new DefaultHttp2Headers().status(HttpResponseStatus.NOT_FOUND.codeAsText());
        request.getHandler().sendEmptyResponse(request.getContext(), request.getStreamId(), headers);
    }

    public static void sendInternalError(Http2StreamRequest request) {
        Http2Headers headers = new DefaultHttp2Headers().status(HttpResponseStatus.INTERNAL_SERVER_ERROR.codeAsText());
        request.getHandler().sendEmptyResponse(request.getContext(), request.getStreamId(), headers);
    }

    public static void sendBadRequest(Http2StreamRequest request) {
        Http2Headers headers = new DefaultHttp2Headers().status(HttpResponseStatus.BAD_REQUEST.codeAsText());
        request.getHandler().sendEmptyResponse(request.getContext(), request.getStreamId(), headers);
    }

    public static void sendUnauthorized(Http2StreamRequest request) {
        Http2Headers headers = new DefaultHttp2Headers().status(HttpResponseStatus.UNAUTHORIZED.codeAsText());
        request.getHandler().sendEmptyResponse(request.getContext(), request.getStreamId(), headers);
    }

    /**
     * Takes ownership of the file: try-with-resources closes it on both success and failure. The
     * whole file is read into one array and sent as a single body; an IOException while getting
     * the length or reading logs the error and sends a 500 instead.
     */
    public static void sendFile(Http2StreamRequest request, String fileType, RandomAccessFile randomAccessFile) {
        try (randomAccessFile) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("send resource " + fileType + " length " + randomAccessFile.length());
            }
            byte[] data = new byte[(int) randomAccessFile.length()];
            randomAccessFile.readFully(data);
            sendBytes(request, fileType, data);
        } catch (IOException ioe) {
            LOGGER.error("Can't send resource ", ioe);
            sendInternalError(request);
        }
    }

    /**
     * Rebuilds a path from its non-empty segments, each encoded and prefixed with a slash, so
     * leading, trailing and doubled slashes vanish. Example: "live//cam 1/" yields "/" + encoded
     * "live" + "/" + encoded "cam 1"; an empty string yields an empty result.
     */
    public static String encodePath(String s) {
        String[] names = s.split(PATH_SEPARATOR);
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (!Strings.isNullOrEmpty(name)) {
                sb.append(PATH_SEPARATOR);
                sb.append(HlsUtils.encodePathSegment(name));
            }
        }
        return sb.toString();
    }

    /**
     * Returns the first value of the query parameter named by CLIENT_ACL_PROPERTY_NAME, matched
     * with exact case. It returns null when that setting is null, when the parameter is absent, or
     * when parsing throws.
     */
    public static String getToken(String uri) {
        try {
            QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
            Map<String, List<String>> parameters = queryStringDecoder.getParameters();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Request parameters:" + parameters);
            }
            String token = null;
            if (Settings.CLIENT_ACL_PROPERTY_NAME.getValue() != null) {
                List<String> tokens = parameters.get(Settings.CLIENT_ACL_PROPERTY_NAME.getValue());
                if (tokens != null) {
                    token = tokens.get(0);
                }
            }
            return token;
        } catch (Exception e) {
            LOGGER.warn("Failed to parse token from request " + uri, e);
            return null;
        }
    }

    /**
     * Like getToken, but defaults to "defaultApp" instead of null, and matches the parameter name
     * case-insensitively unless CASE_SENSITIVE_AUTH_MATCH is on.
     */
    public static String getAppKey(String uri) {
        try {
            QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
            Map<String, List<String>> parameters = queryStringDecoder.getParameters();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Request parameters:" + parameters);
            }
            String appKey = "defaultApp";
            if (Settings.CLIENT_APPKEY_PROPERTY_NAME.getValue() != null) {
                List<String> appKeys;
                if (Settings.CASE_SENSITIVE_AUTH_MATCH.getValue()) {
                    appKeys = parameters.get(Settings.CLIENT_APPKEY_PROPERTY_NAME.getValue());
                } else {
                    appKeys = RequestUtils.getParameterIgnoreCase(parameters, Settings.CLIENT_APPKEY_PROPERTY_NAME.getValue());
                }
                if (appKeys != null) {
                    appKey = appKeys.get(0);
                }
            }
            return appKey;
        } catch (Exception e) {
            // Any parse failure degrades to the default key rather than failing the request.
            LOGGER.warn("Failed to parse appKey from path " + uri, e);
            return "defaultApp";
        }
    }
}

package com.norvanix.server;

import com.norvanix.server.hls2.HlsResponses;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.List;
import java.util.Map;

/**
 * Reads the client's token and app key from a request's query string.
 */
public class RequestUtils {

    private RequestUtils() {
    }

    public static String getToken(FullHttpRequest request) {
        return HlsResponses.getToken(request.uri());
    }

    public static String getAppKey(FullHttpRequest request) {
        return HlsResponses.getAppKey(request.uri());
    }

    /**
     * The values of the first parameter whose name matches ignoring case, or null.
     */
    public static List<String> getParameterIgnoreCase(Map<String, List<String>> parameters, String name) {
        for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }
}

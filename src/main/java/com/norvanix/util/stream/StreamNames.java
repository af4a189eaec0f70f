package com.norvanix.util.stream;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stream names as they come in URLs.
 */
public class StreamNames {

    private StreamNames() {
    }

    /**
     * The name with its URL escapes decoded.
     */
    public static String normalize(String name) {
        return URLDecoder.decode(name, StandardCharsets.UTF_8);
    }
}

package com.norvanix.server.hls;

/**
 * Maps URL path elements to the names of the files under the HLS dir.
 */
public class HlsUtils {

    private HlsUtils() {
    }

    public static String encodePathSegment(String segment) {
        return HlsStream.toIdentifier(segment);
    }
}

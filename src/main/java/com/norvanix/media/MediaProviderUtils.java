package com.norvanix.media;

public class MediaProviderUtils {

    /**
     * Whether the media provider is a browser's own WebRTC stack, which takes the browser codecs.
     */
    public static boolean isBrowserType(String mediaProvider) {
        return "WebRTC".equals(mediaProvider);
    }

    /**
     * Whether the stream of the media provider is carried over RTMP (Flash players).
     */
    public static boolean requiresRtmpStream(String mediaProvider) {
        return "Flash".equals(mediaProvider);
    }
}

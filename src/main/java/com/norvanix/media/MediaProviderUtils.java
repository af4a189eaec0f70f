package com.norvanix.media;

public class MediaProviderUtils {

    /**
     * Whether the media provider is a browser's own WebRTC stack, which takes the browser codecs.
     */
    public static boolean isBrowserType(String mediaProvider) {
        return "WebRTC".equals(mediaProvider);
    }
}

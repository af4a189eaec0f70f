package com.norvanix.server.client.handler;

/**
 * Gives the object through which a media handler is called: the handler itself.
 */
public class MediaHandlerProxyCreator {

    private MediaHandlerProxyCreator() {
    }

    public static <T> T getProxy(T handler, Class<T> type) {
        return handler;
    }
}

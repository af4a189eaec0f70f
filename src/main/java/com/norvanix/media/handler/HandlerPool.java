/*
 * Keeps the server's media handlers in one shared set that any thread can add to or remove from.
 */
package com.norvanix.media.handler;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media handlers of the server.
 */
public class HandlerPool {
    private static final HandlerPool instance = new HandlerPool();
    /**
     * A concurrent key set, so adding a handler twice keeps one entry and removing an absent one
     * does nothing.
     */
    private final Set<MediaHandler> handlers = ConcurrentHashMap.newKeySet();

    public static HandlerPool getInstance() {
        return instance;
    }

    public void addHandler(MediaHandler handler) {
        handlers.add(handler);
    }

    public void addHandlers(MediaHandler... added) {
        Collections.addAll(handlers, added);
    }

    public void removeHandlers(MediaHandler... removed) {
        for (MediaHandler handler : removed) {
            handlers.remove(handler);
        }
    }
}

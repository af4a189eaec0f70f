/*
 * Looks up RTMFP sessions by integer id in one shared concurrent map; getSession gives null for an
 * unknown id.
 */
package com.norvanix.server.rtmfp.net.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The RTMFP sessions by id.
 */
public class RtmfpSessionManager {

    private static final RtmfpSessionManager instance = new RtmfpSessionManager();

    private final Map<Integer, RtmfpSession> sessions = new ConcurrentHashMap<>();

    public static RtmfpSessionManager getInstance() {
        return instance;
    }

    public RtmfpSession getSession(int id) {
        return sessions.get(id);
    }
}

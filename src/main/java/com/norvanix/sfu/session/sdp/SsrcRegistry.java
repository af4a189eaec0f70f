package com.norvanix.sfu.session.sdp;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The SSRCs in use in one session: the peer's, and those this side gives its own streams.
 */
public class SsrcRegistry {
    private final Set<Long> ssrcs = ConcurrentHashMap.newKeySet();

    public void register(Collection<Long> peerSsrcs) {
        ssrcs.addAll(peerSsrcs);
    }

    /**
     * A new random SSRC that no stream of the session has.
     */
    public long nextSsrc() {
        long ssrc;
        do {
            ssrc = ThreadLocalRandom.current().nextLong(1, 0x100000000L);
        } while (!ssrcs.add(ssrc));
        return ssrc;
    }
}

package com.norvanix.sfu.logging;

import org.slf4j.Logger;

/**
 * The logging context of one connected user; its log says when the user's connection ends.
 */
public class SfuContext extends com.norvanix.sfu.context.SfuContext {

    private SfuContext(String name) {
        super(name);
    }

    public static SfuContext create(String userId, String nickName) {
        return new SfuContext(userId + "." + nickName);
    }

    public void close() {
        Logger log = getLogger(SfuContext.class);
        log.info("Context closed");
    }
}

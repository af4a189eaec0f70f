package com.norvanix.media.localsdp;

import com.norvanix.media.description.MediaDirection;

/**
 * How the local SDP answers one kind of media: disabled media is rejected (port 0), and the
 * direction stands for the remote media's when it declares none.
 */
public abstract class SdpOptions {

    private final boolean disabled;
    private final MediaDirection direction;

    protected SdpOptions(boolean disabled, MediaDirection direction) {
        this.disabled = disabled;
        this.direction = direction;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public MediaDirection getDirection() {
        return direction;
    }
}

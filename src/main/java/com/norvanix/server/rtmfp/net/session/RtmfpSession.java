package com.norvanix.server.rtmfp.net.session;

/**
 * An RTMFP session; a ping is pending until the client answers it.
 */
public class RtmfpSession {

    private volatile boolean pingPending;

    public void setPingPending(boolean pingPending) {
        this.pingPending = pingPending;
    }
}

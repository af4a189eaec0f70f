package com.norvanix.srt;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the native SRT listener: see {@link SrtSocket}.
 */
public class TargetSrtSocket extends SrtSocket {

    public TargetSrtSocket(InetSocketAddress localBind) {
        super(localBind);
    }

    /**
     * Waits for a caller's handshake and answers it; false once the socket is closed.
     */
    public boolean accept() {
        try {
            while (remoteAddress == null) {
                remoteAddress = receiveHandshake();
            }
            sendHandshake();
            setOpened();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

package com.norvanix.srt;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the native SRT caller: see {@link SrtSocket}.
 */
public class SourceSrtSocket extends SrtSocket {

    public SourceSrtSocket(InetSocketAddress localBind) {
        super(localBind);
    }

    /**
     * Sends the handshake until the listener answers, for up to 5 s.
     */
    public boolean connect(InetSocketAddress remote) {
        remoteAddress = remote;
        try {
            for (int i = 0; i < 50 && !isOpened(); i++) {
                sendHandshake();
                if (remote.equals(receiveHandshake())) {
                    setOpened();
                }
            }
        } catch (IOException e) {
            return false;
        }
        return isOpened();
    }
}

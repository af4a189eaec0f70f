package com.norvanix.media.description;

/**
 * The direction attribute of an SDP media, as its sender declares it.
 */
public enum MediaDirection {
    sendrecv, sendonly, recvonly, inactive;

    /**
     * The direction that answers this one (RFC 3264): the peer receives what this side sends.
     */
    public MediaDirection answer() {
        switch (this) {
            case sendonly:
                return recvonly;
            case recvonly:
                return sendonly;
            default:
                return this;
        }
    }
}

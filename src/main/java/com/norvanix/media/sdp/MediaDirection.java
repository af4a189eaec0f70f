/*
 * Holds constants that alias the four directions of the description package's MediaDirection, so
 * that code in this package can use them under this package's name.
 */
package com.norvanix.media.sdp;

/**
 * The media directions under this package's name; the values are those of
 * {@link com.norvanix.media.description.MediaDirection}.
 */
public final class MediaDirection {
    public static final com.norvanix.media.description.MediaDirection sendrecv = com.norvanix.media.description.MediaDirection.sendrecv;
    public static final com.norvanix.media.description.MediaDirection sendonly = com.norvanix.media.description.MediaDirection.sendonly;
    public static final com.norvanix.media.description.MediaDirection recvonly = com.norvanix.media.description.MediaDirection.recvonly;
    public static final com.norvanix.media.description.MediaDirection inactive = com.norvanix.media.description.MediaDirection.inactive;

    /**
     * The constructor is private so that no instance is made; only the static fields are used.
     */
    private MediaDirection() {
    }
}

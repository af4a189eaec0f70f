package com.norvanix.media.sdp;

/**
 * The media directions under the name the SFU uses; the values are those of
 * {@link com.norvanix.media.description.MediaDirection}.
 */
public final class Direction {
    public static final com.norvanix.media.description.MediaDirection sendrecv = MediaDirection.sendrecv;
    public static final com.norvanix.media.description.MediaDirection recvonly = MediaDirection.recvonly;
    public static final com.norvanix.media.description.MediaDirection inactive = MediaDirection.inactive;

    private Direction() {
    }
}

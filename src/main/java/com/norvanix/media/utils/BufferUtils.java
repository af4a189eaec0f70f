package com.norvanix.media.utils;

import org.jboss.netty.buffer.ChannelBuffer;

public class BufferUtils {

    /**
     * A copy of the readable bytes, leaving the buffer's reader index as it was.
     */
    public static byte[] toByteArray(ChannelBuffer buffer) {
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.getBytes(buffer.readerIndex(), bytes);
        return bytes;
    }
}

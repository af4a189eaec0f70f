package com.norvanix.core.channel.attribute;

/**
 * The packet attribute types under this package's name; the values are those of
 * {@link com.norvanix.rtp.header.extension.AttributeType}.
 */
public final class AttributeType {
    public static final com.norvanix.rtp.header.extension.AttributeType VIDEO_ORIENTATION = com.norvanix.rtp.header.extension.AttributeType.VIDEO_ORIENTATION;

    private AttributeType() {
    }
}

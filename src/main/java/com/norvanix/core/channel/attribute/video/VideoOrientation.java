package com.norvanix.core.channel.attribute.video;

import com.norvanix.core.channel.attribute.Attribute;
import com.norvanix.rtp.header.extension.AttributeType;

/**
 * The coordination of video orientation (CVO) byte of a packet: camera, flip and rotation bits.
 */
public class VideoOrientation implements Attribute {

    private final int orientation;

    public VideoOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public AttributeType getType() {
        return AttributeType.VIDEO_ORIENTATION;
    }
}

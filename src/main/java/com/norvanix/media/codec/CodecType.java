/*
 * Codec kind; an SDP media type other than audio maps to VIDEO.
 */
package com.norvanix.media.codec;

public enum CodecType {
    AUDIO, VIDEO
}

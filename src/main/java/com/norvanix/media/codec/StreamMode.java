/*
 * Streaming mode that callers pass when they create a codec factory.
 */
package com.norvanix.media.codec;

public enum StreamMode {
    STREAMING, SFU
}

/*
 * Options for answering video media; everything comes from SdpOptions.
 */
package com.norvanix.media.localsdp;

import com.norvanix.media.description.MediaDirection;

public class VideoSdpOptions extends SdpOptions {

    public VideoSdpOptions(boolean disabled, MediaDirection direction) {
        super(disabled, direction);
    }
}

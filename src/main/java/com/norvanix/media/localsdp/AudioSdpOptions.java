/*
 * Options for answering audio media; everything comes from SdpOptions.
 */
package com.norvanix.media.localsdp;

import com.norvanix.media.description.MediaDirection;

public class AudioSdpOptions extends SdpOptions {

    public AudioSdpOptions(boolean disabled, MediaDirection direction) {
        super(disabled, direction);
    }
}

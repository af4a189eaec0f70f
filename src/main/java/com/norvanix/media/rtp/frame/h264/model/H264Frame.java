package com.norvanix.media.rtp.frame.h264.model;

import com.norvanix.sdk.client.MediaClient;

import java.util.List;

/**
 * The H.264 frame under this package's name; its NAL units are this package's.
 */
public class H264Frame extends com.norvanix.media.rtp.frame.video.h264.H264Frame {

    public H264Frame(MediaClient client) {
        super(client);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<NalUnit> getNalUnits() {
        return (List<NalUnit>) super.getNalUnits();
    }
}

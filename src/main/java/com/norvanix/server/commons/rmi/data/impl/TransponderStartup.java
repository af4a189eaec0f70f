package com.norvanix.server.commons.rmi.data.impl;

/**
 * A transponder to start: the media session it republishes and where, as streamName under rtmpUrl.
 */
public class TransponderStartup {

    private String mediaSessionId;
    private String rtmpUrl;
    private String streamName;

    public String getMediaSessionId() {
        return mediaSessionId;
    }

    public void setMediaSessionId(String mediaSessionId) {
        this.mediaSessionId = mediaSessionId;
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }
}

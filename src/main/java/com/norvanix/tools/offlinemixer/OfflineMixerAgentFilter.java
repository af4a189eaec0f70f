package com.norvanix.tools.offlinemixer;

/**
 * The offline mixer's config, read from its YAML file.
 */
public class OfflineMixerAgentFilter {

    private String callbackUrl;
    private boolean multithreading;
    private String videoOutputCodec = "H264";

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public boolean isMultithreading() {
        return multithreading;
    }

    public void setMultithreading(boolean multithreading) {
        this.multithreading = multithreading;
    }

    public String getVideoOutputCodec() {
        return videoOutputCodec;
    }

    public void setVideoOutputCodec(String videoOutputCodec) {
        this.videoOutputCodec = videoOutputCodec;
    }
}

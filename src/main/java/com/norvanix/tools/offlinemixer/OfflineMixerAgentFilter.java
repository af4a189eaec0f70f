package com.norvanix.tools.offlinemixer;

import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;

/**
 * The offline mixer's config, read from its YAML file: the mixer's settings, the URL that gets the
 * report, and whether demuxing and mixing run on threads of their own.
 */
public class OfflineMixerAgentFilter extends MixerAgentFilter {

    private String callbackUrl;
    private boolean multithreading;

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
}

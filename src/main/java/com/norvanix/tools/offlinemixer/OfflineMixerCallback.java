package com.norvanix.tools.offlinemixer;

/**
 * Reports a finished offline mix to the callback URL of the mixer config.
 */
public class OfflineMixerCallback {

    private final String url;

    public OfflineMixerCallback(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

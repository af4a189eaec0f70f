package com.norvanix.server.commons.rmi.data.impl;

/**
 * Names a stream pulled from another server: its uri, the name it gets here and its name there.
 */
public class AgentFilter {

    private String uri;
    private String localStreamName;
    private String remoteStreamName;

    public AgentFilter(String uri, String localStreamName, String remoteStreamName) {
        this.uri = uri;
        this.localStreamName = localStreamName;
        this.remoteStreamName = remoteStreamName;
    }

    public String getUri() {
        return uri;
    }

    public String getLocalStreamName() {
        return localStreamName;
    }

    public String getRemoteStreamName() {
        return remoteStreamName;
    }
}

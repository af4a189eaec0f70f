package com.norvanix.server.commons.rmi.data.impl;

/**
 * A stream pulled by an agent: its uri, the name it gets here and its name there; as a filter,
 * each field that is set must match.
 */
public class AgentFilter {

    private String uri;
    private String localStreamName;
    private String remoteStreamName;

    public AgentFilter() {
    }

    public AgentFilter(String uri, String localStreamName, String remoteStreamName) {
        this.uri = uri;
        this.localStreamName = localStreamName;
        this.remoteStreamName = remoteStreamName;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getLocalStreamName() {
        return localStreamName;
    }

    public void setLocalStreamName(String localStreamName) {
        this.localStreamName = localStreamName;
    }

    public String getRemoteStreamName() {
        return remoteStreamName;
    }

    public void setRemoteStreamName(String remoteStreamName) {
        this.remoteStreamName = remoteStreamName;
    }

    /**
     * Whether each field set here equals the other filter's.
     */
    public boolean matches(AgentFilter other) {
        return (uri == null || uri.equals(other.uri)) && (localStreamName == null || localStreamName.equals(other.localStreamName))
                && (remoteStreamName == null || remoteStreamName.equals(other.remoteStreamName));
    }
}

/*
 * Carries a connection's app key, session id and status as mutable bean fields. The app key and
 * session id setters fulfil IContext, and toString prints all three fields.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IContext;

/**
 * A connection's status, as the manager API is told of it.
 */
public class Status implements IContext {

    private String appKey;
    private String sessionId;
    private String status;

    public String getAppKey() {
        return appKey;
    }

    @Override
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // String concatenation renders an unset field as the text null, so printing never fails on
        // a half-filled status.
        return "Status{appKey=" + appKey + ", sessionId=" + sessionId + ", status=" + status + "}";
    }
}

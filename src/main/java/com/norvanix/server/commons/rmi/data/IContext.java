package com.norvanix.server.commons.rmi.data;

/**
 * Data that carries the REST context of the client it belongs to.
 */
public interface IContext {

    void setAppKey(String appKey);

    void setSessionId(String sessionId);
}

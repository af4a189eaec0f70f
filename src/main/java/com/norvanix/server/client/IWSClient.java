package com.norvanix.server.client;

import com.norvanix.server.commons.rmi.data.IContext;

/**
 * A client whose connection carries the REST context of its application.
 */
public interface IWSClient extends IClient {

    /**
     * Stamps the context with this client's app key and session id and returns it.
     */
    <T extends IContext> T injectRestContext(T context);
}

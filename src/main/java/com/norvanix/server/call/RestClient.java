/*
 * Stands in for a client that the REST call path creates: it has no socket, so outgoing calls are
 * logged at debug and binary data is dropped. Its id, page URL, app key and REST method config are
 * plain fields with setters, so CallService can register it under its id.
 */
package com.norvanix.server.call;

import com.norvanix.server.client.IClient;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection of a client that the REST API made to place SIP calls. It has no socket, so the
 * calls to the client are only logged.
 */
public class RestClient implements IClient {

    private static final Logger log = LoggerFactory.getLogger(RestClient.class);

    /**
     * A random id from construction onward; setClientId may replace it, which changes the id that
     * getClientId reports.
     */
    private String clientId = UUID.randomUUID().toString();
    private String appKey;
    private String pageUrl;
    /**
     * Null until setRestClientConfig is called.
     */
    private Map<String, RestMethodConfig> restClientConfig;

    public RestClient(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String getInternalUrl() {
        // A fixed marker in place of a connection URL, since no socket exists.
        return "rest";
    }

    @Override
    public String getClientIp() {
        // No remote address exists, so callers must accept null here.
        return null;
    }

    @Override
    public String getPageUrl() {
        return pageUrl;
    }

    @Override
    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public void call(String method, Object... args) {
        // Nothing is sent; the method name and arguments are only logged at debug level.
        log.debug("{} of REST client {}: {}", method, clientId, Arrays.toString(args));
    }

    @Override
    public void binaryCall(byte[] data) {
    }

    @Override
    public void disconnect(int code, String reason) {
        // Only logged, since there is no connection to close.
        log.info("REST client {} released: {}", clientId, reason);
    }

    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        return restClientConfig;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> restClientConfig) {
        this.restClientConfig = restClientConfig;
    }
}

package com.norvanix.server.client;

import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;

import java.util.Map;

/**
 * A connected client. The server calls the client's methods by name with {@link #call}.
 */
public interface IClient {

    String getClientId();

    void setClientId(String clientId);

    /**
     * The URL the client connected to.
     */
    String getInternalUrl();

    String getClientIp();

    String getPageUrl();

    void setPageUrl(String pageUrl);

    String getAppKey();

    void setAppKey(String appKey);

    void call(String method, Object... args);

    void binaryCall(byte[] data);

    void disconnect(int code, String reason);

    Map<String, RestMethodConfig> getRestClientConfig();

    void setRestClientConfig(Map<String, RestMethodConfig> restClientConfig);
}

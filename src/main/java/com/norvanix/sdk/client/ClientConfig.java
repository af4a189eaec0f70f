package com.norvanix.sdk.client;

import com.norvanix.server.commons.rmi.data.impl.Connection;

import java.util.Date;
import java.util.Map;

/**
 * A client's configuration: what it connected with and how it authenticated. A keep-alive client
 * (custom "keepAlive": true) outlives its socket, so that it can reconnect with its auth token.
 */
public class ClientConfig {

    private final Connection connection;
    private final String authToken;
    private final String login;
    private final String domain;
    private final Date authDate = new Date();

    public ClientConfig(Connection connection, String authToken, String login, String domain) {
        this.connection = connection;
        this.authToken = authToken;
        this.login = login;
        this.domain = domain;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getLogin() {
        return login;
    }

    public String getDomain() {
        return domain;
    }

    public Date getAuthDate() {
        return authDate;
    }

    public Map<String, Object> getCustomConfig() {
        return connection.getCustom();
    }

    public boolean isKeepAlive() {
        return Boolean.TRUE.equals(connection.getCustom().get("keepAlive"));
    }

    @Override
    public String toString() {
        return "ClientConfig{login=" + login + ", domain=" + domain + ", authDate=" + authDate + ", connection=" + connection + "}";
    }
}

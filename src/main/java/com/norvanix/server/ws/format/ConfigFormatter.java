/*
 * Renders a REST config map as lines of "method: config", each ending in a newline, in the map's
 * iteration order. An empty map gives "". For {"connect": c} the result is "connect: " +
 * c.toString() + "\n".
 */
package com.norvanix.server.ws.format;

import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;

import java.util.Map;

/**
 * Prints a client's REST config for the log, one method a line.
 */
public class ConfigFormatter {

    /**
     * Stateless shared instance; every caller gets the same formatter.
     */
    private static final ConfigFormatter instance = new ConfigFormatter();

    public static ConfigFormatter getInstance() {
        return instance;
    }

    public String format(Map<String, RestMethodConfig> config) {
        StringBuilder sb = new StringBuilder();
        config.forEach((method, methodConfig) -> sb.append(method).append(": ").append(methodConfig).append('\n'));
        return sb.toString();
    }
}

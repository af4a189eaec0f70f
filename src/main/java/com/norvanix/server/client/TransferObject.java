/*
 * A map of values to send to a client as JSON, with typed put and get helpers for its keys.
 */
package com.norvanix.server.client;

import java.util.HashMap;

/**
 * A JSON object sent to a client.
 */
public class TransferObject extends HashMap<String, Object> {

    public void setString(String key, String value) {
        put(key, value);
    }

    public Integer getInteger(String key) {
        Object value = get(key);
        // Any Number is narrowed with intValue, so 3.7 gives 3; a non-number throws
        // ClassCastException.
        return value == null ? null : ((Number) value).intValue();
    }
}

/*
 * Converts between JSON text and objects through the shared JsonMapper instance, and turns its
 * checked IOException into an unchecked IllegalArgumentException.
 */
package com.norvanix.cdn.transport;

import com.norvanix.server.ws.json.JsonMapper;

import java.io.IOException;

/**
 * JSON text to objects and back, through {@link JsonMapper}.
 */
public class JSONWrapper {

    private static final JSONWrapper instance = new JSONWrapper();

    public static JSONWrapper getInstance() {
        return instance;
    }

    public <T> T wrap(String json, Class<T> type) {
        try {
            return JsonMapper.getInstance().fromJson(json, type);
        } catch (IOException e) {
            // The message carries the whole input text and the IOException stays as the cause;
            // writing below does the same with the value.
            throw new IllegalArgumentException("Can not read " + json, e);
        }
    }

    public String unWrap(Object value) {
        try {
            return JsonMapper.getInstance().toJson(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("Can not write " + value, e);
        }
    }
}

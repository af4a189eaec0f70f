/*
 * Wraps one Jackson ObjectMapper that is configured once in the private constructor. Every
 * conversion, serialization and parse through the shared instance therefore follows the same
 * rules.
 */
package com.norvanix.server.ws.json;

import java.io.IOException;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The JSON mapping of the messages between the server and its clients.
 */
public class JsonMapper {

    private static final JsonMapper instance = new JsonMapper();

    private final ObjectMapper mapper = new ObjectMapper();

    private JsonMapper() {
        // Null fields are left out of the JSON that is written, not written as null.
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        // Unknown properties are ignored, so a message with extra keys still maps instead of
        // failing.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static JsonMapper getInstance() {
        return instance;
    }

    /**
     * Maps an in-memory value such as a Map straight to the type: {"name":"a","x":1} becomes a
     * RoomConfig named a, and x is dropped.
     */
    public <T> T convert(Object value, Class<T> type) {
        return mapper.convertValue(value, type);
    }

    public String toJson(Object value) throws IOException {
        return mapper.writeValueAsString(value);
    }

    public <T> T fromJson(String json, Class<T> type) throws IOException {
        return mapper.readValue(json, type);
    }
}

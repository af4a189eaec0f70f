package com.norvanix.server.client;

import java.util.List;
import java.util.Map;

/**
 * The arguments of a message, as they came from the client.
 */
public class CallArguments {

    private final List<Object> arguments;

    public CallArguments(List<Object> arguments) {
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getArgumentAsMap(int index) {
        return (Map<String, Object>) arguments.get(index);
    }
}

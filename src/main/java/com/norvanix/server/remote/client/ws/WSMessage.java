package com.norvanix.server.remote.client.ws;

import java.util.List;

/**
 * A WebSocket message, both ways: the name of the method it calls and its arguments. It travels
 * as the JSON text {"message": name, "data": [..]}.
 */
public class WSMessage {

    private String message;
    private List<Object> data;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }
}

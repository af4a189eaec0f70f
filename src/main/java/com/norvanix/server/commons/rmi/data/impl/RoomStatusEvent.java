/*
 * Holds a room member's name, status and custom map, fixed at construction, plus a stream name
 * that can be set afterwards. Each getter returns the held reference as it is.
 */
package com.norvanix.server.commons.rmi.data.impl;

import java.util.Map;

/**
 * A member's status in a room, as the other members are told of it.
 */
public class RoomStatusEvent {

    private final String name;
    private final String status;
    private final Map<String, Object> custom;
    /**
     * Stays null until setStreamName is called. It is the only field that can change after
     * construction.
     */
    private String streamName;

    public RoomStatusEvent(String name, String status, Map<String, Object> custom) {
        this.name = name;
        this.status = status;
        this.custom = custom;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public Map<String, Object> getCustom() {
        return custom;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }
}

package com.norvanix.server.commons.rmi.data.impl;

/**
 * A snapshot of a stream: a PNG image in Base64.
 */
public class SnapshotData {

    private final String data;

    public SnapshotData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}

package com.norvanix.sdk.client;

import com.norvanix.sdk.flightrecorder.IFlightRecorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where a client's media work logs: a logger of the given name and the client's flight recorder.
 */
public interface ClientDiagnostics {

    ClientDiagnostics DEFAULT = new ClientDiagnostics() {
    };

    default Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }

    default IFlightRecorder getFlightRecorder() {
        return IFlightRecorder.OFF;
    }
}

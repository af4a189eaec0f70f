package com.norvanix.server.commons.rmi.data.impl;

/**
 * A transcoder (uri transcoder://name): it re-encodes the local stream remoteStreamName as
 * localStreamName with the encoder's settings.
 */
public class TranscoderAgentFilter extends AgentFilter {

    private TranscoderEncoderConfig encoder;

    public TranscoderEncoderConfig getEncoder() {
        return encoder;
    }

    public void setEncoder(TranscoderEncoderConfig encoder) {
        this.encoder = encoder;
    }
}

/*
 * Holds the single registry that TranscoderAgent.registry returns, so transcoders are tracked
 * apart from other agents.
 */
package com.norvanix.server.remote.transcoder;

import com.norvanix.server.remote.AgentRegistry;

/**
 * The running transcoders, one a uri.
 */
public class TranscoderAgentRegistry extends AgentRegistry<TranscoderAgent> {

    private static final TranscoderAgentRegistry instance = new TranscoderAgentRegistry();

    public static TranscoderAgentRegistry getInstance() {
        return instance;
    }
}

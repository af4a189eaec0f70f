package com.norvanix.server.remote;

/**
 * A ready agent's stream: play starts publishing it locally.
 */
public interface AgentStream extends RemoteAgent {
}

package com.norvanix.server.remote.rtmp;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.remote.AgentRegistry;

/**
 * The pull agents (rtmp://, vod-live://); RemoteAgentPool and agent.RemoteAgentRegistry are this
 * one registry.
 */
public class RemoteAgentRegistry extends AgentRegistry<RemoteAgent> {

    private static final RemoteAgentRegistry instance = new RemoteAgentRegistry();

    public static RemoteAgentRegistry getInstance() {
        return instance;
    }

    @Override
    protected boolean reusesUri() {
        return Settings.RTMP_PULL_ALLOW_TO_REUSE_URI.getValue();
    }
}

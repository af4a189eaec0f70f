/*
 * Starts, lists and stops pulls run as remote agents. The params are converted to an AgentFilter,
 * which both launches a new agent and selects existing ones in RemoteAgentRegistry. An empty
 * selection or list is answered with 404.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.remote.RemoteAgentLauncher;
import com.norvanix.server.remote.rtmp.RemoteAgent;
import com.norvanix.server.remote.rtmp.RemoteAgentRegistry;
import com.norvanix.server.ws.json.JsonMapper;

import java.util.List;
import java.util.Map;

/**
 * Pulls of a "uri" (rtmp://host:port/[app/]name, vod-live://file of the media dir) into the local
 * stream "localStreamName" (by default the uri).
 */
public class RestPullRtmpStreamController {

    static final String NOT_FOUND = "NOT FOUND";

    public void pull(Map<String, Object> params) {
        AgentFilter filter = JsonMapper.getInstance().convert(params, AgentFilter.class);
        if (filter.getLocalStreamName() == null) {
            filter.setLocalStreamName(filter.getUri());
        }
        RemoteAgentLauncher.launch(filter, RemoteAgentLauncher.PLAY);
    }

    /**
     * Shuts down the pulls that the "uri" and "localStreamName" given match.
     */
    public void terminate(Map<String, Object> params) {
        // Every agent the filter selects is shut down. If none is selected, nothing is shut down
        // and the answer is 404.
        List<RemoteAgent> agents = RemoteAgentRegistry.getInstance().find(JsonMapper.getInstance().convert(params, AgentFilter.class));
        if (agents.isEmpty()) {
            throw new NotFoundException(NOT_FOUND);
        }
        agents.forEach(RemoteAgent::shutdown);
    }

    public List<AgentFilter> findAll() {
        return found(RemoteAgentRegistry.getInstance().findFilters(null));
    }

    /**
     * Turns an empty list into 404 and returns any other list unchanged.
     */
    static List<AgentFilter> found(List<AgentFilter> filters) {
        if (filters.isEmpty()) {
            throw new NotFoundException(NOT_FOUND);
        }
        return filters;
    }
}

/*
 * Serves the REST calls on transcoders by turning the request's parameter map into a filter
 * through JsonMapper. pull launches a new agent from a TranscoderAgentFilter, while find and
 * terminate look agents up in TranscoderAgentRegistry with a plain AgentFilter. A null map stands
 * for no filter, which is how findAll reaches every transcoder.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TranscoderAgentFilter;
import com.norvanix.server.remote.RemoteAgentLauncher;
import com.norvanix.server.remote.transcoder.TranscoderAgent;
import com.norvanix.server.remote.transcoder.TranscoderAgentRegistry;
import com.norvanix.server.ws.json.JsonMapper;

import java.util.List;
import java.util.Map;

/**
 * Transcoders: "uri" (transcoder://name) re-encodes the local stream "remoteStreamName" as
 * "localStreamName" with "encoder" {width, height, fps}.
 */
public class RestTranscoderController {

    public void pull(Map<String, Object> params) {
        RemoteAgentLauncher.launch(JsonMapper.getInstance().convert(params, TranscoderAgentFilter.class), RemoteAgentLauncher.PLAY);
    }

    public List<AgentFilter> findAll() {
        return find(null);
    }

    /**
     * The transcoders that the "uri", "remoteStreamName" and "localStreamName" given match.
     */
    public List<AgentFilter> find(Map<String, Object> params) {
        return RestPullRtmpStreamController.found(TranscoderAgentRegistry.getInstance().findFilters(filter(params)));
    }

    public void terminate(Map<String, Object> params) {
        List<TranscoderAgent> agents = TranscoderAgentRegistry.getInstance().find(filter(params));
        // An empty match is an error, so terminating a name that no transcoder has gives not found
        // rather than silent success.
        if (agents.isEmpty()) {
            throw new NotFoundException("Agent not found");
        }
        // Every matching agent is shut down, so a broad filter stops several transcoders in one
        // call.
        agents.forEach(TranscoderAgent::shutdown);
    }

    private static AgentFilter filter(Map<String, Object> params) {
        return params == null ? null : JsonMapper.getInstance().convert(params, AgentFilter.class);
    }
}

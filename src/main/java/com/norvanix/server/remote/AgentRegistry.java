/*
 * Holds the running agents of one kind in a copy-on-write list, so getAgents, find and findFilters
 * walk a snapshot while add and remove change the list from other threads. add refuses a second
 * agent of the same uri unless a subclass's reusesUri returns true.
 */
package com.norvanix.server.remote;

import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.remote.rtmp.RemoteAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Running agents, one a uri unless the registry lets uris be reused.
 */
public class AgentRegistry<T extends RemoteAgent> {

    private final List<T> agents = new CopyOnWriteArrayList<>();

    public List<T> getAgents() {
        // A copy, so callers can change the returned list without touching the registry.
        return new ArrayList<>(agents);
    }

    /**
     * The agents whose filters the filter matches; all for null.
     */
    public List<T> find(AgentFilter filter) {
        List<T> found = new ArrayList<>();
        for (T agent : agents) {
            if (filter == null || filter.matches(agent.getFilter())) {
                found.add(agent);
            }
        }
        return found;
    }

    /**
     * The filters of the agents found.
     */
    public List<AgentFilter> findFilters(AgentFilter filter) {
        List<AgentFilter> filters = new ArrayList<>();
        for (T agent : find(filter)) {
            filters.add(agent.getFilter());
        }
        return filters;
    }

    public synchronized void add(T agent) {
        // The method is synchronized so two adds of the same uri cannot both pass this check
        // before either is added; ConflictException leaves the list unchanged.
        if (!reusesUri() && agents.stream().anyMatch(running -> running.matchesByUri(agent.getFilter().getUri()))) {
            throw new ConflictException("Agent already exists: " + agent.getFilter().getUri());
        }
        agents.add(agent);
    }

    public void remove(RemoteAgent agent) {
        agents.remove(agent);
    }

    /**
     * Subclasses override this to allow several agents of one uri; with true, add skips the
     * duplicate check.
     */
    protected boolean reusesUri() {
        return false;
    }
}

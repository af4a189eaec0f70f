/*
 * Keeps the single registry of WebSocket clients by channel. Its construction schedules a "ping"
 * call to every client, with PING_INTERVAL_MS as both timing arguments. The ping is a JSON
 * message, not a WebSocket ping frame. handlePong stamps the current time on the client of a known
 * channel and ignores unknown channels.
 */
package com.norvanix.server.ws.client;

import com.norvanix.concurrent.Scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;

/**
 * The WebSocket clients by channel. Each is pinged every few seconds; its pong is recorded.
 */
public class WSClients {

    public static final long PING_INTERVAL_MS = 5000;

    private static final WSClients instance = new WSClients();

    /**
     * A concurrent map, because the scheduled ping iterates it while channel threads add and
     * remove entries.
     */
    private final Map<Channel, WSClient> clients = new ConcurrentHashMap<>();

    private WSClients() {
        Scheduler.schedule(this::ping, PING_INTERVAL_MS, PING_INTERVAL_MS);
    }

    public static WSClients getInstance() {
        return instance;
    }

    public void addClient(WSClient client) {
        clients.put(client.getChannel(), client);
    }

    public void removeClient(Channel channel) {
        clients.remove(channel);
    }

    public void handlePong(Channel channel) {
        WSClient client = clients.get(channel);
        if (client != null) {
            client.setLastPongTime(System.currentTimeMillis());
        }
    }

    private void ping() {
        clients.values().forEach(client -> client.call("ping"));
    }
}

/*
 * Process-wide registry of WCS clients, indexed by client id and by auth token, which also runs as
 * a background thread that expires stale clients. getInstance() creates and starts that thread on
 * first use. addOrReplace keeps one client per login and domain and registers the new client in
 * ClientRegistry. The expiry loop and addOrReplace both lock this instance and keep the two
 * indexes in step. remove and the find methods skip that lock and rely on the maps' own thread
 * safety.
 */
package com.norvanix.server.client;

import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.registry.clients.ClientRegistry;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WCSClients extends Thread {
    private static Logger log = LoggerFactory.getLogger(WCSClients.class);
    private static WCSClients wcsClients;
    private final Map<String, WCSClient> wcsClientsByClientId;
    /**
     * A synchronized HashMap, so single get, put and remove calls are thread safe; tokens are
     * never stored null or empty by the removal path.
     */
    private final Map<String, WCSClient> wcsClientsByAuthToken;

    private WCSClients() {
        this.wcsClientsByClientId = new ConcurrentHashMap<>();
        this.wcsClientsByAuthToken = Collections.synchronizedMap(new HashMap<>());
        this.setName("WCSClients");
    }

    /**
     * Synchronized so only one instance is created and started.
     */
    public static synchronized WCSClients getInstance() {
        if (wcsClients == null) {
            wcsClients = new WCSClients();
            wcsClients.start();
        }
        return wcsClients;
    }

    @Override
    public void run() {
        // Both settings are read once when the thread starts; later changes are not seen.
        long timeout = Settings.CLIENT_TIMEOUT.getValue();
        long sleep = Settings.CLIENT_TIMEOUT_CHECK_INTERVAL.getValue();
        while (true) {
            try {
                // Sleeps before each pass, so the first check runs one interval after start.
                sleep(sleep);
                synchronized (this) {
                    Iterator<Map.Entry<String, WCSClient>> it = wcsClientsByClientId.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, WCSClient> entry = it.next();
                        WCSClient wcsClient = entry.getValue();
                        long now = System.currentTimeMillis();
                        // Age is measured from the auth date. With a timeout of 60000 ms, a client
                        // authorized at time T becomes eligible on the first pass after T + 60000.
                        // It is released only if it has no connection or is disconnected;
                        // connected clients are kept at any age.
                        if (now - wcsClient.getClientConfig().getAuthDate().getTime() > timeout) {
                            if ((wcsClient.getClient() == null) || (wcsClient.isDisconnected())) {
                                log.info("Release wcsClient by timeout - " + wcsClient);
                                wcsClient.release();
                                // The entry is removed through the iterator, then its token index
                                // entry is dropped.
                                it.remove();
                                removeToken(wcsClient.getClientConfig().getAuthToken());
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                log.info("WCSClients interrupted");
                break;
            } catch (Exception e) {
                log.error("Error in WCSClients", e);
            }
        }
    }

    public Collection<WCSClient> list() {
        return Collections.unmodifiableCollection(wcsClientsByClientId.values());
    }

    /**
     * Synchronized so that concurrent replacements and expiries cannot interleave. A client with the
     * same id is dropped unreleased: it is this client again (a reconnect with its auth token) or one
     * on the same connection, which its release would close. Any other client with the same login
     * and domain is released first, leaving one client per login and domain.
     */
    public synchronized void addOrReplace(String clientId, String token, WCSClient wcsClient) {
        // Old clients are removed before the new one is put, otherwise the login scan would match
        // the new client and release it.
        removeSameClient(wcsClient);
        wcsClientsByClientId.put(clientId, wcsClient);
        wcsClientsByAuthToken.put(token, wcsClient);
        ClientRegistry.getInstance().register(wcsClient);
        // When the setting is on, every newly added client's logger is forced to DEBUG.
        if (Settings.CLIENT_LOG_FORCE_DEBUG.getValue()) {
            wcsClient.forceLoggerLevel(Level.DEBUG);
        }
    }

    private void removeSameClient(WCSClient wcsClient) {
        // Removes by the new client's connection id, not by the clientId key passed to
        // addOrReplace; getClient() must be non-null.
        remove(wcsClient.getClient().getClientId());

        Iterator<Map.Entry<String, WCSClient>> it = wcsClientsByClientId.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, WCSClient> entry = it.next();
            WCSClient existingWCSClient = entry.getValue();
            ClientConfig clientConfig = existingWCSClient.getClientConfig();
            ClientConfig newClientConfig = wcsClient.getClientConfig();
            // Login and domain match case-sensitively here, whereas findByLogin ignores case.
            if (newClientConfig.getLogin().equals(clientConfig.getLogin())
                    && newClientConfig.getDomain().equals(clientConfig.getDomain())) {
                log.info("Release same wcsClient " + existingWCSClient);
                existingWCSClient.release();
                it.remove();
                removeToken(existingWCSClient.getClientConfig().getAuthToken());
            }
        }
    }

    public WCSClient findByAuthToken(String token) {
        return wcsClientsByAuthToken.get(token);
    }

    public WCSClient remove(String clientId) {
        WCSClient wcsClient = wcsClientsByClientId.remove(clientId);
        if (wcsClient != null) {
            removeToken(wcsClient.getClientConfig().getAuthToken());
        }
        return wcsClient;
    }

    private void removeToken(String token) {
        // Null or empty tokens are skipped, so clients without a token do not touch the token
        // index.
        if (!Strings.isNullOrEmpty(token)) {
            wcsClientsByAuthToken.remove(token);
        }
    }

    public WCSClient findByClientId(String clientId) {
        // ConcurrentHashMap rejects null keys on get, so a null id returns null instead of
        // throwing.
        return clientId == null ? null : wcsClientsByClientId.get(clientId);
    }

    /**
     * Returns the first case-insensitive login match in the map's unspecified order; login must be
     * non-null.
     */
    public WCSClient findByLogin(String login) {
        for (WCSClient wcsClient : list()) {
            if (login.equalsIgnoreCase(wcsClient.getClientConfig().getLogin())) {
                return wcsClient;
            }
        }
        return null;
    }
}

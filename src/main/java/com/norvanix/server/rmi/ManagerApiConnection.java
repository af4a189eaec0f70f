/*
 * Makes manager API calls, either on the caller's thread or, for NOTIFY methods, on a shared
 * background executor. getApiMethodResult looks up the method's RestMethodConfig. NOTIFY returns
 * the given data at once and queues the call through notifyApiAsync. Any other method runs
 * ManagerApi.call directly and rethrows runtime failures as RemoteFilterException.
 */
package com.norvanix.server.rmi;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.server.commons.filter.RemoteFilterException;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.commons.rmi.data.rest_config.RestPolicy;
import com.norvanix.server.commons.rmi.operations.exception.RestResponseException;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls the REST methods of the manager API, as the client's REST config says.
 */
public class ManagerApiConnection {

    private static final Logger log = LoggerFactory.getLogger(ManagerApiConnection.class);
    private static final ManagerApiConnection instance = new ManagerApiConnection();
    /**
     * One executor for every notify, shared by all callers.
     */
    private static final ExecutorService notifyExecutor = ExecutorFactory.newExecutor("REST-NOTIFY");

    public static ManagerApiConnection instance() {
        return instance;
    }

    /**
     * The manager API's answer, or the data itself for a NOTIFY method, whose answer is not waited
     * for.
     */
    public Object getApiMethodResult(Map<String, RestMethodConfig> config, String method, Object data, boolean logCall)
            throws RestResponseException, RemoteFilterException {
        if (logCall) {
            log.info("REST {} {}", method, data);
        }
        // A null config or an unlisted method gives a synchronous call.
        RestMethodConfig methodConfig = config == null ? null : config.get(method);
        if (methodConfig != null && methodConfig.getRestPolicy() == RestPolicy.NOTIFY) {
            // Passes false because the call was already logged above.
            notifyApiAsync(config, method, data, false);
            return data;
        }
        try {
            return ManagerApi.call(method, data);
        } catch (RuntimeException e) {
            throw new RemoteFilterException(e);
        }
    }

    public void notifyApiAsync(Map<String, RestMethodConfig> config, String method, Object data, boolean logCall) {
        if (logCall) {
            log.info("REST {} {}", method, data);
        }
        notifyExecutor.execute(() -> {
            try {
                ManagerApi.call(method, data);
            } catch (RuntimeException e) {
                // No caller is waiting, so a failure is only logged.
                log.warn("Failed to notify " + method, e);
            }
        });
    }
}

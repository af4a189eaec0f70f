package com.norvanix.server.commons.rmi.data.rest_config;

/**
 * What the server does with a REST method of the manager API: NOTIFY sends the data without
 * waiting for the answer.
 */
public enum RestPolicy {
    NOTIFY
}

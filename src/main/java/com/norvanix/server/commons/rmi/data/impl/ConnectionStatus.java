/*
 * Connection states; WCS4Handler stores ESTABLISHED's name in Connection's status.
 */
package com.norvanix.server.commons.rmi.data.impl;

public enum ConnectionStatus {
    ESTABLISHED,
    DISCONNECTED
}

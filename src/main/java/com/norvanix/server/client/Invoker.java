package com.norvanix.server.client;

/**
 * The object whose public methods a client's messages call by name.
 */
public interface Invoker {

    Invoker getParent();
}

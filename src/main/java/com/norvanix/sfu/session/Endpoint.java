package com.norvanix.sfu.session;

import java.net.InetSocketAddress;

/**
 * The transport address of one side of a session.
 */
public class Endpoint {
    private final InetSocketAddress address;

    public Endpoint(InetSocketAddress address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return "Endpoint{" + address + "}";
    }
}

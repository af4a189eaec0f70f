package com.norvanix.sfu.handler.data;

/**
 * A client request without payload; the other requests extend it. The client matches the reply to
 * its request by the internal message id.
 */
public class EmptyMessage {
    private String internalMessageId;

    public String getInternalMessageId() {
        return internalMessageId;
    }

    public void setInternalMessageId(String internalMessageId) {
        this.internalMessageId = internalMessageId;
    }
}

package com.norvanix.sfu.handler.data;

/**
 * A request about one contact, by its user id.
 */
public class SFUContact extends EmptyMessage {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

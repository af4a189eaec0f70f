/*
 * Holds one chat message: its id, sender, body, attachments, two time values and a state. Every
 * field but the state is final after construction; the state is volatile, so a change made through
 * setState on one thread is seen by readers on other threads.
 */
package com.norvanix.sfu.storage.chat;

import com.norvanix.sfu.room.event.data.SFUMessageState;

import java.util.List;

/**
 * A stored chat message.
 */
public class Message {
    private final String id;
    private final long date;
    private final long publicationIntervalEnd;
    private final String from;
    private volatile SFUMessageState state;
    private final String body;
    /**
     * The list is stored as passed, not copied, so later changes by the caller show through
     * getAttachments.
     */
    private final List<Object> attachments;

    public Message(String id, long date, long publicationIntervalEnd, String from, SFUMessageState state, String body, List<Object> attachments) {
        this.id = id;
        this.date = date;
        this.publicationIntervalEnd = publicationIntervalEnd;
        this.from = from;
        this.state = state;
        this.body = body;
        this.attachments = attachments;
    }

    public String getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    public long getPublicationIntervalEnd() {
        return publicationIntervalEnd;
    }

    public String getFrom() {
        return from;
    }

    public SFUMessageState getState() {
        return state;
    }

    public void setState(SFUMessageState state) {
        this.state = state;
    }

    public String getBody() {
        return body;
    }

    public List<Object> getAttachments() {
        return attachments;
    }
}

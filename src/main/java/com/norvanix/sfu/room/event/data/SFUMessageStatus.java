/*
 * The state of one chat message as it is reported to its sender or to a reader. Everything is
 * fixed at construction except lastReadMessageId, which stays null until it is set.
 */
package com.norvanix.sfu.room.event.data;

/**
 * The state of a chat message as its sender or reader is told.
 */
public class SFUMessageStatus {
    private final String id;
    private final String chatId;
    /**
     * Whether this status goes to the sender of the message.
     */
    private final boolean sent;
    private final SFUMessageState state;
    private final String info;
    private final Long date;
    /**
     * The only mutable field. It is filled in after construction, so readers must handle null.
     */
    private String lastReadMessageId;

    public SFUMessageStatus(String id, String chatId, boolean sent, SFUMessageState state, String info, Long date) {
        this.id = id;
        this.chatId = chatId;
        this.sent = sent;
        this.state = state;
        this.info = info;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getChatId() {
        return chatId;
    }

    public boolean isSent() {
        return sent;
    }

    public SFUMessageState getState() {
        return state;
    }

    public String getInfo() {
        return info;
    }

    public Long getDate() {
        return date;
    }

    public String getLastReadMessageId() {
        return lastReadMessageId;
    }

    public void setLastReadMessageId(String lastReadMessageId) {
        this.lastReadMessageId = lastReadMessageId;
    }
}

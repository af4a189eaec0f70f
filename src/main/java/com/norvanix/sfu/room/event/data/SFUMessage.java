/*
 * A chat message in the form clients send and receive. Every field is mutable and starts null
 * until set. clone makes a copy so that one message can be changed per recipient without touching
 * the original.
 */
package com.norvanix.sfu.room.event.data;

import com.norvanix.sfu.handler.data.EmptyMessage;

import java.util.List;

/**
 * A chat message as the clients send and receive it.
 */
public class SFUMessage extends EmptyMessage implements Cloneable {
    private String id;
    private String chatId;
    private String from;
    private String to;
    private String body;
    /**
     * Boxed Long, so a message without a date keeps null here rather than zero.
     */
    private Long date;
    private List<Object> attachments;
    /**
     * The delivery and read state over all recipients.
     */
    private SFUMessageState status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public List<Object> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Object> attachments) {
        this.attachments = attachments;
    }

    public SFUMessageState getStatus() {
        return status;
    }

    public void setStatus(SFUMessageState status) {
        this.status = status;
    }

    /**
     * Object.clone makes a shallow copy, so the attachments list is shared by the copy and the
     * original; replace the list instead of changing it in place when only one of them should
     * change.
     */
    @Override
    public SFUMessage clone() {
        try {
            return (SFUMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            // Rethrows the checked exception as an unchecked one, so callers of clone need no
            // catch.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Leaves out body and attachments, so logs show a message's routing and date but not its
        // content.
        return "SFUMessage{id=" + id + ", chatId=" + chatId + ", from=" + from + ", to=" + to + ", date=" + date + "}";
    }
}

/*
 * Room event telling a client that a request failed, with the operation type, an error text, and
 * optionally the failed request's data and its message id.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.aaa.model.OperationType;

/**
 * A client's request failed.
 */
public class OperationFailedEvent extends AbstractRoomEvent {
    private final OperationType operation;
    private final String error;
    /** the failed request's data */
    private final Object data;

    public OperationFailedEvent(String roomName, OperationType operation, String error, Object data, String messageId) {
        super(RoomEventType.OPERATION_FAILED, roomName, messageId);
        this.operation = operation;
        this.error = error;
        this.data = data;
    }

    /**
     * Short form for failures reported without the request's data or message id; both are passed
     * on as null.
     */
    public OperationFailedEvent(String roomName, OperationType operation, String error) {
        this(roomName, operation, error, null, null);
    }

    public OperationType getOperation() {
        return operation;
    }

    public String getError() {
        return error;
    }

    public Object getData() {
        return data;
    }
}

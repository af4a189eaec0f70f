package com.norvanix.sfu.messaging;

import com.norvanix.sfu.clients.ClientRegistry;
import com.norvanix.sfu.clients.ClientSession;
import com.norvanix.sfu.handler.SFUZClientHandler;
import com.norvanix.sfu.room.event.SFUMessageEvent;
import com.norvanix.sfu.room.event.data.SFUMessage;

import java.util.List;

/**
 * Sends chat messages to the users that are online.
 */
public class MessageRouter {

    private static final MessageRouter instance = new MessageRouter();

    public static MessageRouter getInstance() {
        return instance;
    }

    /**
     * Sends the message to its recipient {@link SFUMessage#getTo()}.
     *
     * @return false if the recipient is offline
     */
    public boolean deliver(SFUMessage message) {
        return send(message, message.getTo());
    }

    /**
     * Sends the message to each of the users that is online.
     */
    public void broadcast(SFUMessage message, List<String> userIds) {
        for (String userId : userIds) {
            send(message, userId);
        }
    }

    private boolean send(SFUMessage message, String userId) {
        ClientSession session = ClientRegistry.getInstance().get(userId);
        if (session == null) {
            return false;
        }
        session.getClient().call(SFUZClientHandler.SFU_CALLBACK_STRING, new SFUMessageEvent(message));
        return true;
    }
}

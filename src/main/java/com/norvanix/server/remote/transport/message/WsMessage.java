package com.norvanix.server.remote.transport.message;

import com.norvanix.server.remote.client.ws.WSMessage;

/**
 * The server's JSON message under the name the transport clients use.
 */
public class WsMessage extends WSMessage {
}

package com.norvanix.server.remote.transport.message;

import com.norvanix.server.remote.client.ws.WSMessage;

/**
 * The WebSocket message under the name the media transport clients use.
 */
public class WsMessage extends WSMessage {
}

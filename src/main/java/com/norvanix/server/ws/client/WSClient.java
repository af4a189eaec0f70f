/*
 * Wraps one server-side WebSocket channel as an IWSClient. It sends JSON calls as text frames and
 * raw bytes as binary frames, and holds the client's id, app key, page URL and REST config.
 * WSServer creates it after the handshake and sets the app key and REST config on "connection".
 * WSClients records pong times in it from another thread.
 */
package com.norvanix.server.ws.client;

import com.norvanix.server.client.IWSClient;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.remote.client.ws.WSMessage;
import com.norvanix.server.ws.json.JsonMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;

/**
 * A client connected over a WebSocket.
 */
public class WSClient implements IWSClient {

    private final Channel channel;
    private final String internalUrl;
    /**
     * A random UUID until setClientId replaces it. injectRestContext sends it as the session id.
     */
    private String clientId = UUID.randomUUID().toString();
    private String appKey;
    private String pageUrl;
    private Map<String, RestMethodConfig> restClientConfig;
    /**
     * Volatile because WSClients writes it from another thread while readers may call
     * getLastPongTime from theirs. It stays 0 until the first recorded pong.
     */
    private volatile long lastPongTime;

    public WSClient(Channel channel, String internalUrl) {
        this.channel = channel;
        this.internalUrl = internalUrl;
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String getInternalUrl() {
        return internalUrl;
    }

    @Override
    public String getClientIp() {
        // Assumes a TCP channel, whose remote address is an InetSocketAddress. It returns only the
        // IP text, without the port.
        return ((InetSocketAddress) channel.getRemoteAddress()).getAddress().getHostAddress();
    }

    @Override
    public String getPageUrl() {
        return pageUrl;
    }

    @Override
    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Sends the call at once, so later changes to the arguments are not seen by the client.
     */
    @Override
    public void call(String method, Object... args) {
        WSMessage message = new WSMessage();
        message.setMessage(method);
        // The arguments become the message's data list in order, so call("ping") sends an empty
        // list.
        message.setData(Arrays.asList(args));
        try {
            channel.write(new TextWebSocketFrame(JsonMapper.getInstance().toJson(message)));
        } catch (IOException e) {
            // A JSON failure surfaces as an unchecked exception naming the method. The write
            // itself is asynchronous and its outcome is not checked.
            throw new IllegalArgumentException("Can not send " + method, e);
        }
    }

    @Override
    public void binaryCall(byte[] data) {
        // wrappedBuffer shares the array instead of copying it, so the caller must not change data
        // until the frame is written.
        channel.write(new BinaryWebSocketFrame(ChannelBuffers.wrappedBuffer(data)));
    }

    @Override
    public void disconnect(int code, String reason) {
        // Does nothing on a closed channel, so repeated calls do not write again.
        if (!channel.isConnected()) {
            return;
        }
        // The CLOSE listener closes the channel once the close frame's write completes, whether or
        // not that write succeeded.
        channel.write(new CloseWebSocketFrame(code, reason)).addListener(ChannelFutureListener.CLOSE);
    }

    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        return restClientConfig;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> restClientConfig) {
        this.restClientConfig = restClientConfig;
    }

    @Override
    public <T extends IContext> T injectRestContext(T context) {
        // Writes into the given context and returns that same object, so the call can be chained.
        context.setAppKey(appKey);
        context.setSessionId(clientId);
        return context;
    }

    public long getLastPongTime() {
        return lastPongTime;
    }

    void setLastPongTime(long lastPongTime) {
        this.lastPongTime = lastPongTime;
    }

    @Override
    public String toString() {
        return "WSClient{id=" + clientId + ", url=" + internalUrl + ", remote=" + channel.getRemoteAddress() + "}";
    }
}

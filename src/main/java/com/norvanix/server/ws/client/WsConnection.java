/*
 * Runs one client WebSocket connection over a Netty pipeline in which this object is the last
 * handler. connect() reports CONNECTING and opens the socket. channelConnected stores the channel
 * and sends the upgrade request, and the first message received is taken as the HTTP response that
 * finishes the handshake, which reports CONNECTED. Text frames then go through the converter to
 * the listener. channelClosed turns CONNECTED into DISCONNECTED and CONNECTING into FAILED. The
 * state and channel fields are shared with WSSession in this package.
 */
package com.norvanix.server.ws.client;

import com.norvanix.server.remote.client.ws.WSMessage;

import java.net.InetSocketAddress;
import java.net.URI;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client WebSocket connection. Text frames pass through the config's converter; the server's
 * "ping" message is answered with the converter's pong and not passed on.
 */
public class WsConnection<T> extends SimpleChannelUpstreamHandler {

    private static final Logger log = LoggerFactory.getLogger(WsConnection.class);

    private final WsClientConfig config;
    private final WsMessageConverter<T> converter;
    private final URI uri;
    private final WebSocketClientHandshaker handshaker;
    /**
     * Volatile because messageReceived reads it on an I/O thread without the lock.
     */
    private volatile WsConnectionListener<T> listener;
    /**
     * Package-visible and volatile so that WSSession can read the state and channel without
     * locking. The channel stays null until the socket connects.
     */
    volatile WsConnectionState state;
    volatile Channel channel;

    @SuppressWarnings("unchecked")
    WsConnection(WsClientConfig config, URI uri) {
        this.config = config;
        // The cast is unchecked, so the config's converter must really produce and accept T.
        this.converter = (WsMessageConverter<T>) config.getConverter();
        this.uri = uri;
        // Version 13 handshake with no subprotocol, no extensions, and the config's extra headers.
        handshaker = new WebSocketClientHandshakerFactory().newHandshaker(uri, WebSocketVersion.V13, null, false, config.getHeaders());
    }

    /**
     * Sets the listener; one set while connecting or later is told the state at once.
     */
    public synchronized void setListener(WsConnectionListener<T> listener) {
        this.listener = listener;
        if (state != null) {
            listener.onStateChange(this, state);
        }
    }

    /**
     * Starts connecting; the listener hears CONNECTED, or FAILED when the socket or the handshake fails.
     */
    public void connect() {
        setState(WsConnectionState.CONNECTING);
        ClientBootstrap bootstrap = new ClientBootstrap(config.getChannelFactory());
        bootstrap.setOption("connectTimeoutMillis", config.getConnectTimeout());
        bootstrap.setPipeline(Channels.pipeline(new HttpResponseDecoder(), new HttpRequestEncoder(), this));
        // A URI with no port gives -1, which becomes 80.
        int port = uri.getPort() == -1 ? 80 : uri.getPort();
        bootstrap.connect(new InetSocketAddress(uri.getHost(), port));
    }

    public ChannelFuture send(T message) {
        // The channel must already be connected, because channel is null before channelConnected.
        // Returns the write's future.
        return channel.write(converter.convertFrom(message));
    }

    /**
     * Closes the connection with a close frame, or at once while it is still connecting; a closed
     * one stays as it is.
     */
    public void disconnect() {
        if (channel == null || !channel.isOpen()) {
            return;
        }
        // Before the handshake there is no WebSocket to close, so only the socket is closed.
        // channelClosed then reports FAILED because the state is still CONNECTING.
        if (handshaker.isHandshakeComplete()) {
            channel.write(new CloseWebSocketFrame(1000, null)).addListener(ChannelFutureListener.CLOSE);
        } else {
            channel.close();
        }
    }

    private synchronized void setState(WsConnectionState state) {
        this.state = state;
        if (listener != null) {
            listener.onStateChange(this, state);
        }
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        channel = e.getChannel();
        handshaker.handshake(channel);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        Object frame = e.getMessage();
        // Until the handshake completes, any message is the upgrade response. If finishHandshake
        // throws, exceptionCaught closes the channel and the connection ends as FAILED.
        if (!handshaker.isHandshakeComplete()) {
            handshaker.finishHandshake(channel, (HttpResponse) frame);
            setState(WsConnectionState.CONNECTED);
        } else if (frame instanceof TextWebSocketFrame) {
            T message = converter.convertTo((TextWebSocketFrame) frame);
            // A "ping" is answered here and never reaches the listener. This check works only when
            // the converter yields WSMessage values.
            if (message instanceof WSMessage && "ping".equals(((WSMessage) message).getMessage())) {
                send(converter.createPong(message));
            } else if (listener != null) {
                listener.onMessage(message);
            }
        } else if (frame instanceof CloseWebSocketFrame) {
            // The server's close frame is not echoed back. The socket is simply closed.
            channel.close();
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        if (state == WsConnectionState.CONNECTED) {
            setState(WsConnectionState.DISCONNECTED);
        } else if (state == WsConnectionState.CONNECTING) {
            setState(WsConnectionState.FAILED);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        log.warn("Error on " + this, e.getCause());
        // Closing here routes every error through channelClosed, which reports the final state.
        e.getChannel().close();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{uri=" + uri + ", state=" + state + "}";
    }
}

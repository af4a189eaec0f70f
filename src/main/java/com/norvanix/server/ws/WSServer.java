/*
 * Accepts WebSocket connections and routes their JSON messages to a handler object for each
 * connection. The pipeline aggregates the HTTP upgrade request, then hands events through an
 * ordered thread pool to a WSHandler made for that channel. The handler does the handshake,
 * registers a WSClient with WSClients, and turns text frames into WSMessage values. A "connection"
 * message picks an Invoker supplier by app key. Later messages are matched by name to a public
 * method of the invoker's parent object, and that method is called reflectively. Closing the
 * channel removes the client and calls the handler's "disconnect" method.
 */
package com.norvanix.server.ws;

import com.norvanix.concurrent.ThreadPools;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.client.handler.wcs4.MSEPlayer;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.remote.client.ws.WSMessage;
import com.norvanix.server.ws.client.WSClient;
import com.norvanix.server.ws.client.WSClients;
import com.norvanix.server.ws.json.JsonMapper;
import com.norvanix.sfu.handler.SFUZClientHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WebSocket server. A connection's "connection" message picks its application by app key,
 * which makes the connection's handler; each further message calls the handler's public method of
 * that name with the client and the message's payload. "connectMediaTransport" (with an authToken)
 * makes the connection the media transport of that client's {@link MSEPlayer}.
 */
public class WSServer {

    public static final String SFU_APP_KEY = "sfuApp";

    private static final Logger log = LoggerFactory.getLogger(WSServer.class);

    /**
     * Holds suppliers rather than handlers, so each connection gets its own Invoker from
     * application.get().
     */
    private static final Map<String, Supplier<Invoker>> applications = new ConcurrentHashMap<>();

    static {
        applications.put(SFU_APP_KEY, SFUZClientHandler::new);
        applications.put(WCS4Handler.APP_KEY, WCS4Handler::new);
    }

    public static void start() {
        ServerBootstrap bootstrap = new ServerBootstrap(
                Server.createServerSocketFactory(ThreadPools.create("WS-BOSS"), ThreadPools.create("WS")));
        // One pool is shared by all channels: 16 threads, with 0 for both memory limits. Because
        // the executor is ordered, one channel's events run one at a time in arrival order, which
        // the unsynchronized fields of WSHandler rely on.
        ExecutionHandler executionHandler = new ExecutionHandler(new OrderedMemoryAwareThreadPoolExecutor(16, 0, 0));
        // WSHandler is created for each channel because it holds that connection's state.
        // HttpChunkAggregator caps an aggregated request at 65536 bytes.
        bootstrap.setPipelineFactory(() -> Channels.pipeline(new HttpRequestDecoder(), new HttpChunkAggregator(65536),
                new HttpResponseEncoder(), executionHandler, new WSHandler()));
        int port = Settings.WS_PORT.getValue();
        bootstrap.bind(new InetSocketAddress(port));
        log.info("WebSocket server started on port {}", port);
    }

    private static class WSHandler extends SimpleChannelUpstreamHandler {

        /**
         * Set by the upgrade request. A null value means the client's WebSocket version was
         * refused.
         */
        private WebSocketServerHandshaker handshaker;
        private WSClient client;
        /**
         * Stays null until a "connection" message names a known application. A later "connection"
         * message replaces it.
         */
        private Invoker handler;

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
            Object message = e.getMessage();
            if (message instanceof HttpRequest) {
                HttpRequest request = (HttpRequest) message;
                // This URL serves both as the handshake location and as the client's internal URL.
                String url = "ws://" + request.headers().get(HttpHeaders.Names.HOST) + request.getUri();
                WebSocketServerHandshakerFactory factory = new WebSocketServerHandshakerFactory(url, null, false);
                handshaker = factory.newHandshaker(request);
                // For an unsupported version the client gets the version response, and no WSClient
                // is made or registered.
                if (handshaker == null) {
                    factory.sendUnsupportedWebSocketVersionResponse(e.getChannel());
                    return;
                }
                handshaker.handshake(e.getChannel(), request);
                client = new WSClient(e.getChannel(), url);
                WSClients.getInstance().addClient(client);
            } else if (message instanceof CloseWebSocketFrame) {
                handshaker.close(e.getChannel(), (CloseWebSocketFrame) message);
            } else if (message instanceof PingWebSocketFrame) {
                // Answers a WebSocket ping frame with the same data. Binary and pong frames fall
                // through and are ignored.
                e.getChannel().write(new PongWebSocketFrame(((PingWebSocketFrame) message).getBinaryData()));
            } else if (message instanceof TextWebSocketFrame) {
                onMessage(JsonMapper.getInstance().fromJson(((TextWebSocketFrame) message).getText(), WSMessage.class));
            }
        }

        private void onMessage(WSMessage message) throws Exception {
            List<Object> data = message.getData();
            // Only the first data element is the payload, and it is null when data is missing or
            // empty. CallArguments below gets the whole list instead.
            Object payload = data == null || data.isEmpty() ? null : data.get(0);
            if ("connection".equals(message.getMessage())) {
                Connection connection = JsonMapper.getInstance().convert(payload, Connection.class);
                // A payload that converts to null, or an unknown app key, both end in a 1008
                // close.
                Supplier<Invoker> application = connection == null ? null : applications.get(connection.getAppKey());
                if (application == null) {
                    log.warn("No application for {} of {}", connection, client);
                    client.disconnect(1008, "Unknown application");
                    return;
                }
                // The app key and REST config are set before the handler is made, so its
                // "connection" method already sees them on the client.
                client.setAppKey(connection.getAppKey());
                client.setRestClientConfig(connection.getRestClientConfig());
                handler = application.get();
                // Only an explicit Boolean.FALSE refuses. For example, true, null or a void method
                // (which invoke returns as null) keeps the connection.
                if (Boolean.FALSE.equals(invoke("connection", connection))) {
                    client.disconnect(1000, "Connection refused");
                }
            } else if (MSEPlayer.CONNECT.equals(message.getMessage())) {
                // The media transport message is handled even before "connection". Its payload is
                // cast to a Map.
                MSEPlayer.connect(client, (Map<?, ?>) payload);
            } else if (handler == null) {
                // Messages before a successful "connection" are logged and dropped.
                log.warn("{} sent {} before connection", client, message.getMessage());
            } else {
                Method method = findMethod(message.getMessage());
                if (method == null) {
                    log.warn("{} has no method {}", handler.getParent().getClass().getSimpleName(), message.getMessage());
                    return;
                }
                // The second parameter type picks the argument. CallArguments wraps every data
                // element, and any other type gets the first element converted by JsonMapper. For
                // example, data [{"a":1}, 2] with a method (IClient, Map) passes only {"a":1}.
                Class<?> type = method.getParameterTypes()[1];
                invoke(method, type == CallArguments.class ? new CallArguments(data) : JsonMapper.getInstance().convert(payload, type));
            }
        }

        /**
         * Searches the public methods of the parent's class, inherited ones included. It needs the
         * exact name, exactly two parameters, and a first parameter that an IClient fits, such as
         * IClient or Object. getMethods has no fixed order, so between matching overloads the
         * first one found wins.
         */
        private Method findMethod(String name) {
            for (Method method : handler.getParent().getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 2
                        && method.getParameterTypes()[0].isAssignableFrom(IClient.class)) {
                    return method;
                }
            }
            return null;
        }

        private Object invoke(String name, Object argument) throws Exception {
            return invoke(findMethod(name), argument);
        }

        private Object invoke(Method method, Object argument) throws Exception {
            try {
                // The call targets handler.getParent(), not the Invoker itself, with this
                // connection's client as the first argument.
                return method.invoke(handler.getParent(), client, argument);
            } catch (InvocationTargetException e) {
                // Unwraps the handler's own exception so callers and exceptionCaught see it
                // directly. A cause that is an Error stays wrapped.
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }

        @Override
        public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
            // No client exists when the handshake never succeeded.
            if (client != null) {
                WSClients.getInstance().removeClient(e.getChannel());
            }
            if (handler != null) {
                // Tells the handler the connection ended. This runs only when a "connection"
                // message created one.
                invoke("disconnect", "Connection closed");
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            // Writes racing a close raise this, so it is dropped quietly. Other errors are logged
            // and the channel is left as it is.
            if (e.getCause() instanceof ClosedChannelException) {
                return;
            }
            log.error("Error on " + client, e.getCause());
        }
    }
}

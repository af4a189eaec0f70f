/*
 * Serves the REST API over Netty 3: start binds a pipeline whose handler reduces each HTTP request
 * to a path and a body text. answer resolves those to a controller method by reflection, runs it
 * on a fresh controller, and response wraps the outcome as an HTTP answer. The controller table is
 * the only shared state, and Map.of makes it immutable. The channel is closed after each answer is
 * written, so a connection carries a single call.
 */
package com.norvanix.rest.server;

import com.norvanix.concurrent.ThreadPools;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.rest_v2.RestCallController;
import com.norvanix.rest.server.rest_v2.RestConnectionController;
import com.norvanix.rest.server.rest_v2.RestPullRtmpStreamController;
import com.norvanix.rest.server.rest_v2.RestPullStreamController;
import com.norvanix.rest.server.rest_v2.RestRtspController;
import com.norvanix.rest.server.rest_v2.RestStreamController;
import com.norvanix.rest.server.rest_v2.RestTranscoderController;
import com.norvanix.rest.server.rest_v2.RestTranscoderController2;
import com.norvanix.rest.server.rest_v2.RestVODController;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.ws.json.JsonMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpServerCodec;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The REST API on rest_port: POST /rest-api/{controller}/{method} with a JSON object body calls
 * the controller's method with that map (or with nothing when it takes nothing) and answers its
 * result as JSON; NotFoundException gives 404, ConflictException 409, any other failure 500, each
 * with its message as text.
 */
public class RestServer {

    private static final Logger log = LoggerFactory.getLogger(RestServer.class);

    /**
     * The controllers by their name in the path.
     */
    private static final Map<String, Class<?>> CONTROLLERS = Map.of(
            "connection", RestConnectionController.class,
            "stream", RestStreamController.class,
            "pull", RestPullStreamController.class,
            "call", RestCallController.class,
            "rtsp", RestRtspController.class,
            "rtmp-pull", RestPullRtmpStreamController.class,
            "transcoder", RestTranscoderController.class,
            "transcoder2", RestTranscoderController2.class,
            "vod", RestVODController.class);

    /**
     * Each call builds a new bootstrap with its own boss and worker pools and binds the rest_port
     * setting. Controller methods run on the worker threads, so a slow method holds one of them
     * for as long as it runs.
     */
    public static void start() {
        ServerBootstrap bootstrap = new ServerBootstrap(
                Server.createServerSocketFactory(ThreadPools.create("REST-BOSS"), ThreadPools.create("REST")));
        // HttpChunkAggregator merges a chunked body into one HttpRequest of at most 1 << 20 =
        // 1048576 bytes. That is what lets RestHandler cast every message to HttpRequest and read
        // the whole body at once.
        bootstrap.setPipelineFactory(() -> Channels.pipeline(new HttpServerCodec(), new HttpChunkAggregator(1 << 20),
                new RestHandler()));
        int port = Settings.REST_PORT.getValue();
        bootstrap.bind(new InetSocketAddress(port));
        log.info("REST API started on port {}", port);
    }

    /**
     * The answer to a call: the method's result as JSON, or the failure's status and message.
     */
    private static HttpResponse answer(String path, String body) {
        // "/rest-api/stream/find" splits into "", "rest-api", "stream", "find", so a valid path
        // has exactly 4 parts and the method name is the last one. "/rest-api/stream" or
        // "/rest-api/stream/find/x" gives no controller and ends in 404.
        String[] parts = path.split("/");
        Class<?> controller = parts.length == 4 && parts[1].equals("rest-api") ? CONTROLLERS.get(parts[2]) : null;
        // With no controller the loop runs over nothing and falls through to 404. getMethods lists
        // public methods, inherited ones included; the first whose name matches handles the call,
        // and the JVM fixes no order among overloads.
        for (Method method : controller == null ? new Method[0] : controller.getMethods()) {
            // Excluding Object's methods keeps paths such as /rest-api/stream/toString or
            // /rest-api/stream/wait from reaching them.
            if (method.getName().equals(parts[3]) && method.getDeclaringClass() != Object.class) {
                try {
                    // A blank body stands for an empty map, so a call with no parameters can send
                    // nothing. A body that isn't a JSON object fails here and ends as a 500 in the
                    // second catch.
                    Map<?, ?> params = body.isBlank() ? new HashMap<>() : JsonMapper.getInstance().fromJson(body, Map.class);
                    // A new controller is built for each call through its public no-argument
                    // constructor, so instance fields don't carry over between calls.
                    Object instance = controller.getConstructor().newInstance();
                    // A method with parameters gets the map as its only argument; a method with
                    // more than one parameter fails in invoke with IllegalArgumentException, which
                    // the second catch answers.
                    Object result = method.getParameterCount() == 0 ? method.invoke(instance) : method.invoke(instance, params);
                    // A void method or a null result gives 200 with an empty body.
                    return response(HttpResponseStatus.OK, result == null ? "" : JsonMapper.getInstance().toJson(result));
                } catch (InvocationTargetException e) {
                    // InvocationTargetException means the controller method itself threw, and its
                    // cause picks the status: NotFoundException gives 404, ConflictException 409,
                    // and InternalErrorException or anything else 500. These failures aren't
                    // logged, and String.valueOf turns a null message into the text "null".
                    Throwable cause = e.getCause();
                    return response(cause instanceof NotFoundException ? HttpResponseStatus.NOT_FOUND
                            : cause instanceof ConflictException ? HttpResponseStatus.CONFLICT
                            : HttpResponseStatus.INTERNAL_SERVER_ERROR, String.valueOf(cause.getMessage()));
                } catch (Exception e) {
                    // Reached for failures around the call rather than inside it: JSON parsing,
                    // constructing the controller, or invoke rejecting the arguments.
                    log.warn("REST call " + path + " failed", e);
                    return response(HttpResponseStatus.INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
                }
            }
        }
        return response(HttpResponseStatus.NOT_FOUND, "NOT FOUND");
    }

    private static HttpResponse response(HttpResponseStatus status, String text) {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
        response.setContent(ChannelBuffers.copiedBuffer(text, StandardCharsets.UTF_8));
        // The content type follows the status alone: only 200 is marked JSON, and every error is
        // plain text.
        response.headers().set(HttpHeaders.Names.CONTENT_TYPE, status == HttpResponseStatus.OK ? "application/json" : "text/plain");
        // Content-Length counts UTF-8 bytes, not characters: "é" is 1 character but 2 bytes.
        response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, response.getContent().readableBytes());
        return response;
    }

    private static class RestHandler extends SimpleChannelUpstreamHandler {

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
            HttpRequest request = (HttpRequest) e.getMessage();
            // Everything from the first "?" is dropped, so "/rest-api/stream/find?x=1" routes as
            // "/rest-api/stream/find" and query parameters never reach the controller. The HTTP
            // method isn't checked.
            String path = request.getUri().replaceFirst("\\?.*", "");
            // The CLOSE listener ends the connection once the answer is written, so a client opens
            // a new connection for each call.
            e.getChannel().write(answer(path, request.getContent().toString(StandardCharsets.UTF_8))).addListener(ChannelFutureListener.CLOSE);
        }
    }
}

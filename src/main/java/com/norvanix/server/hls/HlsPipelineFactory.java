/*
 * Builds one netty 3 pipeline per connection. Incoming netty 3 buffers are copied into netty 4
 * buffers and pushed inbound. Whatever the embedded pipeline writes outbound is caught by its
 * first handler and written to the netty 3 connection. The SSLContext is built once and gives each
 * connection a new engine.
 */
package com.norvanix.server.hls;

import com.norvanix.server.hls2.Http1HlsHandler;
import com.norvanix.server.ws.ssl.KeyManagerProvider;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * The pipeline of the netty 3 HLS server: TLS when ssl, then a bridge that runs the HTTP/1.1
 * handler of the LL-HLS server on an embedded netty 4 channel, fed with the connection's bytes,
 * and writes its answers back to the connection.
 */
public class HlsPipelineFactory implements ChannelPipelineFactory {

    /**
     * The largest aggregated request, 1024 * 100 = 102400 bytes. HttpObjectAggregator rejects
     * anything larger.
     */
    private static final int MAX_CONTENT_LENGTH = 1024 * 100;

    private final SSLContext sslContext;

    public HlsPipelineFactory(boolean ssl) {
        try {
            sslContext = ssl ? SSLContext.getInstance("TLS") : null;
            if (ssl) {
                // Only the server's key managers are supplied. The null trust managers and random
                // source leave the JDK defaults in place.
                sslContext.init(KeyManagerProvider.getInstance().getKeyManagerFactory().getKeyManagers(), null, null);
            }
        } catch (Exception e) {
            throw new IllegalStateException("No TLS for HLS", e);
        }
    }

    @Override
    public ChannelPipeline getPipeline() {
        ChannelPipeline pipeline = Channels.pipeline();
        if (sslContext != null) {
            SSLEngine engine = sslContext.createSSLEngine();
            // A new engine is made for each connection because an SSLEngine holds the state of one
            // session. It runs in server mode so that it answers the client's handshake.
            engine.setUseClientMode(false);
            pipeline.addLast("ssl", new SslHandler(engine));
        }
        pipeline.addLast("http", new Bridge());
        return pipeline;
    }

    private static class Bridge extends SimpleChannelUpstreamHandler {

        private EmbeddedChannel http;

        @Override
        public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
            Channel channel = e.getChannel();
            // This adapter sits first in the embedded pipeline, so each write and close issued by
            // the HTTP handlers ends here and is redirected to the real connection.
            http = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
                @Override
                public void write(io.netty.channel.ChannelHandlerContext c, Object msg, ChannelPromise promise) {
                    ByteBuf buf = (ByteBuf) msg;
                    channel.write(ChannelBuffers.wrappedBuffer(ByteBufUtil.getBytes(buf)));
                    // The bytes were copied out, so the netty 4 buffer can be released at once.
                    // The promise succeeds without waiting for the netty 3 write to finish.
                    buf.release();
                    promise.setSuccess();
                }

                @Override
                public void close(io.netty.channel.ChannelHandlerContext c, ChannelPromise promise) {
                    // Closing on the completion of an empty write lets the writes queued before it
                    // go out before the connection closes.
                    channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
                    promise.setSuccess();
                }
            }, new HttpServerCodec(), new HttpObjectAggregator(MAX_CONTENT_LENGTH), new Http1HlsHandler());
        }

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
            // writeInbound runs the embedded handlers on the calling thread, so an answer can
            // already be written back before this call returns.
            http.writeInbound(Unpooled.copiedBuffer(((ChannelBuffer) e.getMessage()).toByteBuffer()));
        }

        @Override
        public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
            // Releases any messages still queued in the embedded channel and finishes it, so its
            // buffers do not outlive the connection.
            http.finishAndReleaseAll();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            // Closing the connection fires channelClosed, which in turn tears down the embedded
            // channel.
            e.getChannel().close();
        }
    }
}

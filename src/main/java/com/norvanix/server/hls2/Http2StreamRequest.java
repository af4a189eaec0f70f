/*
 * Binds one HTTP/2 stream id and the handler that owns its connection to the channel context, so a
 * reply can be written to that stream.
 */
package com.norvanix.server.hls2;

import io.netty.channel.ChannelHandlerContext;

public class Http2StreamRequest extends RequestHandlerBase {
	
	private int streamId;
	private Http2HlsHandler handler;

	public Http2StreamRequest(ChannelHandlerContext ctx, int id, Http2HlsHandler handler) {
		super(ctx);
		this.streamId = id;
		this.handler = handler;
	}

	public int getStreamId() {
		return streamId;
	}
	
	public Http2HlsHandler getHandler() {
		return handler;
	}

}

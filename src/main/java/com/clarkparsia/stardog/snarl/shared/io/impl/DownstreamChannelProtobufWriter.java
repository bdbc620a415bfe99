/*
 * Sends messages from inside a Netty handler down the pipeline, starting at the given handler
 * context rather than at the channel's head, so only handlers below that context see them.
 */
package com.clarkparsia.stardog.snarl.shared.io.impl;

import com.clarkparsia.stardog.snarl.shared.io.ProtobufWriter;
import com.google.protobuf.MessageLite;

import java.io.IOException;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;

/**
 * <p/>
 * Ensures that protobuf messages get processed by the downstream parts of the Netty pipeline.
 * </p>
 *
 *
 */
public final class DownstreamChannelProtobufWriter implements ProtobufWriter {
	private final ChannelHandlerContext context;
	private final MessageEvent event;

	public DownstreamChannelProtobufWriter(final ChannelHandlerContext context,
	                                       final MessageEvent event) {
		this.context = context;
		this.event = event;
	}

	@Override
	public void write(final MessageLite message) throws IOException {
		// Reuses the future and remote address of the event being handled, so each write made
		// through this writer is tied to that one event's future; the call returns without
		// waiting.
		Channels.write(context, event.getFuture(), message, event.getRemoteAddress());
	}
}

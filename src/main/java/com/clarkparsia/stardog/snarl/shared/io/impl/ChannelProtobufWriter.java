/*
 * Writes each protobuf message to a Netty channel and blocks until that write finishes. A failed
 * write becomes an IOException, so callers get the same blocking, exception-based behaviour as the
 * stream-based writers.
 */
package com.clarkparsia.stardog.snarl.shared.io.impl;

import com.clarkparsia.stardog.snarl.shared.io.ProtobufWriter;
import com.google.common.base.Throwables;
import com.google.protobuf.MessageLite;

import java.io.IOException;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;

/**
 * <p>A {@link ProtobufWriter} that allows writing data to a Netty {@link Channel}.</p>
 *
 *
 */
public final class ChannelProtobufWriter implements ProtobufWriter {
	private final Channel channel;

	public ChannelProtobufWriter(final Channel channel) {
		this.channel = channel;
	}

	@Override
	public void write(final MessageLite message) throws IOException {
		ChannelFuture future = channel.write(message);
		future.awaitUninterruptibly();
		if (!future.isSuccess()) {
			// An IOException cause is rethrown as is; any other cause is wrapped, so this method
			// only ever throws IOException.
			Throwables.propagateIfInstanceOf(future.getCause(), IOException.class);
			throw new IOException(future.getCause());
		}
	}
}

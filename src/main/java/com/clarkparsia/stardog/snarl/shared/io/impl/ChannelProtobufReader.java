package com.clarkparsia.stardog.snarl.shared.io.impl;

import com.clarkparsia.stardog.snarl.shared.io.ProtobufReader;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * <p>A {@link ProtobufReader} that is populated with messages offered to it and blocks until one is available.</p>
 *
 *
 */
public final class ChannelProtobufReader implements ProtobufReader {
	private final LinkedBlockingQueue<MessageLite> messages;

	public ChannelProtobufReader() {
		messages = new LinkedBlockingQueue<MessageLite>();
	}

	public void offer(final MessageLite message) {
		// The queue is unbounded, so offer never blocks or drops; a null message throws
		// NullPointerException.
		messages.offer(message);
	}

	@Override
	public MessageLite read() throws InvalidProtocolBufferException, IOException {
		// Blocks until a message is offered. An interrupt does not abort the wait and is
		// re-asserted on the thread afterwards.
		return Uninterruptibles.takeUninterruptibly(messages);
	}
}

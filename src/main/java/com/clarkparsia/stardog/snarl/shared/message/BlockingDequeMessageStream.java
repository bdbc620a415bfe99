/*
 * Backs the callback stream with an unbounded blocking deque: callbacks append at the tail and
 * take waits at the head, so messages come out in the order they were offered.
 */
package com.clarkparsia.stardog.snarl.shared.message;

import com.clarkparsia.stardog.snarl.shared.PayloadDecoder;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.Inject;
import com.google.protobuf.MessageLite;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * <p>Implementation of a MessageStream which is backed by a {@link java.util.Deque}.</p>
 */
public final class BlockingDequeMessageStream extends AbstractCallbackMessageStream {
	private final LinkedBlockingDeque<MessageLite> deque = new LinkedBlockingDeque<MessageLite>();

	@Inject
	public BlockingDequeMessageStream(PayloadDecoder thePayloadDecoder) {
		super(thePayloadDecoder);
	}

	@Override
	public void close() {
		super.close();
		// Clearing drops any messages not yet taken.
		deque.clear();
	}

	@Override
	public void offer(MessageLite theObject) {
		deque.offerLast(theObject);
	}

	@Override
	protected MessageLite _take()
		throws Exception {
		// Waits until a message or EOS is offered, ignoring interrupts while waiting, so a stream
		// that never receives EOS blocks the consumer indefinitely.
		return Uninterruptibles.takeUninterruptibly(deque);
	}
}

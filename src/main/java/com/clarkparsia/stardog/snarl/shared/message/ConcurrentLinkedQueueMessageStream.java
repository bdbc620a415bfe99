/*
 * Backs the callback stream with a non-blocking concurrent queue, so offering never waits and the
 * consumer polls for new entries instead of blocking.
 */
package com.clarkparsia.stardog.snarl.shared.message;

import com.clarkparsia.stardog.snarl.shared.PayloadDecoder;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.Inject;
import com.google.protobuf.MessageLite;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public final class ConcurrentLinkedQueueMessageStream extends AbstractCallbackMessageStream {
	private final ConcurrentLinkedQueue<MessageLite> queue = new ConcurrentLinkedQueue<MessageLite>();

	@Inject
	public ConcurrentLinkedQueueMessageStream(PayloadDecoder thePayloadDecoder) {
		super(thePayloadDecoder);
	}

	@Override
	public void offer(MessageLite theObject) {
		queue.offer(theObject);
	}

	@Override
	public void close() {
		super.close();

		queue.clear();
	}

	@Override
	protected MessageLite _take()
		throws Exception {

		MessageLite m = null;
		while (m == null) {
			// Busy-waits with a tiny pause between polls; the loop ends only when a message or EOS
			// arrives, because this queue never holds null and poll returns null only when it is
			// empty.
			Uninterruptibles.sleepUninterruptibly(5L, TimeUnit.NANOSECONDS);
			m = queue.poll();
		}

		return m;
	}
}

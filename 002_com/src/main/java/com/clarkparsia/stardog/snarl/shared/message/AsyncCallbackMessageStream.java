package com.clarkparsia.stardog.snarl.shared.message;

import com.clarkparsia.common.util.concurrent.Executors2;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.clarkparsia.stardog.snarl.shared.PayloadDecoder;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.MessageLite;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <p>Implementation of a callback message stream which dispatches the result of the call back along a separate executor thread.</p>
 */
public abstract class AsyncCallbackMessageStream extends AbstractCallbackMessageStream {

	/**
	 * Up to 1024 daemon threads, idle ones ending after 5 seconds; when the pool is full the
	 * submitting callback thread runs the task itself.
	 */
	private final ExecutorService executor = Executors2.cachedThreadPoolBuilder()
		.maxPoolSize(1024)
		.callerRuns()
		.keepAlive(5L, TimeUnit.SECONDS)
		.threadFactory(new ThreadFactoryBuilder()
			.setDaemon(true)
			.setNameFormat("Stardog.Callback.AsyncMessageStream-%d")
			.build())
		.build();

	public AsyncCallbackMessageStream(final PayloadDecoder thePayloadDecoder) {
		super(thePayloadDecoder);
	}

	@Override
	protected final void processPacket(final SNARL.BigPacket theResult) {
		// Decoding and offering run on a pool thread, so the callback returns without waiting for
		// the decode.
		executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					MessageLite aPacket = mPayloadDecoder.decode(theResult);

					offer(aPacket);

					// EOS is offered by the same task that offered the last payload.
					if (theResult.getEndOfSequence()) {
						offer(EOS);
					}
				}
				catch (StardogException e) {
					mException = PacketUtils.toException(theResult);
					offer(EOS);
				}
			}
		});
	}

	@Override
	public void close() {
		super.close();

		// New packets are no longer accepted; decodes already submitted still run.
		executor.shutdown();
	}
}

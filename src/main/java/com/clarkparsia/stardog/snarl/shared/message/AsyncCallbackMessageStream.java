package com.clarkparsia.stardog.snarl.shared.message;

import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.PayloadDecoder;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>Implementation of a callback message stream which dispatches the result of the call back along a separate executor thread.</p>
 */
public abstract class AsyncCallbackMessageStream extends AbstractCallbackMessageStream {

	/**
	 * A single daemon thread, so packets are decoded and offered in the order they arrive.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
			.setDaemon(true)
			.setNameFormat("Stardog.Callback.AsyncMessageStream-%d")
			.build());

	public AsyncCallbackMessageStream(final PayloadDecoder thePayloadDecoder) {
		super(thePayloadDecoder);
	}

	@Override
	protected final void processPacket(final SNARL.BigPacket theResult) {
		// Decoding and offering run on the stream's single executor thread, so the callback
		// returns without waiting for the decode.
		executor.submit(new Runnable() {
			@Override
			public void run() {
				AsyncCallbackMessageStream.super.processPacket(theResult);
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

package com.clarkparsia.stardog.snarl.client;

import com.clarkparsia.stardog.snarl.shared.Callback;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;
import com.google.common.util.concurrent.SettableFuture;

import java.util.UUID;

/**
 * Completes a future with the response to a request, or fails it with the error raised for the request.
 */
final class FutureResultCallback implements Callback<LocalPacket, UUID> {
	private final SettableFuture<LocalPacket> mFuture;

	FutureResultCallback(final SettableFuture<LocalPacket> theFuture) {
		mFuture = theFuture;
	}

	@Override
	public void handleResult(final LocalPacket theResult) {
		mFuture.set(theResult);
	}

	@Override
	public void handleThrowable(final UUID theId, final Throwable theError) {
		mFuture.setException(theError);
	}
}

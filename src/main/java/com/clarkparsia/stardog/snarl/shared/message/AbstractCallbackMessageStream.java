/*
 * Turns packet callbacks into a pull stream of decoded messages. handleResult and handleThrowable
 * run on the callback side: good packets are decoded by the PayloadDecoder and handed to the
 * subclass's offer, while errors are saved in mException and followed by the EOS marker. take runs
 * on the consumer side, pulling through the subclass's _take until EOS, then returning null once
 * or throwing the saved error.
 */
package com.clarkparsia.stardog.snarl.shared.message;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.BigPacketCallback;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.clarkparsia.stardog.snarl.shared.PayloadDecoder;
import com.google.common.base.Throwables;
import com.google.protobuf.MessageLite;

import java.util.NoSuchElementException;

/**
 * <p>A MessageStream which can be filled by a {@link BigPacketCallback}.</p>
 */
public abstract class AbstractCallbackMessageStream extends AbstractMessageStream implements BigPacketCallback {

	protected final PayloadDecoder mPayloadDecoder;

	public AbstractCallbackMessageStream(final PayloadDecoder thePayloadDecoder) {
		mPayloadDecoder = thePayloadDecoder;
	}

	@Override
	public final MessageLite take()
		throws Exception {

		if (mFinished) {
			throw new NoSuchElementException();
		}

		// An error recorded before this call is thrown right away, even if decoded messages are
		// still queued.
		if (mException != null) {
			// An Exception is rethrown as is; any other Throwable, such as an Error, is wrapped in
			// a new Exception below.
			Throwables.propagateIfInstanceOf(mException, Exception.class);
			throw new Exception(mException);
		}

		MessageLite aPacket = _take();

		// EOS is matched by identity, so only the shared marker ends the stream, not a packet that
		// merely equals it.
		if (aPacket == EOS) {
			mFinished = true;

			if (mException != null) {
				Throwables.propagateIfInstanceOf(mException, Exception.class);
				throw new Exception(mException);
			}
			else {
				return null;
			}
		}

		return aPacket;
	}

	@Override
	public final void handleResult(SNARL.BigPacket theResult) {
		if (mFinished) {
			return;
		}

		if (theResult.hasError()) {
			mException = PacketUtils.toException(theResult);
			offer(EOS);
		}
		else {
			processPacket(theResult);
		}
	}

	@Override
	public final void handleThrowable(final CoreProtocol.UID theUID, final Throwable theThrowable) {
		// Records the error and offers EOS, so a take blocked on the queue wakes and throws it.
		setException(theThrowable);
		offer(EOS);
	}

	protected void processPacket(SNARL.BigPacket theResult) {
		try {
			offer(mPayloadDecoder.decode(theResult));

			// The decoded message is offered before EOS, so the consumer receives the last payload
			// before take returns null.
			if (theResult.getEndOfSequence()) {
				offer(EOS);
			}
		}
		catch (StardogException e) {
			// The reported exception is the caught decode failure.
			mException = e;
			offer(EOS);
		}
	}
}

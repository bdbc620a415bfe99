/*
 * Holds the state shared by every stream: the finished flag, the recorded error and the EOS marker
 * that subclasses queue to end a stream.
 */
package com.clarkparsia.stardog.snarl.shared.message;

import com.clarkparsia.stardog.snarl.server.SNARL;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;

/**
 * <p>Skeletal implementation of a MessageStream</p>
 */
public abstract class AbstractMessageStream implements MessageStream {

	/**
	 * One shared default packet serves as the end marker that take compares against by reference.
	 */
	public static final Message EOS = SNARL.BigPacket.getDefaultInstance();

	protected boolean mFinished = false;
	protected Throwable mException = null;

	public void setException(final Throwable theException) {
		mException = theException;
	}

	@Override
	public final boolean isFinished() {
		return mFinished;
	}

	@Override
	public void close() {
	}

	protected abstract MessageLite _take() throws Exception;
}

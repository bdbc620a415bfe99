package com.clarkparsia.stardog.snarl.shared.message;

import com.google.protobuf.MessageLite;

/**
 * <p>A stream of data or messages.</p>
 */
public interface MessageStream {

	/**
	 * In the callback streams, null marks a clean end and an error is thrown.
	 */
	public MessageLite take()
		throws Exception;

	public boolean isFinished();

	public void offer(MessageLite theObject);

	public void close();
}

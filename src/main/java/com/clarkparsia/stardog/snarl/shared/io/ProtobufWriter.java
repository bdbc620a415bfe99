package com.clarkparsia.stardog.snarl.shared.io;

import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * <p>Interface for different implementations of delimited protobuf message outputs.</p>
 *
 *
 */
public interface ProtobufWriter {
	/**
	 * Writes one message; framing and blocking depend on the implementation.
	 */
	public void write(MessageLite message) throws IOException;
}

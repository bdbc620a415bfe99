package com.clarkparsia.stardog.snarl.shared.io;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * <p>Interface for different implementations of delimited protobuf message input sources.</p>
 *
 *
 */
public interface ProtobufReader<T extends MessageLite> {

	/**
	 * Reads the next message; the stream-backed implementations return null at end of input.
	 */
	public T read() throws InvalidProtocolBufferException, IOException;
}

/*
 * Writes each message as a four-byte big-endian length from Ints.toByteArray, followed by the
 * serialized bytes. This is the framing InputStreamSizeDelimitedProtobufReader expects.
 */
package com.clarkparsia.stardog.snarl.shared.io.impl;

import com.clarkparsia.stardog.snarl.shared.io.ProtobufWriter;
import com.google.common.primitives.Ints;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>A {@link com.clarkparsia.stardog.snarl.shared.io.ProtobufWriter} that lets you write to a {@link java.io.OutputStream}.</p>
 *
 *
 */
public final class OutputStreamProtobufWriter implements ProtobufWriter {
	private final OutputStream output;

	public OutputStreamProtobufWriter(final OutputStream output) {
		this.output = output;
	}

	@Override
	public void write(final MessageLite message) throws IOException {
		byte[] buffer = message.toByteArray();
		// The prefix is always exactly four bytes, unlike the varint prefix of writeDelimitedTo.
		// Nothing here flushes or closes the stream.
		output.write(Ints.toByteArray(buffer.length));
		output.write(buffer);
	}
}

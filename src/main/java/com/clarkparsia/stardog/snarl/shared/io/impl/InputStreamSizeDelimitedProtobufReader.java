/*
 * Reads messages framed as a size prefix followed by that many serialized bytes, as written by
 * OutputStreamProtobufWriter, and parses each into the prototype's type. A negative size is
 * rejected, and an EOFException while reading the size or the body ends the stream with null.
 */
package com.clarkparsia.stardog.snarl.shared.io.impl;

import com.clarkparsia.common.io.ByteStreams2;
import com.clarkparsia.stardog.snarl.shared.io.ProtobufReader;
import com.google.common.io.ByteStreams;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>A {@link com.clarkparsia.stardog.snarl.shared.io.ProtobufReader} wrapping a {@link java.io.InputStream} that contains
 * messages written by {@link com.clarkparsia.stardog.snarl.shared.io.impl.OutputStreamProtobufWriter}.</p>
 *
 *
 */
public final class InputStreamSizeDelimitedProtobufReader<T extends MessageLite> implements ProtobufReader<T> {
	private final InputStream input;
	private final ExtensionRegistry registry;
	private final T prototype;

	public InputStreamSizeDelimitedProtobufReader(final InputStream input, final T prototype) {
		this(input, prototype, null);
	}

	public InputStreamSizeDelimitedProtobufReader(final InputStream input,
	                                              final T prototype,
	                                              final ExtensionRegistry registry) {
		this.input = input;
		this.prototype = prototype;
		this.registry = registry;
	}

	@Override
	public T read() throws InvalidProtocolBufferException, IOException {
		try {
			int size = ByteStreams2.readInt(input);
			if (size < 0) {
				// Rejecting here keeps a negative length from failing later when readMessageBytes
				// allocates its array.
				throw new InvalidProtocolBufferException("Message has a negative size: " + size);
			}
			byte[] buffer = readMessageBytes(size);

			if (registry == null) {
				return (T) prototype.newBuilderForType().mergeFrom(buffer).build();
			} else {
				return (T) prototype.newBuilderForType().mergeFrom(buffer, registry).build();
			}
		}
		catch (EOFException e) {
			return null;
		}
	}

	/**
	 * Read {@code size} bytes from the input, growing the buffer only as data actually arrives.
	 */
	private byte[] readMessageBytes(final int size) throws IOException {
		// Sizes up to 8192, including 0, use one exact-length array filled by readFully. For size
		// 20000 the chunk is 8192 bytes and the loop copies 8192, 8192, then 3616 bytes, or
		// smaller pieces on short reads. A bogus huge size therefore never allocates its whole
		// length up front.
		byte[] chunk = new byte[Math.min(size, 8192)];
		if (chunk.length == size) {
			ByteStreams.readFully(input, chunk);
			return chunk;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0) {
			int n = input.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				// An early end of stream becomes an EOFException, which read turns into null.
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}

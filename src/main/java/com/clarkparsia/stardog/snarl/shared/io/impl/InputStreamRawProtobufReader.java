/*
 * Reads varint-length-prefixed protobuf messages from an input stream. Each message is built from
 * a prototype's builder, with an optional extension registry, and the reader returns null at end
 * of stream.
 */
package com.clarkparsia.stardog.snarl.shared.io.impl;

import com.clarkparsia.stardog.snarl.shared.io.ProtobufReader;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>A {@link com.clarkparsia.stardog.snarl.shared.io.ProtobufReader} wrapping a {@link InputStream} that contains
 * messages written by {@link MessageLite#writeDelimitedTo(java.io.OutputStream)}.</p>
 *
 *
 */
public final class InputStreamRawProtobufReader<T extends MessageLite> implements ProtobufReader<T> {
	private final InputStream input;
	private final ExtensionRegistry registry;
	private final T prototype;

	public InputStreamRawProtobufReader(final InputStream input, final T prototype) {
		this(input, prototype, null);
	}

	public InputStreamRawProtobufReader(final InputStream input,
	                                    final T prototype,
	                                    final ExtensionRegistry registry) {
		this.input = input;
		this.prototype = prototype;
		this.registry = registry;
	}

	@Override
	public T read() throws InvalidProtocolBufferException, IOException {
		try {
			MessageLite.Builder builder = prototype.newBuilderForType();

			if (registry == null) {
				// mergeDelimitedFrom returns false when the stream ends before a length prefix,
				// which maps to null. The cast is unchecked and holds only if the prototype's
				// builder builds type T.
				return builder.mergeDelimitedFrom(input) ? (T) builder.build() : null;
			} else {
				return builder.mergeDelimitedFrom(input, registry) ? (T) builder.build() : null;
			}
		}
		catch (EOFException e) {
			// An EOFException from the stream is treated the same as a clean end, so it also
			// yields null.
			return null;
		}
	}
}

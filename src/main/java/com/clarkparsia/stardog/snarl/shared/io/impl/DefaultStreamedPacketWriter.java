package com.clarkparsia.stardog.snarl.shared.io.impl;

import com.clarkparsia.stardog.snarl.shared.BigPacketFactory;
import com.clarkparsia.stardog.snarl.shared.io.ProtobufWriter;
import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * <p/>
 * Default implementation of {@link com.clarkparsia.stardog.snarl.shared.io.impl.StreamedPacketWriter} that just passes the
 * streamed Big packets directly to the output.
 * </p>
 *
 *
 */
public final class DefaultStreamedPacketWriter extends StreamedPacketWriter {

	/**
	 * Create a new packet writer sending packets to {@code writer}.
	 *
	 * @param writer the protobuf output to the peer
	 * @param toWrap the prototype for the message
	 * @param tag the field number for the message
	 */
	public DefaultStreamedPacketWriter(final ProtobufWriter writer, final MessageLite toWrap,
	                                   final int tag, final BigPacketFactory packetFactory) {
		super(writer, toWrap, tag, packetFactory);
	}

	public void flush() throws IOException {
		// Sends whatever is buffered, even nothing, as the packet marked last. Call it once after
		// the final write.
		finish();
	}

	@Override
	public void write(final MessageLite message) throws IOException {
		// Overridden so the protected write is reachable from outside the class hierarchy.
		super.write(message);
	}
}

/*
 * Writes a boolean query answer as a single protobuf ask-result packet to the given
 * ProtobufWriter, tagging the packet with the identifier held in aID. That identifier comes from
 * Converters.ToJava.uid() unless the two-argument constructor or setId replaces it. A replacement
 * only affects packets written after setId runs.
 */
package com.clarkparsia.stardog.snarl.shared.io.resultio;

import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.clarkparsia.stardog.snarl.shared.io.ProtobufWriter;

import java.io.IOException;

import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.BooleanQueryResultWriter;

public final class ProtobufBooleanQueryResultWriter implements BooleanQueryResultWriter {

	private final ProtobufWriter aWriter;

	/**
	 * Default identifier, replaced by the second constructor or by setId.
	 */
	private CoreProtocol.UID aID = Converters.ToJava.uid();

	public ProtobufBooleanQueryResultWriter(final ProtobufWriter theWriter) {
		aWriter = theWriter;
	}

	public ProtobufBooleanQueryResultWriter(final ProtobufWriter theWriter, final CoreProtocol.UID theID) {
		this(theWriter);

		aID = theID;
	}

	public CoreProtocol.UID getId() {
		return aID;
	}

	public void setId(final CoreProtocol.UID theId) {
		aID = theId;
	}

	@Override
	public BooleanQueryResultFormat getBooleanQueryResultFormat() {
		return ProtobufBooleanQueryResultFormat.INSTANCE;
	}

	@Override
	public void write(final boolean theAnswer) throws IOException {
		// Each call builds and writes one packet, so calling write twice emits two ask-result
		// packets with the same identifier.
		final SNARL.BigPacket p = PacketUtils.packet(aID, PacketType.ASK_RESULT, null, SNARL.AskResult.newBuilder().setResult(theAnswer).build());

		aWriter.write(p);
	}
}

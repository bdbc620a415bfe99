/*
 * Converts the two reasoning request types between the local packet form and the wire BigPacket.
 * canTransform admits the types, encode casts the local payload to its wire message and wraps it
 * with the packet's id and context, and decode reverses this. Any type other than these two makes
 * encode or decode throw StardogException, so callers are expected to check canTransform first.
 */
package com.clarkparsia.stardog.snarl.server;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;
import com.clarkparsia.stardog.snarl.shared.MessageStreamGroup;
import com.clarkparsia.stardog.snarl.shared.PacketTransformer;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.clarkparsia.stardog.snarl.shared.io.ProtobufWriter;
import com.google.common.base.Objects;

/**
 * Converts the reasoning requests to and from wire BigPackets: an explanation request (27) carries
 * a {@link SNARL.Graph}, a consistency request (28) a {@link CoreProtocol.ListOfStrings}. Their
 * replies (25 and 21) are core packet types.
 */
final class ReasoningPacketTransformer implements PacketTransformer {

	@Override
	public boolean canTransform(final int theType) {
		// Only the two request types are admitted; the reply types 25 and 21 return false here.
		return theType == PacketType.EXPLAIN_INFERENCE || theType == PacketType.IS_CONSISTENT;
	}

	@Override
	public SNARL.BigPacket encode(final LocalPacket theValue, final ProtobufWriter theWriter) throws Exception {
		switch (theValue.getType()) {
			case PacketType.EXPLAIN_INFERENCE:
				// The cast requires the local payload to be a SNARL.Graph already, so a payload of
				// any other class fails with ClassCastException rather than StardogException; the
				// UUID id is turned into the wire uid form.
				return PacketUtils.packet(Converters.ToJava.uid(theValue.getId()), theValue.getType(), theValue.getContext(), (SNARL.Graph) theValue.getObject());
			case PacketType.IS_CONSISTENT:
				// The same holds here: the payload must already be a CoreProtocol.ListOfStrings.
				return PacketUtils.packet(Converters.ToJava.uid(theValue.getId()), theValue.getType(), theValue.getContext(), (CoreProtocol.ListOfStrings) theValue.getObject());
			default:
				throw new StardogException("Cannot transform, unsupported reasoning packet type: " + theValue.getType());
		}
	}

	@Override
	public LocalPacket decode(final SNARL.BigPacket thePacket, final MessageStreamGroup theSubscribers) throws Exception {
		// An empty message is sent as an empty payload, which PacketUtils.decode reads as null; it
		// is handed on as the empty message instead.
		switch (thePacket.getType()) {
			case PacketType.EXPLAIN_INFERENCE:
				// The wire uid is turned back into a UUID, mirroring the conversion in encode, so
				// the reply can be matched to its request id.
				return LocalPacket.create(Converters.ToJava.uuid(thePacket.getId()), thePacket.getType(), thePacket.getContext(),
				                          Objects.firstNonNull(PacketUtils.<SNARL.Graph>decode(thePacket, SNARL.Graph.getDefaultInstance()), SNARL.Graph.getDefaultInstance()));
			case PacketType.IS_CONSISTENT:
				return LocalPacket.create(Converters.ToJava.uuid(thePacket.getId()), thePacket.getType(), thePacket.getContext(),
				                          Objects.firstNonNull(PacketUtils.<CoreProtocol.ListOfStrings>decode(thePacket, CoreProtocol.ListOfStrings.getDefaultInstance()),
				                                               CoreProtocol.ListOfStrings.getDefaultInstance()));
			default:
				// Reached only for a type that canTransform rejects.
				throw new StardogException("Cannot transform, unsupported reasoning packet type: " + thePacket.getType());
		}
	}
}

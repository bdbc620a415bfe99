/*
 * Turns a SNARL BigPacket into a protobuf message, choosing the message type from the packet's
 * type code. Version, context, boolean, long, ask, select and dictionary payloads are read as a
 * plain encoding. Tuple and graph payloads, compressed or not, are read as one length-prefixed
 * message. Implementing PacketType lets the case labels use its constants without qualification.
 */
package com.clarkparsia.stardog.snarl.shared;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.snarl.server.SNARL.AskResult;
import com.clarkparsia.stardog.snarl.server.SNARL.BigPacket;
import com.clarkparsia.stardog.snarl.server.SNARL.CompressedGraph;
import com.clarkparsia.stardog.snarl.server.SNARL.CompressedTuples;
import com.clarkparsia.stardog.snarl.server.SNARL.ConnectionContext;
import com.clarkparsia.stardog.snarl.server.SNARL.Dictionary;
import com.clarkparsia.stardog.snarl.server.SNARL.Graph;
import com.clarkparsia.stardog.snarl.server.SNARL.SelectResult;
import com.clarkparsia.stardog.snarl.server.SNARL.Tuples;
import com.clarkparsia.stardog.snarl.server.SNARL.Version;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.BoolMessage;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.LongMessage;
import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * Base payload decoder implementation for standard SNARL message types.
 *
 */
public final class SNARLPayloadDecoder implements PacketType, PayloadDecoder {
	/**
	 * The result can be null. A plain-encoded type with an empty payload gives null, and so does a
	 * delimited payload that is already at its end.
	 */
	@Override
	public MessageLite decode(final BigPacket thePkt) throws StardogException {
		try {
			// For example, a BOOL packet with an empty payload returns null, not a BoolMessage
			// holding false.
			switch (thePkt.getType()) {
				case VERSION:
					return PacketUtils.decode(thePkt, Version.getDefaultInstance());
				case CONNECTION_CONTEXT:
					return PacketUtils.decode(thePkt, ConnectionContext.getDefaultInstance());
				case BOOL:
					return PacketUtils.decode(thePkt, BoolMessage.getDefaultInstance());
				case LONG:
					return PacketUtils.decode(thePkt, LongMessage.getDefaultInstance());
				case ASK_RESULT:
					return PacketUtils.decode(thePkt, AskResult.getDefaultInstance());
				case SELECT_RESULT:
					return PacketUtils.decode(thePkt, SelectResult.getDefaultInstance());
				case TUPLES:
					// The payload must start with a varint length. Only the first message is read,
					// and any bytes after it are ignored.
					return PacketUtils.parseDelimitedFrom(thePkt, Tuples.getDefaultInstance());
				// GRAPH_RESULT and GRAPH share the Graph message, as do the two compressed graph
				// types with CompressedGraph.
				case GRAPH_RESULT:
				case GRAPH:
					return PacketUtils.parseDelimitedFrom(thePkt, Graph.getDefaultInstance());
				case DICTIONARY:
					// Unlike the tuple and graph types around it, a dictionary is read with no
					// length prefix.
					return PacketUtils.decode(thePkt, Dictionary.getDefaultInstance());
				case COMPRESSED_GRAPH_RESULT:
				case COMPRESSED_GRAPH:
					return PacketUtils.parseDelimitedFrom(thePkt, CompressedGraph.getDefaultInstance());
				case COMPRESSED_TUPLES:
					return PacketUtils.parseDelimitedFrom(thePkt, CompressedTuples.getDefaultInstance());	
				// ERROR and every type without a case throw here.
				default:
					throw new StardogException("Unknown or unsupported packet type");
			}
		}
		catch (IOException e) {
			// Read failures are rethrown as StardogException, the only checked exception this
			// method declares.
			throw new StardogException(e);
		}
	}
}

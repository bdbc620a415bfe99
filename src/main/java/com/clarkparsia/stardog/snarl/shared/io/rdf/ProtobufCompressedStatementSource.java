/*
 * Exposes a byte string holding a compressed protobuf RDF stream as a lazily read StatementSource.
 * Each call to statements() opens a new reader over the data, so iterations do not affect one
 * another. An iteration pulls raw packets only when its pending statements run out. On a
 * dictionary packet it swaps in a new id map, and it expands the statements of each compressed
 * graph through that map. The extension registry is built once in the constructor and shared by
 * all iterations.
 */
package com.clarkparsia.stardog.snarl.shared.io.rdf;

import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.impl.AbstractStatementIteration;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.clarkparsia.stardog.snarl.shared.io.impl.InputStreamRawProtobufReader;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;

public final class ProtobufCompressedStatementSource implements StatementSource<IOException> {
	private final ByteString data;
	private final ExtensionRegistry registry;

	public ProtobufCompressedStatementSource( final ByteString data ) {
		this.data = data;

		registry = ExtensionRegistry.newInstance();
		SNARL.registerAllExtensions(registry);
	}

	@Override
	public StatementIteration<IOException> statements() throws IOException {
		return
			new AbstractStatementIteration<IOException>() {
				private InputStreamRawProtobufReader<SNARL.BigPacket> reader =
					new InputStreamRawProtobufReader<SNARL.BigPacket>(data.newInput(),
					                                                  SNARL.BigPacket.getDefaultInstance(),
					                                                  registry);
				private boolean hasMorePackets = true;
				private Iterator<SNARL.CompressedStatement> pendingStatements = Iterators.emptyIterator();
				// Current id-to-string map, replaced and not merged by each dictionary packet.
				private Map<Integer,String> idMap = Maps.newHashMap();

				@Override
				public void close() throws IOException {
				}

				@Override
				public boolean hasNext() throws IOException {
					// Refilling here lets hasNext skip past dictionary packets and empty graphs
					// before it answers.
					if (!pendingStatements.hasNext()) {
						loadPackets();
					}

					return pendingStatements.hasNext();
				}

				@Override
				public Statement next() throws IOException {
					if (!pendingStatements.hasNext()) {
						loadPackets();
					}

					// Once packets are exhausted this is an empty iterator, whose next() throws
					// NoSuchElementException.
					SNARL.CompressedStatement statement = pendingStatements.next();

					return com.clarkparsia.stardog.snarl.shared.Converters.ToSesame.toStatement(statement, idMap);
				}

				private void loadPackets() throws InvalidProtocolBufferException, IOException {
					// Loops because a dictionary packet or an empty graph yields no statements.
					// For example, a DICTIONARY packet followed by a GRAPH packet with 3
					// statements takes two reads before returning with 3 statements pending.
					while (hasMorePackets && !pendingStatements.hasNext()) {
						SNARL.BigPacket packet = reader.read();
						if (packet.getType() == PacketType.COMPRESSED_GRAPH) {
							SNARL.CompressedGraph graph = PacketUtils.parseDelimitedFrom(packet,
																		  SNARL.CompressedGraph.getDefaultInstance());
							pendingStatements = graph.getStatementsList().iterator();
						}
						else if (packet.getType() == PacketType.DICTIONARY) {
							SNARL.Dictionary newDictionary =
								PacketUtils.decode(packet, SNARL.Dictionary.getDefaultInstance());
							idMap = Converters.ToJava.toIntStringMap(newDictionary.getMappingsList());
							// Emptied so the loop goes on to read the next packet.
							pendingStatements = Iterators.emptyIterator();
						}

						else {
							// Any other packet type aborts the iteration.
							throw new IOException("Malformed result, non-rdf result found");
						}

						// A flagged final packet stops further reads, though its statements stay
						// pending for next().
						hasMorePackets = !packet.getEndOfSequence();
					}

				}
			};
	}

	@Override
	public Resource getContext() {
		// Statements get no context from this source.
		return null;
	}
	
    @Override
    public void close() throws IOException {
    }

}

/*
 * Parses the compressed protobuf RDF stream for Sesame. Size-delimited packets are read in order,
 * and a dictionary packet replaces the current id-to-string map. For each compressed graph packet,
 * every statement is expanded through that map and passed to the RDF handler. Reading stops after
 * the packet flagged as end of sequence, and only then is endRDF sent. A dictionary must therefore
 * arrive before the graph packets whose ids it maps.
 */
package com.clarkparsia.stardog.snarl.shared.io.rdf;

import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.clarkparsia.stardog.snarl.shared.io.impl.InputStreamSizeDelimitedProtobufReader;
import com.google.common.collect.Maps;
import com.google.protobuf.ExtensionRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.helpers.RDFParserBase;

/**
 * <p>
 * Protobuf RDF Parser
 * </p>
 * 
 */
public final class ProtobufCompressedRDFReader extends RDFParserBase {

	public RDFFormat getRDFFormat() {
		return ProtobufCompressedRDFFormat.INSTANCE;
	}
	

	@Override
	public void parse(final InputStream stream, final String baseURI) throws IOException, RDFParseException,
			RDFHandlerException {
		// Registering the SNARL extensions lets extension fields in the packets be parsed as known
		// fields rather than kept as unknown bytes.
		ExtensionRegistry registry = ExtensionRegistry.newInstance();
		SNARL.registerAllExtensions(registry);

		InputStreamSizeDelimitedProtobufReader<SNARL.BigPacket> reader =
				new InputStreamSizeDelimitedProtobufReader<SNARL.BigPacket>(stream,
		                                                              SNARL.BigPacket.getDefaultInstance(),
		                                                              registry);

		getRDFHandler().startRDF();

		boolean hasMorePackets = true;
		// Starts empty, so a graph packet that arrives before any dictionary is expanded with no
		// mappings.
		Map<Integer,String> dictionary = Maps.newHashMap();
		while (hasMorePackets) {
			SNARL.BigPacket packet = reader.read();
			if (packet.getType() == PacketType.COMPRESSED_GRAPH) {
				SNARL.CompressedGraph graph = PacketUtils.parseDelimitedFrom(packet, SNARL.CompressedGraph.getDefaultInstance());
				Iterator<SNARL.CompressedStatement> iter = graph.getStatementsList().iterator();
				while (iter.hasNext()) {
					SNARL.CompressedStatement st = iter.next();
					getRDFHandler()
							.handleStatement(
									com.clarkparsia.stardog.snarl.shared.Converters.ToSesame
											.toStatement(st, dictionary));

				}
			}
			else
				if (packet.getType() == PacketType.DICTIONARY) {
					SNARL.Dictionary newDictionary = PacketUtils.decode(packet, SNARL.Dictionary.getDefaultInstance());
					// Replaces rather than merges: once a second dictionary arrives, ids known
					// only to the first one can no longer be resolved for later graph packets.
					dictionary = com.clarkparsia.stardog.snarl.shared.Converters.ToJava.toIntStringMap(newDictionary
							.getMappingsList());
				}
				else {
					// Any packet type other than the two above ends parsing with an exception, and
					// endRDF is then never called.
					throw new RDFHandlerException("Malformed result, non-rdf result found");
				}
			// Checked after the packet is handled, so the statements of the final flagged packet
			// are still emitted.
			hasMorePackets = !packet.getEndOfSequence();
		}

		getRDFHandler().endRDF();
	}

	/**
	 * Only byte streams are accepted; character input is rejected.
	 */
	public void parse(final Reader r, final String baseURI) throws IOException, RDFParseException, RDFHandlerException {
		throw new UnsupportedOperationException();
	}

}

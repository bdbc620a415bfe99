/*
 * Parses the uncompressed protobuf RDF stream for Sesame. Size-delimited packets are read in
 * order, and each one must be a graph packet. Every statement in a graph packet is converted and
 * passed to the RDF handler between startRDF and endRDF. Reading ends after the packet flagged as
 * end of sequence.
 */
package com.clarkparsia.stardog.snarl.shared.io.rdf;

import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.clarkparsia.stardog.snarl.shared.io.impl.InputStreamSizeDelimitedProtobufReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;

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
public final class ProtobufRDFReader extends RDFParserBase {

	public RDFFormat getRDFFormat() {
		return ProtobufRDFFormat.INSTANCE;
	}
	

	@Override
	public void parse(final InputStream stream, final String baseURI) throws IOException, RDFParseException,
			RDFHandlerException {
		// No extension registry is supplied here, unlike the compressed reader.
		InputStreamSizeDelimitedProtobufReader<SNARL.BigPacket> reader = new InputStreamSizeDelimitedProtobufReader<SNARL.BigPacket>(
				stream, SNARL.BigPacket.getDefaultInstance());

		getRDFHandler().startRDF();

		boolean hasMorePackets = true;
		while (hasMorePackets) {
			SNARL.BigPacket packet = reader.read();
			if (packet.getType() == PacketType.GRAPH) {
				SNARL.Graph graph = PacketUtils.parseDelimitedFrom(packet, SNARL.Graph.getDefaultInstance());
				Iterator<SNARL.Statement> iter = graph.getStatementsList().iterator();
				while (iter.hasNext()) {
					SNARL.Statement st = iter.next();
					getRDFHandler().handleStatement(
							com.clarkparsia.stardog.snarl.shared.Converters.ToSesame.toStatement(st));

				}
			}
			else {
				// A dictionary packet or any other non-graph packet ends parsing with an exception
				// before endRDF.
				throw new RDFHandlerException("Malformed result, non-rdf result found");
			}
			// Tested after handling, so the statements of the last packet are still delivered.
			hasMorePackets = !packet.getEndOfSequence();
		}

		getRDFHandler().endRDF();
	}

	/**
	 * Character input is not supported for this binary format.
	 */
	public void parse(final Reader r, final String baseURI) throws IOException, RDFParseException, RDFHandlerException {
		throw new UnsupportedOperationException();
	}

}

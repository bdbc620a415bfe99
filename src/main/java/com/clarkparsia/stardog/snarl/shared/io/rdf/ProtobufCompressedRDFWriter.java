/*
 * Serializes Sesame statements into the compressed protobuf RDF stream that
 * ProtobufCompressedRDFReader parses. Each statement is converted against idMap and passed to the
 * streamed packet base writer, whose packet factory marks packets as compressed graphs. In the
 * prePacketWrite hook, a dictionary packet is built from idMap and the map is then emptied.
 * Callers must end with endRDF so that the base writer finishes the stream.
 */
package com.clarkparsia.stardog.snarl.shared.io.rdf;

import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol;
import com.clarkparsia.stardog.snarl.shared.DefaultBigPacketFactory;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.clarkparsia.stardog.snarl.shared.io.ProtobufWriter;
import com.clarkparsia.stardog.snarl.shared.io.impl.StreamedPacketWriter;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.IOException;

import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;

/**
 * <p>
 * RDFWriter for handling Sesame RDF writer interface on a compressed protocol buffer stream
 * </p>
 * 
 */
public final class ProtobufCompressedRDFWriter extends StreamedPacketWriter implements RDFWriter {

	/**
	 * Holds the string-to-id assignments handed to the statement converter since the last
	 * dictionary; it is inverted to id-to-string form when the dictionary packet is built.
	 */
	private final BiMap<String, Integer> idMap;
	/**
	 * Kept so that dictionary packets carry the same uid as the graph packets made by the packet
	 * factory.
	 */
	private final CoreProtocol.UID uid;

	protected ProtobufCompressedRDFWriter(final CoreProtocol.UID uid, final ProtobufWriter writer) {
		super(writer, SNARL.CompressedGraph.getDefaultInstance(), 1, new DefaultBigPacketFactory(uid,
		                                                         PacketType.COMPRESSED_GRAPH,
		                                                         null));
		this.idMap = HashBiMap.create();
		this.uid = uid;
	}

	public ProtobufCompressedRDFWriter(ProtobufWriter writer) {
		this(com.clarkparsia.stardog.snarl.shared.Converters.ToJava.uid(), writer);
	}

	public RDFFormat getRDFFormat() {
		return ProtobufCompressedRDFFormat.INSTANCE;
	}

	@Override
	public void startRDF() throws RDFHandlerException {
		// no-op
	}

	@Override
	public void endRDF() throws RDFHandlerException {
		try {
			// finish() on the base writer completes output; the IOException is wrapped because
			// handler methods may only throw RDFHandlerException.
			finish();
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	/**
	 * Namespace prefixes are dropped and the format carries none, so a round trip loses them.
	 */
	@Override
	public void handleNamespace(String prefix, String uri) throws RDFHandlerException {
		// no-op
	}

	@Override
	public void handleStatement(Statement st) throws RDFHandlerException {
		try {
			write(com.clarkparsia.stardog.snarl.shared.Converters.ToSNARL.toStatement(st, idMap));
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	public void handleComment(String comment) throws RDFHandlerException {
		// no-op
	}
	
	@Override
	protected void prePacketWrite() throws IOException {
		// The dictionary is written immediately in this hook because the reader resolves each
		// statement's ids against the dictionary it read most recently.
		super.prePacketWrite();
		writeImmediately(PacketUtils.streamPacket(uid, PacketType.DICTIONARY, null, 
                com.clarkparsia.stardog.snarl.shared.Converters.ToSNARL.buildDictionary(idMap.inverse())));
		// Clearing starts a fresh mapping, so each dictionary covers only the statements converted
		// since the previous one.
		idMap.clear();
	}
}

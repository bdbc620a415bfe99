/*
 * Serializes Sesame statements into the uncompressed protobuf RDF stream. Each statement is
 * converted to its SNARL form and passed to the streamed packet base writer, which uses the given
 * packet factory and payload type; endRDF finishes the stream. Start, namespace and comment events
 * write nothing.
 */
package com.clarkparsia.stardog.snarl.shared.io.rdf;

import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.BigPacketFactory;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol;
import com.clarkparsia.stardog.snarl.shared.DefaultBigPacketFactory;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.clarkparsia.stardog.snarl.shared.io.ProtobufWriter;
import com.clarkparsia.stardog.snarl.shared.io.impl.StreamedPacketWriter;
import com.google.protobuf.MessageLite;

import java.io.IOException;

import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;

/**
 * <p>
 * ProtobufRDFWriter for handling Sesame RDF writer interface on a protocol buffer stream
 * </p>
 * 
 */
public final class ProtobufRDFWriter extends StreamedPacketWriter implements RDFWriter {

	public ProtobufRDFWriter(ProtobufWriter writer) {
		// Takes its uid from Converters.ToJava.uid().
		this(writer, com.clarkparsia.stardog.snarl.shared.Converters.ToJava.uid());
	}

	public ProtobufRDFWriter(ProtobufWriter writer, CoreProtocol.UID uid) {
		// Packets are stamped with the uid and the GRAPH type, the only type ProtobufRDFReader
		// accepts, and they carry Graph payloads.
		super(writer, SNARL.Graph.getDefaultInstance(), 1, new DefaultBigPacketFactory(uid, PacketType.GRAPH, null));
	}
	/**
	 * Lets callers choose the payload, field number and packet factory. Output is readable by
	 * ProtobufRDFReader only if packets keep type 25 with Graph payloads.
	 */
	public ProtobufRDFWriter(ProtobufWriter writer, MessageLite payload, int tag,
			BigPacketFactory packetFactory) {
		super(writer, payload, tag, packetFactory);
	}

	public RDFFormat getRDFFormat() {
		return ProtobufRDFFormat.INSTANCE;
	}

	@Override
	public void startRDF() throws RDFHandlerException {
		// no-op
	}

	@Override
	public void endRDF() throws RDFHandlerException {
		try {
			// Errors from finishing the stream are wrapped because handler methods may only throw
			// RDFHandlerException.
			finish();
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	/**
	 * Prefixes are not stored, so a round trip loses them.
	 */
	@Override
	public void handleNamespace(String prefix, String uri) throws RDFHandlerException {
		// no-op
	}

	@Override
	public void handleStatement(Statement st) throws RDFHandlerException {
		try {
			// Unlike the compressed writer, statements are converted with no id map, and this
			// class emits no dictionary packets.
			write(com.clarkparsia.stardog.snarl.shared.Converters.ToSNARL.toStatement(st));
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	public void handleComment(String comment) throws RDFHandlerException {
		// no-op
	}

}

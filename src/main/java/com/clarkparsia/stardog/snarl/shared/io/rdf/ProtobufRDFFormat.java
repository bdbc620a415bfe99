package com.clarkparsia.stardog.snarl.shared.io.rdf;

import com.google.common.base.Charsets;

import org.openrdf.rio.RDFFormat;

/**
 * <p>
 * A Sesame RDFFormat object for describing a protobuf-based RDF serialization format.
 * </p>
 * 
 */
public final class ProtobufRDFFormat {

	/**
	 * Uncompressed counterpart of ProtoCompressedRDF. Statements carry their values whole, with no
	 * dictionary packets.
	 */
	public static final RDFFormat INSTANCE = new RDFFormat("ProtoRDF",
                                         "application/x-binary-protobuf-rdf",
                                         Charsets.UTF_8, "pbr",
                                         true, true);

}

package com.clarkparsia.stardog.snarl.shared.io.rdf;

import com.google.common.base.Charsets;

import org.openrdf.rio.RDFFormat;

/**
 * <p>
 * A Sesame RDFFormat object for describing a protobuf-based RDF serialization format.
 * </p>
 * 
 */
public final class ProtobufCompressedRDFFormat {

	/**
	 * Rio matches the compressed parser and writer factories to each other through this one shared
	 * instance. The trailing flags mark namespace and context support.
	 */
	public static final RDFFormat INSTANCE = new RDFFormat("ProtoCompressedRDF",
                                         "application/x-binary-protobuf-compressed-rdf",
                                         Charsets.UTF_8, "pbr",
                                         true, true);

}

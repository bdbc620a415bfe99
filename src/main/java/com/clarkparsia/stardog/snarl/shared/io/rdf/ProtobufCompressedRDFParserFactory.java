package com.clarkparsia.stardog.snarl.shared.io.rdf;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.RDFParserFactory;

/**
 * <p>
 * RDFParserFactory for creating a protocol buffer reader for Sesame
 * </p>
 * 
 */
public final class ProtobufCompressedRDFParserFactory implements RDFParserFactory {
	
	/**
	 * Rio pairs this factory with the compressed writer through the format returned here.
	 */
	public RDFFormat getRDFFormat() {
		return ProtobufCompressedRDFFormat.INSTANCE;
	}

	/**
	 * Each call gives a fresh reader, since a parser keeps its handler and settings as state.
	 */
	public RDFParser getParser() {
		return new ProtobufCompressedRDFReader();
	}
}

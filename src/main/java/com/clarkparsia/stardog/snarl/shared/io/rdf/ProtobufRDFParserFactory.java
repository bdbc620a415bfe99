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
public final class ProtobufRDFParserFactory implements RDFParserFactory {
	
	public RDFFormat getRDFFormat() {
		return ProtobufRDFFormat.INSTANCE;
   }

	/**
	 * A fresh reader per call, since a parser keeps its handler and settings as state.
	 */
	public RDFParser getParser() {
		return new ProtobufRDFReader();
	}
}
